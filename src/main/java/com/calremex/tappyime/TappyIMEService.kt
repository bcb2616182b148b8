package com.calremex.tappyime

import android.inputmethodservice.InputMethodService
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.nfc.NdefRecord
import android.view.View

import java.nio.charset.Charset

/**
 * Parses an NDEF text payload and returns an empty string for an empty payload.
 */
internal fun getTextFromNdef(record: NdefRecord): String {
    val payload = record.payload
    if (payload.isEmpty()) {
        return ""
    }

    // Status byte: bit 7 selects UTF-16, the low bits give the language code length
    val flags = payload[0].toInt()
    // The clamp keeps the offset inside the payload. For example, status 0x02 followed by "en"
    // makes the text start at byte 3.
    val languageCodeLength = (flags and 0x1F).coerceAtMost(payload.size - 1)
    val encoding = if (flags and 0x80 != 0) Charset.forName("UTF-16") else Charset.forName("UTF-8")

    val body = String(payload, 1+languageCodeLength,
            payload.size-languageCodeLength-1, encoding)

    // Removes leading and trailing spaces and control characters.
    return body.trim { it <= ' ' }
}

internal fun getUrlFromNdef(record: NdefRecord): String {
    val payload = record.payload

    if(payload.size > 1) {
        val prefix = when(payload[0].toInt()) {
            0x01 -> "http://www."
            0x02 -> "https://www."
            0x03 -> "http://"
            0x04 -> "https://"
            0x05 -> "tel:"
            0x06 -> "mailto:"
            0x07 -> "ftp://anonymous:anonymous@"
            0x08 -> "ftp://ftp."
            0x09 -> "ftps://"
            0x0A -> "sftp://"
            0x0B -> "smb://"
            0x0C -> "nfs://"
            0x0D -> "ftp://"
            0x0E -> "dav://"
            0x0F -> "news:"
            0x10 -> "telnet://"
            0x11 -> "imap:"
            0x12 -> "rtsp://"
            0x13 -> "urn:"
            0x14 -> "pop:"
            0x15 -> "sip:"
            0x16 -> "sips:"
            0x17 -> "tftp:"
            0x18 -> "btspp://"
            0x19 -> "btl2cap://"
            0x1A -> "btgoep://"
            0x1B -> "tcpobex://"
            0x1C -> "irdaobex://"
            0x1D -> "file://"
            0x1E -> "urn:epc:id:"
            0x1F -> "urn:epc:tag:"
            0x20 -> "urn:epc:pat:"
            0x21 -> "urn:epc:raw:"
            0x22 -> "urn:epc:"
            0x23 -> "urn:nfc:"
            else -> ""
        }

        val uri = String(payload.copyOfRange(1, payload.size), Charsets.UTF_8)
        return prefix + uri
    } else {
        return ""
    }
}

/**
 * Each byte becomes two uppercase hex digits with no separator, and negative bytes print unsigned.
 * For example, bytes 0x0A and 0xFF give "0AFF".
 */
internal fun ByteArray.formatAsHex() : String {
    if(this.isEmpty()) {
        return ""
    } else {
        val ret = StringBuilder(this.size*3-1)
        this.indices.forEach {
            ret.append(String.format("%02X", this[it]))
        }
        return ret.toString()
    }
}

/**
 * The keyboard: an on-screen QWERTY and SYMBOL keyboard that types into the focused field.
 */
class TappyIMEService : InputMethodService(), KeyboardView.OnKeyboardActionListener {

    private var keyboardMode = TappyIMEKeyboardMode(TappyIMELayout.QWERTY, CapsMode.LOWER)
    private var keyboardView: KeyboardView? = null

    override fun onCreateInputView(): View {
        val view = KeyboardView(this, null)
        view.setOnKeyboardActionListener(this)
        keyboardView = view
        showKeyboardMode()
        return view
    }

    private fun showKeyboardMode() {
        keyboardView?.let {
            it.keyboard = Keyboard(this, when (keyboardMode.layout) {
                TappyIMELayout.QWERTY -> R.xml.qwerty
                TappyIMELayout.SYMBOL -> R.xml.symbols
            })
            it.isShifted = keyboardMode.capsMode.isUpper()
        }
    }

    override fun onKey(primaryCode: Int, keyCodes: IntArray?) {
        val mode = keyboardMode
        when (primaryCode) {
            Keyboard.KEYCODE_SHIFT -> keyboardMode = mode.copy(capsMode = when (mode.capsMode) {
                CapsMode.LOWER -> CapsMode.SHIFTED
                CapsMode.SHIFTED -> CapsMode.CAPS_LOCK
                CapsMode.CAPS_LOCK -> CapsMode.LOWER
            })
            Keyboard.KEYCODE_MODE_CHANGE -> keyboardMode = mode.copy(layout = when (mode.layout) {
                TappyIMELayout.QWERTY -> TappyIMELayout.SYMBOL
                TappyIMELayout.SYMBOL -> TappyIMELayout.QWERTY
            })
            Keyboard.KEYCODE_DELETE -> currentInputConnection?.deleteSurroundingText(1, 0)
            Keyboard.KEYCODE_DONE -> sendKeyChar('\n')
            else -> {
                val text = primaryCode.toChar().toString()
                currentInputConnection?.commitText(
                    if (mode.capsMode.isUpper()) text.uppercase() else text, 1)
                // SHIFTED lasts for one character; CAPS_LOCK stays.
                if (mode.capsMode == CapsMode.SHIFTED) {
                    keyboardMode = mode.copy(capsMode = CapsMode.LOWER)
                }
            }
        }
        if (keyboardMode != mode) {
            showKeyboardMode()
        }
    }

    override fun onPress(primaryCode: Int) {}

    override fun onRelease(primaryCode: Int) {}

    override fun onText(text: CharSequence?) {}

    override fun swipeLeft() {}

    override fun swipeRight() {}

    override fun swipeDown() {}

    override fun swipeUp() {}
}

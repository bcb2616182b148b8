/*
 * Implements an input method that types into the focused field, both from its own on-screen keys
 * and from tag scans that the companion apps broadcast. Scans arrive through a receiver registered
 * in onCreate. typeScan drops a scan when no field is connected or when the same tag repeats
 * within REPEAT_WINDOW_MILLIS. It then reads the settings fresh and turns the tag ID or its NDEF
 * records into strings with the top-level decoders. Key presses go to onKey, which replaces
 * keyboardMode and redraws only when that value changes.
 */
package com.calremex.tappyime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.inputmethodservice.InputMethodService
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.SystemClock
import android.view.View
import android.view.inputmethod.EditorInfo

import java.nio.charset.Charset

/**
 * The language code length is capped at the bytes that remain, so the offset and length passed to
 * String always stay inside the payload. Example: a 10-byte payload with status 0x02 skips bytes 1
 * and 2 and decodes bytes 3 to 9 as UTF-8. Spaces and control characters are then removed from
 * both ends.
 */
internal fun getTextFromNdef(record: NdefRecord): String {
    val payload = record.payload
    if (payload.isEmpty()) {
        return ""
    }

    // Status byte: bit 7 selects UTF-16, the low bits give the language code length
    val flags = payload[0].toInt()
    val languageCodeLength = (flags and 0x1F).coerceAtMost(payload.size - 1)
    val encoding = if (flags and 0x80 != 0) Charset.forName("UTF-16") else Charset.forName("UTF-8")

    val body = String(payload, 1+languageCodeLength,
            payload.size-languageCodeLength-1, encoding)

    return body.trim { it <= ' ' }
}

/**
 * Byte 0 selects a prefix and the rest is decoded as UTF-8; a code not listed adds no prefix. A
 * payload of one byte or none gives an empty string, even when that byte is a known code.
 */
internal fun getUrlFromNdef(record: NdefRecord): String {
    val payload = record.payload

    if(payload.size > 1) {
        val prefix = when(payload[0]) {
            NdefUriCodes.URICODE_HTTPWWW -> "http://www."
            NdefUriCodes.URICODE_HTTPSWWW -> "https://www."
            NdefUriCodes.URICODE_HTTP -> "http://"
            NdefUriCodes.URICODE_HTTPS -> "https://"
            NdefUriCodes.URICODE_TEL -> "tel:"
            NdefUriCodes.URICODE_MAILTO -> "mailto:"
            NdefUriCodes.URICODE_FTP_ANON -> "ftp://anonymous:anonymous@"
            NdefUriCodes.URICODE_FTP_FTP -> "ftp://ftp."
            NdefUriCodes.URICODE_FTPS -> "ftps://"
            NdefUriCodes.URICODE_SFTP -> "sftp://"
            NdefUriCodes.URICODE_SMB -> "smb://"
            NdefUriCodes.URICODE_NFS -> "nfs://"
            NdefUriCodes.URICODE_FTP -> "ftp://"
            NdefUriCodes.URICODE_DAV -> "dav://"
            NdefUriCodes.URICODE_NEWS -> "news:"
            NdefUriCodes.URICODE_TELNET -> "telnet://"
            NdefUriCodes.URICODE_IMAP -> "imap:"
            NdefUriCodes.URICODE_RTSP -> "rtsp://"
            NdefUriCodes.URICODE_URN -> "urn:"
            NdefUriCodes.URICODE_POP -> "pop:"
            NdefUriCodes.URICODE_SIP -> "sip:"
            NdefUriCodes.URICODE_SIPS -> "sips:"
            NdefUriCodes.URICODE_TFTP -> "tftp:"
            NdefUriCodes.URICODE_BTSPP -> "btspp://"
            NdefUriCodes.URICODE_BTL2CAP -> "btl2cap://"
            NdefUriCodes.URICODE_BTGOEP -> "btgoep://"
            NdefUriCodes.URICODE_TCPOBEX -> "tcpobex://"
            NdefUriCodes.URICODE_IRDAOBEX -> "irdaobex://"
            NdefUriCodes.URICODE_FILE -> "file://"
            NdefUriCodes.URICODE_URN_EPC_ID -> "urn:epc:id:"
            NdefUriCodes.URICODE_URN_EPC_TAG -> "urn:epc:tag:"
            NdefUriCodes.URICODE_URN_EPC_PAT -> "urn:epc:pat:"
            NdefUriCodes.URICODE_URN_EPC_RAW -> "urn:epc:raw:"
            NdefUriCodes.URICODE_URN_EPC -> "urn:epc:"
            NdefUriCodes.URICODE_URN_NFC -> "urn:nfc:"
            else -> ""
        }

        val uri = String(payload.copyOfRange(1, payload.size), Charsets.UTF_8)
        return prefix + uri
    } else {
        return ""
    }
}

/**
 * Writes each byte as two uppercase hex digits with no separator, so a 4-byte ID gives 8
 * characters.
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
 * The keyboard: an on-screen QWERTY and SYMBOL keyboard that types into the focused field, and
 * types the tags that the companion apps scan and broadcast.
 */
class TappyIMEService : InputMethodService(), KeyboardView.OnKeyboardActionListener {

    /**
     * Kept across input views, so a view made by onCreateInputView starts with the last layout and
     * caps state.
     */
    private var keyboardMode = TappyIMEKeyboardMode(TappyIMELayout.QWERTY, CapsMode.LOWER)
    private var keyboardView: KeyboardView? = null
    /**
     * Holds the time, tag ID and message of the last scan that passed the repeat check.
     */
    private var lastLaunch: LastLaunchData = LastLaunchData.NeverLaunched

    private val scanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Missing extras become an empty ID and a null message; only the first NDEF message is
            // used.
            typeScan(intent.action,
                intent.getByteArrayExtra(NfcAdapter.EXTRA_ID) ?: ByteArray(0),
                intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)?.firstOrNull() as NdefMessage?)
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter()
        with(ExternalAppConstants) {
            listOf(NDEF_FOUND_ACTION, TAG_FOUND_ACTION, NDEF_FOUND_ACTION_ALT, TAG_FOUND_ACTION_ALT)
                .forEach { filter.addAction(it) }
        }
        // Exported: the companion apps send these broadcasts.
        registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED)
    }

    override fun onDestroy() {
        unregisterReceiver(scanReceiver)
        super.onDestroy()
    }

    /**
     * Read on every scan instead of being cached, so changes made in TappyIMEActivity take effect
     * at the next scan.
     */
    private fun readOperatingMode() = with(PreferencesConstants) {
        val prefs = getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE)
        KeyboardOperatingMode(
            uidMode = prefs.getBoolean(UID_MODE_KEY, UID_MODE_DEFAULT),
            enterAfterScan = prefs.getBoolean(ENTER_MODE_KEY, ENTER_MODE_DEFAULT),
            multiRecord = prefs.getBoolean(MULTI_RECORD_MODE_KEY, MULTI_RECORD_MODE_DEFAULT),
            nextBetweenRecords = prefs.getBoolean(NEXT_BETWEEN_RECORDS_MODE_KEY,
                NEXT_BETWEEN_RECORDS_MODE_DEFAULT),
            textRecords = prefs.getBoolean(SUPPORT_TEXT_RECORDS_KEY, SUPPORT_TEXT_RECORDS_DEFAULT),
            urlRecords = prefs.getBoolean(SUPPORT_URI_RECORDS_KEY, SUPPORT_URI_RECORDS_DEFAULT))
    }

    /**
     * Only well-known TNF records of type Text or URI are kept, each only while its setting is on.
     * Records that decode to an empty string still count. Without multi-record mode only the first
     * record that survives is kept.
     */
    private fun recordTexts(message: NdefMessage?, mode: KeyboardOperatingMode): List<String> {
        val texts = message?.records.orEmpty().filter { it.tnf == NdefRecord.TNF_WELL_KNOWN }.mapNotNull {
            when {
                mode.textRecords && it.type.contentEquals(NdefRecord.RTD_TEXT) -> getTextFromNdef(it)
                mode.urlRecords && it.type.contentEquals(NdefRecord.RTD_URI) -> getUrlFromNdef(it)
                else -> null
            }
        }
        return if (mode.multiRecord) texts else texts.take(1)
    }

    private fun typeScan(action: String?, tagCode: ByteArray, message: NdefMessage?) {
        // Checked before lastLaunch is updated, so a scan with no connected field does not start a
        // repeat window.
        if (currentInputConnection == null) {
            return
        }
        val now = SystemClock.uptimeMillis()
        val last = lastLaunch
        // Example: a typed scan at uptime 10000 followed by the same ID and message at 11500 gives
        // 1500, below 2000, so it is skipped; at 12000 it is typed. Messages compare with ==, so
        // two null messages match.
        if (last is LastLaunchData.HasLaunched && now - last.launchedAtUptime < REPEAT_WINDOW_MILLIS &&
            last.tagCode.contentEquals(tagCode) && last.ndefMessage == message) {
            return
        }
        // Updated before deciding what to type, so a scan that types nothing still starts a new
        // window.
        lastLaunch = LastLaunchData.HasLaunched(now, tagCode, message)

        val mode = readOperatingMode()
        // uid mode takes precedence over the record settings, even for NDEF actions; a plain tag
        // action outside uid mode types nothing.
        val texts = when {
            mode.uidMode -> listOf(tagCode.formatAsHex())
            action == ExternalAppConstants.NDEF_FOUND_ACTION ||
                action == ExternalAppConstants.NDEF_FOUND_ACTION_ALT -> recordTexts(message, mode)
            else -> emptyList()
        }
        texts.forEachIndexed { i, text ->
            // Next moves the focus, so each record goes to the connection current at that moment.
            if (i > 0 && mode.nextBetweenRecords) {
                currentInputConnection?.performEditorAction(EditorInfo.IME_ACTION_NEXT)
            }
            currentInputConnection?.commitText(text, 1)
        }
        // Enter is sent once, after the last text, and only when something was typed.
        if (mode.enterAfterScan && texts.isNotEmpty()) {
            sendKeyChar('\n')
        }
    }

    /**
     * Each call builds a new view that replaces keyboardView and applies the current keyboardMode
     * before returning it.
     */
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

    /**
     * keyboardMode is kept in mode so the check at the end can compare the old and new values.
     * Shift cycles LOWER, SHIFTED, CAPS_LOCK; the mode key toggles the layout; delete removes one
     * character before the cursor.
     */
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
                // Any other code is treated as a character code and upper-cased whenever
                // capsMode.isUpper() returns true.
                val text = primaryCode.toChar().toString()
                currentInputConnection?.commitText(
                    if (mode.capsMode.isUpper()) text.uppercase() else text, 1)
                // SHIFTED lasts for one character; CAPS_LOCK stays.
                if (mode.capsMode == CapsMode.SHIFTED) {
                    keyboardMode = mode.copy(capsMode = CapsMode.LOWER)
                }
            }
        }
        // Data class equality: typing in LOWER or CAPS_LOCK leaves the value equal and skips the
        // redraw, while leaving SHIFTED triggers one.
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

    companion object {
        /** A scan of the same tag and message within this time of the last typed one is skipped. */
        internal const val REPEAT_WINDOW_MILLIS = 2000L
    }
}

/*
 * Robolectric tests for the input method service. A plain activity holds two single-line fields,
 * and a focus listener hands the focused field's InputConnection to the service, so text the
 * service commits lands in that field. Scans arrive as broadcasts carrying NFC extras, and the
 * main looper is idled so the receiver runs before assertions. set() writes preferences ahead of a
 * scan, and editorActions records each action the fields receive, in order.
 */
package com.calremex.tappyime

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TappyIMEServiceTest {
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    /**
     * Single-line fields report Enter as an editor action instead of inserting a line break.
     */
    private val fields = List(2) { EditText(controller.get()).apply { setSingleLine() } }
    private val editorActions = mutableListOf<Int>()
    /**
     * Must be declared before the init block, because fields[0].requestFocus() there calls
     * connect(), which uses service.
     */
    private val service = Robolectric.setupService(TappyIMEService::class.java)

    init {
        val layout = LinearLayout(controller.get())
        fields.forEach { field ->
            layout.addView(field)
            // Returning false keeps the default handling, so NEXT still moves focus to the second
            // field.
            field.setOnEditorActionListener { _, action, _ -> editorActions.add(action); false }
            // Plays the system's part: the focused field's connection becomes the service's.
            field.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) connect(field) }
        }
        controller.get().setContentView(layout)
        controller.windowFocusChanged(true)
        // Focusing the first field connects it, so each test types into fields[0] unless focus
        // moves.
        fields[0].requestFocus()
    }

    private fun connect(field: EditText) {
        val info = EditorInfo()
        val connection = field.onCreateInputConnection(info)
        // The last argument is doStartInput's restarting flag. Passing false makes this a fresh
        // start.
        ReflectionHelpers.callInstanceMethod<Any>(service, "doStartInput",
            ClassParameter.from(InputConnection::class.java, connection),
            ClassParameter.from(EditorInfo::class.java, info),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false))
    }

    private fun text(field: Int = 0) = fields[field].text.toString()

    private val app = RuntimeEnvironment.getApplication()
    private val textRecord = NdefRecord.createTextRecord("en", "hello")
    private val uriRecord = NdefRecord.createUri("https://example.com")

    private fun set(vararg keys: Pair<String, Boolean>) {
        val edit = app.getSharedPreferences(PreferencesConstants.SHARED_PREF_KEY, Context.MODE_PRIVATE).edit()
        keys.forEach { (key, value) -> edit.putBoolean(key, value) }
        edit.commit()
    }

    /** Sends a scan as a companion app does. */
    private fun scan(action: String, tagCode: ByteArray, vararg records: NdefRecord) {
        // The tag code goes in EXTRA_ID. Any records are wrapped in a single NdefMessage.
        val intent = Intent(action).putExtra(NfcAdapter.EXTRA_ID, tagCode)
        if (records.isNotEmpty()) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(records)))
        }
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun keyboardTypesLettersShiftedSymbolsDeletesAndEnter() {
        val view = service.onCreateInputView() as KeyboardView
        // The listener is read by reflection so key presses can be fed to it directly, without
        // touch events.
        val listener = ReflectionHelpers.getField<KeyboardView.OnKeyboardActionListener>(
            view, "mKeyboardActionListener")
        fun press(vararg codes: Int) = codes.forEach { listener.onKey(it, intArrayOf(it)) }
        fun labels() = view.keyboard.keys.map { it.label?.toString() }

        assertTrue("q" in labels())
        // Shift applies to the next letter only: "h" becomes "H" and "i" stays lower case. Mode
        // change then shows the symbol keys, which include "5".
        press(Keyboard.KEYCODE_SHIFT, 'h'.code, 'i'.code, ' '.code, Keyboard.KEYCODE_MODE_CHANGE)
        assertTrue("5" in labels())
        press('5'.code)
        assertEquals("Hi 5", text())

        // Mode change returns to letters. Two shift presses lock capitals, so isShifted stays true
        // after typing.
        press(Keyboard.KEYCODE_MODE_CHANGE, Keyboard.KEYCODE_SHIFT, Keyboard.KEYCODE_SHIFT)
        assertTrue(view.isShifted)
        // With the lock on, "a" and "b" type "AB", delete removes "B", shift ends the lock, and
        // "c" stays lower case.
        press('a'.code, 'b'.code, Keyboard.KEYCODE_DELETE, Keyboard.KEYCODE_SHIFT, 'c'.code)
        assertEquals("Hi 5Ac", text())

        fields[0].imeOptions = EditorInfo.IME_ACTION_DONE
        // Reconnecting passes the new imeOptions to the service, so KEYCODE_DONE sends
        // IME_ACTION_DONE.
        connect(fields[0])
        press(Keyboard.KEYCODE_DONE)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(EditorInfo.IME_ACTION_DONE), editorActions)
    }

    @Test
    fun scansTypeTheFirstSupportedRecordOrTheTagCodeInUidMode() {
        // Text and URI records are both supported by default, and only the first, "hello", is
        // typed.
        scan(ExternalAppConstants.NDEF_FOUND_ACTION, byteArrayOf(1), textRecord, uriRecord)
        assertEquals("hello", text())

        set(PreferencesConstants.SUPPORT_TEXT_RECORDS_KEY to false)
        // With text records turned off, the URI record is typed instead. The alternate action is
        // accepted as well.
        scan(ExternalAppConstants.NDEF_FOUND_ACTION_ALT, byteArrayOf(2), textRecord, uriRecord)
        assertEquals("hellohttps://example.com", text())

        // TAG_FOUND carries no records to type, unless in UID mode.
        scan(ExternalAppConstants.TAG_FOUND_ACTION, byteArrayOf(3))
        set(PreferencesConstants.UID_MODE_KEY to true)
        // UID mode types the tag code as upper-case hex: 0x0A and 0xFF give "0AFF".
        scan(ExternalAppConstants.TAG_FOUND_ACTION_ALT, byteArrayOf(0x0A, 0xFF.toByte()))
        assertEquals("hellohttps://example.com0AFF", text())
    }

    @Test
    fun multiRecordWithNextAndEnterAfterScanTypeRecordsIntoSuccessiveFields() {
        set(PreferencesConstants.MULTI_RECORD_MODE_KEY to true,
            PreferencesConstants.NEXT_BETWEEN_RECORDS_MODE_KEY to true,
            PreferencesConstants.ENTER_MODE_KEY to true)
        fields[1].imeOptions = EditorInfo.IME_ACTION_DONE
        val mime = NdefRecord.createMime("text/plain", "skipped".toByteArray())
        // The MIME record is skipped. "hello" goes to field 0, NEXT moves focus, the URI goes to
        // field 1, and enter-after-scan sends field 1's DONE.
        scan(ExternalAppConstants.NDEF_FOUND_ACTION, byteArrayOf(1), textRecord, mime, uriRecord)

        assertEquals(listOf("hello", "https://example.com"), listOf(text(0), text(1)))
        assertEquals(listOf(EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_DONE), editorActions)
    }

    @Test
    fun emptyTextRecordTypesNothing() {
        // A text record with an empty payload types nothing. It also does not stop the next scan,
        // which uses a different tag code.
        scan(ExternalAppConstants.NDEF_FOUND_ACTION, byteArrayOf(1),
            NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, ByteArray(0), ByteArray(0)))
        scan(ExternalAppConstants.NDEF_FOUND_ACTION, byteArrayOf(2), textRecord)
        assertEquals("hello", text())
    }

    @Test
    fun sameScanWithinTheWindowIsTypedOnce() {
        val window = Duration.ofMillis(TappyIMEService.REPEAT_WINDOW_MILLIS)
        scan(ExternalAppConstants.NDEF_FOUND_ACTION, byteArrayOf(1), textRecord)
        // An identical scan, same tag code and same records, inside the window is dropped.
        scan(ExternalAppConstants.NDEF_FOUND_ACTION, byteArrayOf(1), textRecord)
        assertEquals("hello", text())

        // Same tag code with different records counts as a new scan. So does a different tag code
        // with the same records.
        scan(ExternalAppConstants.NDEF_FOUND_ACTION, byteArrayOf(1), uriRecord)
        scan(ExternalAppConstants.NDEF_FOUND_ACTION, byteArrayOf(2), uriRecord)
        assertEquals("hellohttps://example.comhttps://example.com", text())

        // Advancing the clock by the whole window lets the last scan be typed again.
        shadowOf(Looper.getMainLooper()).idleFor(window)
        scan(ExternalAppConstants.NDEF_FOUND_ACTION, byteArrayOf(2), uriRecord)
        assertEquals("hello" + "https://example.com".repeat(3), text())
    }
}

package com.calremex.tappyime

import android.app.Activity
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class TappyIMEServiceTest {
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val fields = List(2) { EditText(controller.get()).apply { setSingleLine() } }
    private val editorActions = mutableListOf<Int>()
    private val service = Robolectric.setupService(TappyIMEService::class.java)

    init {
        val layout = LinearLayout(controller.get())
        fields.forEach { field ->
            layout.addView(field)
            field.setOnEditorActionListener { _, action, _ -> editorActions.add(action); false }
            // Plays the system's part: the focused field's connection becomes the service's.
            field.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) connect(field) }
        }
        controller.get().setContentView(layout)
        controller.windowFocusChanged(true)
        fields[0].requestFocus()
    }

    private fun connect(field: EditText) {
        val info = EditorInfo()
        val connection = field.onCreateInputConnection(info)
        ReflectionHelpers.callInstanceMethod<Any>(service, "doStartInput",
            ClassParameter.from(InputConnection::class.java, connection),
            ClassParameter.from(EditorInfo::class.java, info),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false))
    }

    private fun text(field: Int = 0) = fields[field].text.toString()

    @Test
    fun keyboardTypesLettersShiftedSymbolsDeletesAndEnter() {
        val view = service.onCreateInputView() as KeyboardView
        val listener = ReflectionHelpers.getField<KeyboardView.OnKeyboardActionListener>(
            view, "mKeyboardActionListener")
        fun press(vararg codes: Int) = codes.forEach { listener.onKey(it, intArrayOf(it)) }
        fun labels() = view.keyboard.keys.map { it.label?.toString() }

        assertTrue("q" in labels())
        press(Keyboard.KEYCODE_SHIFT, 'h'.code, 'i'.code, ' '.code, Keyboard.KEYCODE_MODE_CHANGE)
        assertTrue("5" in labels())
        press('5'.code)
        assertEquals("Hi 5", text())

        press(Keyboard.KEYCODE_MODE_CHANGE, Keyboard.KEYCODE_SHIFT, Keyboard.KEYCODE_SHIFT)
        assertTrue(view.isShifted)
        press('a'.code, 'b'.code, Keyboard.KEYCODE_DELETE, Keyboard.KEYCODE_SHIFT, 'c'.code)
        assertEquals("Hi 5Ac", text())

        fields[0].imeOptions = EditorInfo.IME_ACTION_DONE
        connect(fields[0])
        press(Keyboard.KEYCODE_DONE)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(EditorInfo.IME_ACTION_DONE), editorActions)
    }
}

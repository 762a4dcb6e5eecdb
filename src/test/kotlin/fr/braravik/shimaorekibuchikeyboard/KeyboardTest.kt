/*
 * Behaviour tests of the input method through KeyboardHost, covering the start layout, committing
 * text, shift and caps lock, delete, enter and actions, layout switches, back on the accent popup,
 * insets and the manifest. Each test builds a fresh host, except that the language test builds a
 * second one to see what is kept.
 */
package fr.braravik.shimaorekibuchikeyboard

import android.content.Intent
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.*
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    /**
     * Single-line text without auto capitalisation, so typed letters stay as tapped.
     */
    private val plainText = InputType.TYPE_CLASS_TEXT

    @Test
    fun startOpensOnLastLanguageOrSymbolsWithEnterLabelOfTheAction() {
        val host = KeyboardHost(plainText, EditorInfo.IME_ACTION_SEND).start()
        assertTrue(host.labels.contains("ɓ"))
        // The enter key is the last key, so its label ends the string.
        assertTrue(host.labels.endsWith(host.service.getString(R.string.send_shimaore)))
        // A multi-line field sets IME_FLAG_NO_ENTER_ACTION: the enter key stays plain.
        assertTrue(KeyboardHost(imeOptions = EditorInfo.IME_ACTION_SEND).start().labels.endsWith("Entrée"))
        // A phone field opens a digits layout.
        assertTrue(KeyboardHost(InputType.TYPE_CLASS_PHONE).start().labels.startsWith("1 2 3"))
    }

    @Test
    fun tappedKeysAreCommitted() {
        val host = KeyboardHost(plainText).start()
        host.tap("ɓ", "'", "space")
        assertEquals("ɓ' ", host.text)
    }

    @Test
    fun shiftGivesOneCapitalAndTwoQuickPressesLockCaps() {
        val host = KeyboardHost(plainText).start()
        host.tap("shift")
        assertTrue(host.labels.contains("Maj"))
        // The first letter is capitalised and the second is not, after which the label shows idle.
        host.tap("a", "a")
        assertTrue(host.labels.contains("maj"))
        Thread.sleep(600) // the service times shift presses on the real clock
        host.tap("shift", "shift")
        assertTrue(host.labels.contains("MAJ"))
        // While locked, "a a" gives "AA", shift unlocks and the next "a" is lower; with "Aa" from
        // before this gives "AaAAa". On symbols, shift switches to the page starting with "~", and
        // shift again returns to "1".
        host.tap("a", "a", "shift", "a", "mode", "shift")
        assertEquals("AaAAa", host.text)
        assertTrue(host.labels.startsWith("~"))
        host.tap("shift")
        assertTrue(host.labels.startsWith("1"))
    }

    @Test
    fun deleteRemovesCharacterOrSelectionAndNothingOnEmptyField() {
        val host = KeyboardHost(plainText).start()
        host.tap("a", "b", "c", "del")
        assertEquals("ab", host.text)
        // Deletes the selected "b" instead of the char before the cursor.
        host.editText.setSelection(1, 2)
        host.tap("del")
        assertEquals("a", host.text)
        // The second delete meets an empty field and leaves it empty.
        host.tap("del", "del")
        assertEquals("", host.text)
    }

    @Test
    fun enterGivesOneLineBreakOrRunsTheFieldsActionOnce() {
        val host = KeyboardHost().start()
        host.tap("a", "enter", "b")
        // The default field capitalises the first letter, and the "b" after the break stays lower.
        assertEquals("A\nb", host.text)
        val send = KeyboardHost(plainText, EditorInfo.IME_ACTION_SEND)
        val actions = mutableListOf<Int>()
        send.editText.setOnEditorActionListener { _, action, _ -> actions.add(action) }
        send.start().tap("enter")
        // Exactly one action is reported and nothing is typed.
        assertEquals(listOf(EditorInfo.IME_ACTION_SEND), actions)
        assertEquals("", send.text)
    }

    @Test
    fun modeChangeGoesToSymbolsAndBackToTheLetterLayout() {
        val host = KeyboardHost().start()
        host.tap("mode")
        assertTrue(host.labels.startsWith("1"))
        host.tap("mode")
        assertTrue(host.labels.contains("ɓ"))
    }

    @Test
    fun textKeyLeavesTheCursorAfterItsText() {
        val host = KeyboardHost(plainText).start()
        // The cursor lands after ".fr", so "x" follows it.
        host.tap("mode", ".fr", "mode", "x")
        assertEquals(".frx", host.text)
    }

    @Test
    fun languageKeySwitchesKeepsShiftAndIsRemembered() {
        val host = KeyboardHost(plainText).start()
        host.tap("shift", "lang")
        assertFalse(host.labels.contains("ɓ"))
        assertTrue(host.service.mInputView.isShifted)
        // A fresh host also opens without "ɓ", so the choice outlives the first service.
        assertFalse(KeyboardHost().start().labels.contains("ɓ"))
    }

    @Test
    fun backClosesTheAccentPopupAndIsConsumed() {
        val host = KeyboardHost().start()
        host.longPress("e")
        // The popup state lives in a private field of KeyboardView.
        val popupShown = { ReflectionHelpers.getField<Boolean>(host.service.mInputView, "mMiniKeyboardOnScreen") }
        assertTrue(popupShown())
        // A repeated back is not offered to the view.
        host.service.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1))
        assertTrue(popupShown())
        // A first press returns true and closes the popup.
        assertTrue(host.service.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(popupShown())
    }

    @Test
    fun contentInsetIsTheVisibleTopWhenNotFullscreen() {
        val host = KeyboardHost().start()
        val service = host.service
        // A candidates view above the keyboard puts the visible top above the input frame.
        service.setCandidatesView(TextView(service).apply { height = 40 })
        service.setCandidatesViewShown(true)
        host.idle(0)
        val insets = InputMethodService.Insets()
        service.onComputeInsets(insets)
        assertEquals(insets.visibleTopInsets, insets.contentTopInsets)
    }

    @Test
    fun manifestRegistersTheServiceAsAnInputMethod() {
        val context = RuntimeEnvironment.getApplication()
        val found = context.packageManager.queryIntentServices(Intent(InputMethod.SERVICE_INTERFACE), PackageManager.GET_META_DATA)
        // single() fails if zero or several services answer the intent.
        assertEquals(MyInputMethodService::class.java.name, InputMethodInfo(context, found.single()).serviceName)
    }

    @Test
    fun keysWithoutInputConnectionAreIgnored() {
        // The service is never given an input, and the test passes as long as onKey with null
        // codes does not throw.
        Robolectric.buildService(MyInputMethodService::class.java).create().get().onKey('a'.code, null)
    }
}

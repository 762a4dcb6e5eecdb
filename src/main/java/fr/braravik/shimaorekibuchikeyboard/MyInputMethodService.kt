/*
 * Runs an Android input method that shows one of four key layouts (azerty, shimaore, symbols and
 * shifted symbols) and turns key presses into edits on the current input connection.
 * onInitializeInterface builds the layouts. onCreateInputView inflates the view and picks the
 * language layout saved in shared preferences. onStartInputView reapplies the editor's IME options
 * and opens symbols for number, date and phone fields. onKey dispatches each key to backspace,
 * shift, the editor action, a layout switch or a character commit, and each edit then recomputes
 * shift from mCapsLock and the editor's caps mode.
 */
package fr.braravik.shimaorekibuchikeyboard

import android.inputmethodservice.InputMethodService
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.os.IBinder
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

class MyInputMethodService : InputMethodService(), KeyboardView.OnKeyboardActionListener {
    /**
     * Assigned in onCreateInputView, so methods that touch it before a view exists throw;
     * onKeyDown checks isInitialized for this reason.
     */
    internal lateinit var mInputView: CustomKeyboardView
    private lateinit var mInputMethodManager: InputMethodManager
    private lateinit var symbolsShiftedKbd: CustomKeyboard
    private lateinit var shimaoreKbd: CustomKeyboard
    private lateinit var symbolsKbd: CustomKeyboard
    private lateinit var azertyKbd: CustomKeyboard
    /**
     * Cycles through IDLE, SHIFTED and LOCKED in checkToggleCapsLock; handleCharacter clears
     * SHIFTED after one character, while LOCKED stays until the next shift press.
     */
    private var mCapsLock = CAPS.IDLE
    /**
     * The layout last passed to setCurrentKeyboard; handleShift's symbol swaps bypass it, so it
     * can differ from what the view shows.
     */
    private var keyboard: Keyboard? = null
    private var mPrevKeyboard: Keyboard? = null
    /**
     * Zeroed after a lock so the press that unlocks cannot count as a quick second press.
     */
    private var mLastShiftTime: Long = 0

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Each start inflates a new view, which resets the display to the saved language layout
        // before the options below are applied.
        setInputView(onCreateInputView())
        azertyKbd.setImeOptions(resources, info?.imeOptions)
        shimaoreKbd.setShimaoreImeOptions(resources, info?.imeOptions)
        symbolsKbd.setImeOptions(resources, info?.imeOptions)
        symbolsShiftedKbd.setImeOptions(resources, info?.imeOptions)
        if (info != null) {
            // Only the class bits decide; for example a TYPE_CLASS_PHONE field opens symbolsKbd,
            // and other classes keep the language layout and only refresh shift.
            when (info.inputType and InputType.TYPE_MASK_CLASS) {
                InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_DATETIME, InputType.TYPE_CLASS_PHONE -> setCurrentKeyboard(symbolsKbd)
                else -> updateShiftKeyState(info)
            }
        }
    }

    override fun onKey(primaryCode: Int, keyCodes: IntArray?) {
        // Without a target editor the key is dropped.
        val inputConnection = currentInputConnection ?: return
        when (primaryCode) {
            Keyboard.KEYCODE_DELETE -> handleBackspace(inputConnection)
            Keyboard.KEYCODE_SHIFT -> handleShift()
            Keyboard.KEYCODE_DONE -> processActionDown(inputConnection)
            Keyboard.KEYCODE_MODE_CHANGE -> {
                val current = mInputView.keyboard
                if (current === symbolsKbd || current === symbolsShiftedKbd) {
                    // setCurrentKeyboard records symbols as the new previous layout, so pressing
                    // mode change again from the restored layout reopens symbols.
                    setCurrentKeyboard(mPrevKeyboard!!)
                } else {
                    mPrevKeyboard = keyboard
                    setCurrentKeyboard(symbolsKbd)
                }
            }
            // Language switch between the azerty and shimaore layouts
            -101 -> {
                val current = mInputView.keyboard
                if (current == azertyKbd) {
                    // Carries the current shift state across, so switching language mid-word keeps
                    // upper case.
                    shimaoreKbd.setShifted(mInputView.keyboard.isShifted)
                    setCurrentKeyboard(shimaoreKbd)
                    // The saved flag is true for azerty and false for shimaore.
                    saveLastLangKeyboard(false)
                } else {
                    azertyKbd.setShifted(mInputView.keyboard.isShifted)
                    setCurrentKeyboard(azertyKbd)
                    saveLastLangKeyboard(true)
                }
            }
            else -> handleCharacter(primaryCode, keyCodes)
        }
    }

    private fun processActionDown(inputConnection: InputConnection?) {
        // The mask keeps the action bits plus the no-enter flag, so SEND with that flag reaches
        // the SEND branch below, while GO with the flag matches no branch and sends an Enter key
        // event.
        val action = currentInputEditorInfo.imeOptions and (EditorInfo.IME_MASK_ACTION or EditorInfo.IME_FLAG_NO_ENTER_ACTION)
        when (action) {
            EditorInfo.IME_ACTION_GO -> inputConnection?.performEditorAction(EditorInfo.IME_ACTION_GO)
            EditorInfo.IME_ACTION_SEARCH -> inputConnection?.performEditorAction(EditorInfo.IME_ACTION_SEARCH)
            EditorInfo.IME_ACTION_SEND -> inputConnection?.performEditorAction(EditorInfo.IME_ACTION_SEND)
            EditorInfo.IME_ACTION_NEXT -> inputConnection?.performEditorAction(EditorInfo.IME_ACTION_NEXT)
            EditorInfo.IME_FLAG_NO_ENTER_ACTION or EditorInfo.IME_ACTION_SEND -> inputConnection?.performEditorAction(EditorInfo.IME_ACTION_SEND)
            else -> inputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        }
        updateShiftKeyState(currentInputEditorInfo)
    }

    private val token: IBinder?
        get() {
            return window?.window?.attributes?.token
        }

    override fun onText(text: CharSequence?) {
        val inputConnection = currentInputConnection
        if (inputConnection != null) {
            // The batch groups the commit so the editor handles it as one change.
            inputConnection.beginBatchEdit()
            // A cursor position of 1 puts the cursor just after the inserted text.
            inputConnection.commitText(text, 1)

            inputConnection.endBatchEdit()
            updateShiftKeyState(currentInputEditorInfo)
        }
    }

    override fun onPress(primaryCode: Int) {}

    override fun onRelease(primaryCode: Int) {}

    /**
     * These lateinit layouts must exist before onCreateInputView or onStartInputView read them.
     */
    override fun onInitializeInterface() {
        azertyKbd = CustomKeyboard(this, R.xml.azerty)
        shimaoreKbd = CustomKeyboard(this, R.xml.shimaore)

        symbolsKbd = CustomKeyboard(this, R.xml.symbols)
        symbolsShiftedKbd = CustomKeyboard(this, R.xml.symbols_shifted)
    }

    private fun setCurrentKeyboard(nextKeyboard: Keyboard) {
        // Before symbols appear, their options are styled for the language saved last, by the same
        // preference that onCreateInputView reads.
        if (nextKeyboard == symbolsKbd || nextKeyboard == symbolsShiftedKbd) {
            if (isAzertyLastKeyboard()) {
                symbolsKbd.setImeOptions(resources, currentInputEditorInfo?.imeOptions)
                symbolsShiftedKbd.setImeOptions(resources, currentInputEditorInfo?.imeOptions)
            } else {
                symbolsKbd.setShimaoreImeOptions(resources, currentInputEditorInfo?.imeOptions)
                symbolsShiftedKbd.setShimaoreImeOptions(resources, currentInputEditorInfo?.imeOptions)
            }
        }
        // The outgoing layout becomes the previous one, which mode change uses to leave symbols.
        mPrevKeyboard = keyboard
        mInputView.setKeyboard(nextKeyboard)
        keyboard = nextKeyboard
    }

    override fun onCreate() {
        mInputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        super.onCreate()
    }

    override fun onComputeInsets(outInsets: Insets) {
        super.onComputeInsets(outInsets)
        if (!isFullscreenMode) {
            // Setting the content inset to the visible top makes the app lay out its content above
            // the keyboard rather than behind it.
            outInsets.contentTopInsets = outInsets.visibleTopInsets
        }
    }

    override fun onCreateInputView(): View {
        val view = layoutInflater.inflate(R.layout.keyboard_view, null, true)
        mInputView = view.findViewById(R.id.keyboard_view)
        mInputView.setPreviewEnabled(false)
        mInputView.setOnKeyboardActionListener(this)
        // The preference defaults to false, so on first use the shimaore layout is shown.
        val current: Keyboard = if (isAzertyLastKeyboard()) azertyKbd else shimaoreKbd
        setCurrentKeyboard(current)
        // This overrides the previous layout that setCurrentKeyboard just recorded.
        mPrevKeyboard = azertyKbd
        return view
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // A repeat count of zero reacts once per press, and the isInitialized check covers a back
        // key that arrives before any view was created.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0 && this::mInputView.isInitialized) {
            if (mInputView.handleBack()) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun swipeRight() {}

    override fun swipeLeft() {}

    override fun swipeDown() {}

    override fun swipeUp() {}

    private fun handleShift() {
        val current = mInputView.keyboard
        // Both language layouts update their caps key, so either one shows the right state after a
        // language switch.
        if (azertyKbd === current || shimaoreKbd === current) {
            checkToggleCapsLock()
            azertyKbd.updateCapsKey(resources, mCapsLock)
            shimaoreKbd.updateCapsKey(resources, mCapsLock)
            mInputView.setShifted(mCapsLock != CAPS.IDLE)
            mInputView.invalidateAllKeys()
        } else if (current === symbolsKbd) {
            // Symbol layouts swap directly on the view without setCurrentKeyboard, so keyboard
            // stays symbolsKbd and updateShiftKeyState skips its update while shifted symbols are
            // shown.
            symbolsKbd.setShifted(true)
            mInputView.keyboard = symbolsShiftedKbd
            symbolsShiftedKbd.setShifted(true)
        } else if (current === symbolsShiftedKbd) {
            symbolsShiftedKbd.setShifted(false)
            mInputView.keyboard = symbolsKbd
            symbolsKbd.setShifted(false)
        }
    }

    // A second shift press within 500 ms locks caps
    private fun checkToggleCapsLock() {
        // Trace from IDLE: a press at 1000 ms gives SHIFTED with last 1000; a press at 1300 sees
        // 1500 > 1300 and gives LOCKED with last 0; a press at 1600 gives IDLE with last 1600.
        val now = System.currentTimeMillis()
        if (mCapsLock == CAPS.LOCKED) {
            mCapsLock = CAPS.IDLE
            mLastShiftTime = now
        } else if (mLastShiftTime + 500 > now) {
            mCapsLock = CAPS.LOCKED
            mLastShiftTime = 0
        } else {
            // A press more than 500 ms after the last one toggles between IDLE and SHIFTED.
            mCapsLock = if (mCapsLock == CAPS.SHIFTED) CAPS.IDLE else CAPS.SHIFTED
            mLastShiftTime = now
        }
    }

    private fun updateShiftKeyState(attr: EditorInfo?) {
        // Skipped when the view shows a layout other than the tracked one, such as shifted
        // symbols.
        if (attr != null && keyboard === mInputView.keyboard) {
            val ei = currentInputEditorInfo
            var caps = 0
            if (ei != null && ei.inputType != InputType.TYPE_NULL) {
                // A nonzero caps mode means the editor asks for a capital at the cursor, for
                // example at the start of a sentence.
                caps = currentInputConnection.getCursorCapsMode(attr.inputType)
            }
            // Shift shows when either one-shot shift or lock is active, or when the editor asks
            // for caps.
            mInputView.setShifted(mCapsLock != CAPS.IDLE || caps != 0)
        }
    }

    private fun handleCharacter(primaryCodeParam: Int, keyCodes: IntArray?) {
        var primaryCode = primaryCodeParam
        if (isInputViewShown) {
            // The code is upper-cased only when the view is visible and shifted.
            if (mInputView.isShifted) {
                primaryCode = Character.toUpperCase(primaryCode)
            }
        }
        currentInputConnection.commitText(primaryCode.toChar().toString(), 1)
        // One-shot shift ends after one character, and both caps keys are redrawn so the two
        // language layouts stay in step.
        if (mCapsLock == CAPS.SHIFTED) {
            mCapsLock = CAPS.IDLE
            mInputView.setShifted(false)
            azertyKbd.updateCapsKey(resources, mCapsLock)
            shimaoreKbd.updateCapsKey(resources, mCapsLock)
        }
        updateShiftKeyState(currentInputEditorInfo)
    }

    private fun isAzertyLastKeyboard(): Boolean {
        // The file and the key are both named "shimaore", and the stored value means azerty when
        // true.
        val prefs = getSharedPreferences("shimaore", MODE_PRIVATE)
        return prefs.getBoolean("shimaore", false)
    }

    private fun saveLastLangKeyboard(isAzerty: Boolean) {
        val prefs = getSharedPreferences("shimaore", MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean("shimaore", isAzerty)
        // apply writes in the background, so the call returns before the value is on disk.
        editor.apply()
    }

    private fun handleBackspace(inputConnection: InputConnection) {
        // An empty or null selection deletes one character before the cursor; otherwise committing
        // an empty string replaces the selection.
        val selectedText = inputConnection.getSelectedText(0)
        if (TextUtils.isEmpty(selectedText)) {
            inputConnection.deleteSurroundingText(1, 0)
        } else {
            inputConnection.commitText("", 1)
        }
        mInputView.invalidateAllKeys()
        updateShiftKeyState(currentInputEditorInfo)
    }
}

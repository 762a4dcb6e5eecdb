/*
 * Gives the input method's keyboard the look of its enter and shift keys: the enter label follows
 * the field's IME action in one of two label sets, and the shift label follows the caps state.
 * Both keys are looked up once when the layout is built, and either setter does nothing if its key
 * is missing.
 */
package fr.braravik.shimaorekibuchikeyboard

import android.content.Context
import android.content.res.Resources
import android.inputmethodservice.Keyboard
import android.view.inputmethod.EditorInfo

enum class CAPS { IDLE, SHIFTED, LOCKED }

class CustomKeyboard(context: Context, xmlLayoutResId: Int) : Keyboard(context, xmlLayoutResId) {
    /**
     * Lookup by the first code, where KEYCODE_DONE is -4 and KEYCODE_SHIFT is -1; null when the
     * layout has no such key.
     */
    private val mEnterKey: Key? = keys.find { it.codes[0] == KEYCODE_DONE }
    private val mShiftKey: Key? = keys.find { it.codes[0] == KEYCODE_SHIFT }

    fun setImeOptions(res: Resources, options: Int?) =
        setEnterLabel(res, options, R.string.enter, R.string.go, R.string.next, R.string.search, R.string.send)

    fun setShimaoreImeOptions(res: Resources, options: Int?) =
        setEnterLabel(res, options, R.string.enter_shimaore, R.string.go_shimaore, R.string.next_shimaore,
            R.string.search_shimaore, R.string.send_shimaore)

    // labels holds the string ids for enter, go, next, search and send, in that order.
    private fun setEnterLabel(res: Resources, options: Int?, vararg labels: Int) {
        // A layout without an enter key keeps its labels unchanged.
        val key = mEnterKey ?: return
        // Keeping the no-enter-action flag in the mask means a flagged action never matches, so
        // the plain label is used: SEND (4) with the flag (0x40000000) gives 0x40000004, and the
        // else branch picks labels[0]. A null options value counts as 0.
        key.label = res.getText(when ((options ?: 0) and (EditorInfo.IME_MASK_ACTION or EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            EditorInfo.IME_ACTION_GO -> labels[1]
            EditorInfo.IME_ACTION_NEXT -> labels[2]
            EditorInfo.IME_ACTION_SEARCH -> labels[3]
            EditorInfo.IME_ACTION_SEND -> labels[4]
            else -> labels[0]
        })
    }

    /**
     * The shift label shows all three caps states, one string each.
     */
    fun updateCapsKey(res: Resources, caps: CAPS) {
        mShiftKey?.label = res.getText(when (caps) {
            CAPS.IDLE -> R.string.shift_idle
            CAPS.SHIFTED -> R.string.shift_shifted
            CAPS.LOCKED -> R.string.shift_locked
        })
    }
}

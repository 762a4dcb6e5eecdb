/*
 * Test harness that drives the real service inside Robolectric. It builds an activity holding a
 * focused EditText, then start() binds the service to it. tap and longPress turn key names into
 * touches on key centres, and each call then runs the main looper so posted work finishes. Call
 * start before any touch, since touches read service.mInputView.
 */
package fr.braravik.shimaorekibuchikeyboard

import android.app.Activity
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

// Plays Android's part: a focused window with one EditText, and the service started on it with a
// window token, as the system would.
class KeyboardHost(inputType: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, imeOptions: Int = 0) {
    private val mActivity = Robolectric.buildActivity(Activity::class.java).setup()
    val editText = EditText(mActivity.get())
    val service: MyInputMethodService = Robolectric.buildService(MyInputMethodService::class.java).create().get()
    val text get() = editText.text.toString()
    /**
     * Keys without a label add an empty word, so tests check with contains, startsWith and
     * endsWith.
     */
    val labels get() = service.mInputView.keyboard.keys.joinToString(" ") { it.label ?: "" }

    /**
     * The type and options go on before focus so the editor info built in start reflects them.
     */
    init {
        editText.inputType = inputType
        editText.imeOptions = imeOptions
        mActivity.get().setContentView(editText)
        editText.requestFocus()
        mActivity.windowFocusChanged(true)
    }

    /**
     * Arguments are evaluated left to right, so onCreateInputConnection fills info before
     * startInput reads it. The window needs a token before showWindow can show it.
     */
    fun start(): KeyboardHost {
        val info = EditorInfo()
        (service.onCreateInputMethodInterface() as InputMethod).startInput(editText.onCreateInputConnection(info), info)
        ReflectionHelpers.callInstanceMethod<Any>(service.window, "setToken", ClassParameter.from(IBinder::class.java, Binder()))
        service.showWindow(true)
        idle(0)
        return this
    }

    // Each name is a key's label, or one of shift, del, enter, mode, lang and space.
    fun tap(vararg names: String) = names.forEach { touch(it, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP) }

    /**
     * The press is never released, and the 1000 ms of looper time lets the view's long-press
     * handling fire.
     */
    fun longPress(name: String) = touch(name, MotionEvent.ACTION_DOWN).also { idle(1000) }

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun touch(name: String, vararg actions: Int) {
        // Other names return null and are matched by label instead.
        val code = mapOf("shift" to -1, "del" to -5, "enter" to -4, "mode" to -2, "lang" to -101, "space" to 32)[name]
        val view = service.mInputView
        // Throws if no key matches.
        val key = view.keyboard.keys.first { if (code != null) it.codes[0] == code else it.label?.toString() == name }
        for (action in actions) {
            val now = SystemClock.uptimeMillis()
            // Aims at the key's centre in view coordinates; for example, x 0, width 100 and left
            // padding 0 give 50.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, (view.paddingLeft + key.x + key.width / 2).toFloat(),
                (view.paddingTop + key.y + key.height / 2).toFloat(), 0))
        }
        idle(0)
    }
}

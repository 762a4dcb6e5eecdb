/*
 * A KeyboardView subclass that adds nothing of its own.
 */
package fr.braravik.shimaorekibuchikeyboard

import android.content.Context
import android.inputmethodservice.KeyboardView
import android.util.AttributeSet

class CustomKeyboardView(context: Context, attrs: AttributeSet) : KeyboardView(context, attrs)

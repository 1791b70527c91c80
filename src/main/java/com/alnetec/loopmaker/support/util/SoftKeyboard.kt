/*
 * Shows and hides the soft keyboard for an activity through the InputMethodManager.
 */
package com.alnetec.loopmaker.support.util

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

object SoftKeyboard {
    private fun imm(activity: Activity) = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    // Tied to the window, so the keyboard closes with it.
    fun showKeyboard(activity: Activity) {
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        // Without a focused view, only the window's input mode is set.
        activity.currentFocus?.let { imm(activity).showSoftInput(it, InputMethodManager.SHOW_IMPLICIT) }
    }

    fun hideKeyboard(activity: Activity) {
        // When nothing has focus, the decor view's window token is used.
        imm(activity).hideSoftInputFromWindow((activity.currentFocus ?: activity.window.decorView).windowToken, 0)
    }
}

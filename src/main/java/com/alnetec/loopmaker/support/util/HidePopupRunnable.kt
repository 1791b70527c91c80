/*
 * Hides the given popup layout by setting it to GONE, so it also gives up its space in the layout.
 */
package com.alnetec.loopmaker.support.util

import android.view.View

class HidePopupRunnable(private val layout: View) : Runnable {
    override fun run() {
        layout.visibility = View.GONE
    }
}

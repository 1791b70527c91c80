package com.alnetec.loopmaker.support.util

import android.app.Activity
import android.os.SystemClock

/**
 * Back at a screen's top level: the first press warns, a second within 2 s finishes the activity.
 */
class BackPressHandler(private val activity: Activity) {
    private var pressedTime = -2000L

    fun onBackPressed() {
        val now = SystemClock.uptimeMillis()
        if (now >= pressedTime + 2000) {
            pressedTime = now
            RhinoToast.rhinoToast(activity, RToast.NORMAL, "Press back again to exit")
        } else {
            activity.finish()
        }
    }
}

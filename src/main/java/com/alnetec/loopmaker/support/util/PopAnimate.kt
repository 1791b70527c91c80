/*
 * Fades popup views in and out with alpha animations lasting duration milliseconds.
 * togglePopupLayout first lets clearPopup hide any open sibling popup. If one was open, the target
 * is shown only after duration, so its fade-in starts when the other's fade-out ends. hidePopup
 * hands the view to HidePopupRunnable once its fade has finished.
 */
package com.alnetec.loopmaker.support.util

import android.os.Handler
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout
import android.widget.RelativeLayout

/**
 * Animation for popup layout
 */
class PopAnimate {
    val duration = 500L

    fun togglePopupLayout(layout: View) {
        if (clearPopup(layout)) showPopup(layout)
        else {
            val h = Handler()
            h.postDelayed({ showPopup(layout) }, duration)
        }

    }

    /**
     * Only checks direct LinearLayout or RelativeLayout children of a LinearLayout container,
     * hides only the first visible one it finds, and returns true when none was visible.
     */
    internal fun clearPopup(popup: View): Boolean {
        var yes = true
        if (popup is LinearLayout) {
            for (index in 0 until popup.childCount) {
                val child = popup.getChildAt(index)
                if (child is LinearLayout || child is RelativeLayout) {
                    if (child.visibility == View.VISIBLE) {
                        yes = false
                        hidePopup(child)
                        break
                    }
                }
            }
        }
        return yes
    }

    fun showPopup(layout: View) {
        layout.visibility = View.VISIBLE
        val anim = AlphaAnimation(0f, 1f)
        anim.duration = duration
        layout.startAnimation(anim)
    }


    fun hidePopup(layout: View) {
        val anim = AlphaAnimation(1f, 0f)
        anim.duration = duration
        layout.startAnimation(anim)

        Handler().postDelayed(HidePopupRunnable(layout), duration)
    }

}

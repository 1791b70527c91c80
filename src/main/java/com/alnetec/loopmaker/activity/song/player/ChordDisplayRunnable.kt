package com.alnetec.loopmaker.activity.song.player

import android.graphics.Rect
import android.view.View
import android.widget.HorizontalScrollView
import com.alnetec.loopmaker.R

/** Scrolls btnScroll so the button of the chosen quality stays in view after the rebuild. */
class ChordDisplayRunnable(private val activity: PlayerSong) : Runnable {
    override fun run() {
        val btn = activity.findViewById<HorizontalScrollView>(R.id.btnScroll).findViewWithTag<View>(activity.quality)
        if (btn != null && btn.visibility == View.VISIBLE) btn.requestRectangleOnScreen(Rect(0, 0, btn.width, btn.height), true)
    }
}

/*
 * Builds the chord-quality button grid for the PlayerSong screen and turns touches on it into
 * chord input. The constructor sizes the chord panel and fills it, and chordDisplay can be called
 * again to rebuild it. All buttons share one touch listener. It writes root and quality into the
 * activity and then enters or updates the chord. While the sequencer is stopped, it also sounds a
 * guide chord on press and silences it on release.
 */
package com.alnetec.loopmaker.activity.song.player

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Demension
import com.alnetec.sequencer.midi.RhinoUtil

class PlayerQuality(private val activity: PlayerSong) {
    /**
     * Set only when a press updates a filled chord while stopped, so the matching release knows
     * the guide bass may need stopping; the release clears it.
     */
    private var STOP_BASS = false

    /**
     * Runs for every touch event, not just presses, so root and quality are rewritten on moves
     * too; each button's tag holds its quality key.
     */
    private val chordListener = View.OnTouchListener { view, event ->
        activity.rootNote = activity.bassNote
        activity.rootNum = activity.bassNum
        activity.quality = view.tag as String

        if (event.action == MotionEvent.ACTION_DOWN) {
            if (activity.quality == "rest") {
                activity.inputChord()
                activity.changeChordView()
            } else {
                // When stopped, a press is auditioned: the guide chord always sounds, and the bass
                // only on the update path with the simu input-sound setting.
                if (!activity.IS_RUNNING) {
                    if (activity.checkFilled()) {
                        activity.updateChord(Update.Quality)
                        if (activity.bassChordInputSound == PlayerSong.InputSound.simu) {
                            activity.guidePlay.playGuideBass()
                        }
                        activity.guidePlay.playGuideKey()
                        STOP_BASS = true
                    } else {
                        activity.inputChord()
                        activity.guidePlay.playGuideKey()
                    }

                    activity.changeChordView()
                } else {
                    if (activity.checkFilled()) {
                        activity.updateChord(Update.Quality)
                    } else {
                        activity.inputChord()
                    }
                }
            }
        }

        // Release or cancel stops guide sounds only when not running, mirroring the press branch.
        if (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP) {
            if (!activity.IS_RUNNING) {
                activity.guidePlay.stopGuideKey()
                if (STOP_BASS) {
                    if (activity.bassChordInputSound == PlayerSong.InputSound.simu) {
                        activity.guidePlay.stopGuideBass()
                    }
                    STOP_BASS = false
                }
            }
        }

        // Returning false leaves the event unconsumed, so the button's own touch handling still
        // runs.
        false
    }

    init {
        setSize()
        chordDisplay()
    }

    private fun setSize() {
        val chord: LinearLayout = activity.findViewById(R.id.chordLayout)
        // The chord panel takes half of Gateway.WIDTH and all of Gateway.HEIGHT.
        chord.layoutParams.width = Gateway.WIDTH / 2
        chord.layoutParams.height = Gateway.HEIGHT
    }

    @SuppressLint("ClickableViewAccessibility")
    fun chordDisplay() {
        val qualityLayout: LinearLayout = activity.findViewById(R.id.qualityLayout)
        // Clearing first lets a repeat call rebuild without duplicating buttons.
        qualityLayout.removeAllViews()
        val sp = activity.getSharedPreferences("chordSetting", Context.MODE_PRIVATE)

        for (row in activity.noteHandler.chordDisplay()) {
            val linearLayout = LinearLayout(activity)
            linearLayout.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            qualityLayout.addView(linearLayout)

            for (qualityKey in row) {
                val button = Button(activity)
                button.setBackgroundResource(R.drawable.btn_quality)
                button.textSize = Demension.qualityText.toFloat()
                button.isAllCaps =false
                button.setTextColor(Color.BLACK)
                button.typeface = Typeface.DEFAULT_BOLD
                linearLayout.addView(button)
                // Sizes are set after addView because the default layout params are attached only
                // when the button is added; each button is one twelfth of the width and one
                // seventh of the height.
                button.layoutParams.width = Gateway.WIDTH / 12
                button.layoutParams.height = Gateway.HEIGHT / 7
                button.tag = qualityKey

                val qualityMap = activity.noteHandler.qualityString(qualityKey)
                val symbol = qualityMap["symbol_0"] ?: ""
                // An empty first symbol is shown as M.
                button.text = RhinoUtil.fromHtml(if (symbol == "") "M" else symbol)

                // A quality is shown only if the chordSetting preferences enable its key; absent
                // keys default to hidden.
                if (sp.getBoolean(qualityKey, false)) {
                    button.visibility = View.VISIBLE
                } else {
                    button.visibility = View.GONE
                }

                button.setOnTouchListener(chordListener)
            }
        }

        val scrollView: HorizontalScrollView = activity.findViewById(R.id.btnScroll)
        // Posting runs the runnable later on the UI thread, after the new buttons are laid out.
        scrollView.post(ChordDisplayRunnable(activity))
    }
}

/*
 * Restores focus to the chord table's EditText whose tag equals a BarChaser for the previously
 * focused position. Each attempt builds a fresh BarChaser, so matching depends on BarChaser value
 * equality. A missing view makes findViewWithTag return null, and the resulting exception moves
 * the search to the next, coarser position. The order is: the exact position, the half-beat in V_8
 * view, the start of the beat, the first beat of the bar, and finally bar 1 beat 1.
 */
package com.alnetec.loopmaker.activity.song.player

import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

import com.alnetec.loopmaker.R
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.rhythm.MasterView

/**
 * This Class is a Runnable Object that moves the focus back to the
 * previously focused chord view, falling back to earlier positions
 *
 */
class FocusRecovery internal constructor(
    private val activity: PlayerSong
) : Runnable {
    override fun run() {
        val panelBottom = activity.findViewById<LinearLayout>(R.id.panelBottom)
        // The bottom panel's children are barred from focus, so they cannot take focus while the
        // chord cell is being chosen.
        panelBottom.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        var bar = 0
        var beat = 0
        var tick = 0
        // If the previous position cannot be read, focus goes straight to the first cell.
        try {
            bar = activity.playerTable.preFocusChaser.bar
            beat = activity.playerTable.preFocusChaser.beat
            tick = activity.playerTable.preFocusChaser.tick
        } catch (e: Exception) {
            val focus = BarChaser(1, 1, 0)
            val focusView =
                activity.findViewById<LinearLayout>(R.id.chordTable)
                    .findViewWithTag<EditText>(focus)
            focusView.requestFocus()
            return
        }

        try {
            val focus = BarChaser(bar, beat, tick)
            val focusView =
                activity.findViewById<LinearLayout>(R.id.chordTable)
                    .findViewWithTag<EditText>(focus)
            focusView.requestFocus()
        } catch (e: Exception) {
            try {
                if (activity.masterView == MasterView.V_8) {
                    // In V_8 view, a tick in the second half of the beat falls back to the
                    // half-beat cell; for example, a tick of 3/4 RESOLUTION becomes RESOLUTION/2.
                    if (tick >= Timing.RESOLUTION / 2 && tick < Timing.RESOLUTION) {
                        val focus = BarChaser(bar, beat, Timing.RESOLUTION / 2)
                        val focusView =
                            activity.findViewById<LinearLayout>(R.id.chordTable)
                                .findViewWithTag<EditText>(focus)
                        focusView.requestFocus()
                        return
                    }
                }
                // The next fallback is the cell at the start of the same beat, with tick 0.
                val focus = BarChaser(bar, beat, 0)
                val focusView =
                    activity.findViewById<LinearLayout>(R.id.chordTable)
                        .findViewWithTag<EditText>(focus)
                focusView.requestFocus()
            } catch (e: Exception) {
                try {
                    // The next fallback is the first beat of the same bar.
                    val focus = BarChaser(bar, 1, 0)
                    val focusView =
                        activity.findViewById<LinearLayout>(R.id.chordTable)
                            .findViewWithTag<EditText>(focus)
                    focusView.requestFocus()
                } catch (ex: Exception) {
                    try {
                        // The last fallback is the first cell of the table.
                        val focus = BarChaser(1, 1, 0)
                        val focusView =
                            activity.findViewById<LinearLayout>(R.id.chordTable)
                                .findViewWithTag<EditText>(focus)
                        focusView.requestFocus()
                    } catch (ef: Exception) {
                        val focus = BarChaser(1, 1, 0)
                        val focusView =
                            activity.findViewById<LinearLayout>(R.id.chordTable)
                                .findViewWithTag<EditText>(focus)
                        focusView.requestFocus()
                    }
                }
            }
        }
    }

}

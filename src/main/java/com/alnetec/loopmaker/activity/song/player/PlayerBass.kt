/*
 * Wires the bass note buttons inside bassLayout. Each touch sets the activity's bassNote and
 * bassNum, then enters or updates a chord depending on whether playback is running and on
 * SLASH_FALG. While playback is stopped, touches also play guide sounds on press and stop them on
 * release or cancel. STOP_KEY is shared by every button's listener and carries the press state
 * over to the release or cancel event. The "R" button toggles between sharp and flat labels for
 * the five black-key buttons and saves the choice.
 */
package com.alnetec.loopmaker.activity.song.player

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.sequencer.note.Accidental

/**
 * This is a class as a listener for keyboard input for chord
 */
class PlayerBass internal constructor(private val activity: PlayerSong) {
    /**
     * Set on a stopped-state press that enters or updates a chord; on release or cancel it decides
     * whether the chord guide also stops. It is reset after use.
     */
    private var STOP_KEY = false

    /**
     * Order on creation: size the layout, attach listeners, then apply the saved accidental to the
     * labels without toggling it.
     */
    init {
        setSize()
        setButtonIds()
        rotateNoteSpell(false)
    }

    private fun setSize() {
        // The layout takes one sixth of Gateway.WIDTH (for example, 1200 gives 200) and the full
        // Gateway.HEIGHT.
        activity.findViewById<View>(R.id.bassLayout).layoutParams.width = Gateway.WIDTH / 6
        activity.findViewById<View>(R.id.bassLayout).layoutParams.height =
            Gateway.HEIGHT
    }

    /**
     * Searches only two levels: LinearLayout children of bassLayout, and then their direct Button
     * children. A Button outside this shape gets no listener.
     */
    fun setButtonIds() {
        val numLayouts = activity.findViewById<LinearLayout>(R.id.bassLayout).childCount
        for (i in 0 until numLayouts) {
            val child = activity.findViewById<LinearLayout>(R.id.bassLayout).getChildAt(i)
            if (child is LinearLayout) {
                val layChildCount = child.childCount
                for (j in 0 until layChildCount) {
                    val button = child.getChildAt(j)
                    if (button is Button) {
                        // Buttons are identified by their text, so "Input" and "Panic" get no
                        // listener here, and every other label is treated as a note.
                        if (button.text != "Input" && button.text != "Panic") {
                            if (button.text == "R") {
                                button.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        rotateNoteSpell(true)
                                    }
                                })
                            } else {
                                button.setOnTouchListener(object : View.OnTouchListener {
                                    @SuppressLint("ClickableViewAccessibility")
                                    override fun onTouch(view: View, event: MotionEvent): Boolean {
                                        // The note is read from the button's current label, so
                                        // black keys report sharp or flat names according to the
                                        // last rotation. bassNum is recomputed on every touch
                                        // event, not only on press.
                                        activity.bassNote =
                                            (view as Button).text.toString()
                                        activity.bassNum =
                                            activity.noteHandler.bass_num(activity.bassNote, activity.oldBassNum)
                                        if (event.action == MotionEvent.ACTION_DOWN) {
                                            // While stopped and not in slash mode, a filled chord
                                            // gets its root replaced, then the guides play and the
                                            // view advances. An unfilled chord only sounds the
                                            // bass guide.
                                            if (!activity.IS_RUNNING) {
                                                if (!activity.SLASH_FALG) {
                                                    if (activity.checkFilled()) {
                                                        activity.updateChord(Update.Root)
                                                        activity.guidePlay.playGuideBass()
                                                        if (activity.bassChordInputSound == PlayerSong.InputSound.simu) {
                                                            activity.guidePlay.playGuideKey()
                                                        }
                                                        STOP_KEY = true
                                                        activity.changeChordView()
                                                    } else {
                                                        activity.guidePlay.playGuideBass()
                                                    }
                                                } else {
                                                    if (activity.checkFilled()) {
                                                        activity.updateChord(Update.Bass)
                                                    } else {
                                                        activity.inputChord()
                                                    }
                                                    activity.guidePlay.playGuideBass()
                                                    if (activity.bassChordInputSound == PlayerSong.InputSound.simu) {
                                                        activity.guidePlay.playGuideKey()
                                                    }
                                                    STOP_KEY = true
                                                    activity.changeChordView()
                                                }
                                            } else if (!activity.SLASH_FALG) {
                                                if (activity.checkFilled()) {
                                                    activity.updateChord(Update.Root)
                                                }
                                            } else {
                                                if (activity.checkFilled()) {
                                                    activity.updateChord(Update.Bass)
                                                } else {
                                                    activity.inputChord()
                                                }
                                            }
                                        }
                                        // Cancel and release are handled the same way, and only
                                        // while playback is stopped. The chord guide is stopped
                                        // only if the press set STOP_KEY.
                                        if (event.action == MotionEvent.ACTION_CANCEL && !activity.IS_RUNNING) {
                                            activity.guidePlay.stopGuideBass()
                                            if (STOP_KEY) {
                                                if (activity.bassChordInputSound == PlayerSong.InputSound.simu) {
                                                    activity.guidePlay.stopGuideKey()
                                                }
                                                STOP_KEY = false
                                            }
                                        }
                                        if (event.action == MotionEvent.ACTION_UP && !activity.IS_RUNNING) {
                                            activity.guidePlay.stopGuideBass()
                                            if (STOP_KEY) {
                                                if (activity.bassChordInputSound == PlayerSong.InputSound.simu) {
                                                    activity.guidePlay.stopGuideKey()
                                                }
                                                STOP_KEY = false
                                            }
                                        }
                                        // Returning false leaves the event unconsumed, so the
                                        // button's own touch handling still runs.
                                        return false
                                    }
                                })
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With rotate false, the stored accidental is only applied to the labels. With rotate true, it
     * first flips between FLAT and SHARP. Any other NOTE_FALG value leaves the labels unchanged.
     */
    @SuppressLint("SetTextI18n")
    private fun rotateNoteSpell(rotate: Boolean) {
        if (rotate) {
            activity.NOTE_FALG =
                if (activity.NOTE_FALG == Accidental.FLAT) Accidental.SHARP else Accidental.FLAT
        }
        if (activity.NOTE_FALG == Accidental.SHARP) {
            (activity.findViewById<View>(R.id.Db) as Button).text =
                "C#"
            (activity.findViewById<View>(R.id.Eb) as Button).text =
                "D#"
            (activity.findViewById<View>(R.id.Gb) as Button).text =
                "F#"
            (activity.findViewById<View>(R.id.Ab) as Button).text =
                "G#"
            (activity.findViewById<View>(R.id.Bb) as Button).text =
                "A#"
        } else if (activity.NOTE_FALG == Accidental.FLAT) {
            (activity.findViewById<View>(R.id.Db) as Button).text =
                "Db"
            (activity.findViewById<View>(R.id.Eb) as Button).text =
                "Eb"
            (activity.findViewById<View>(R.id.Gb) as Button).text =
                "Gb"
            (activity.findViewById<View>(R.id.Ab) as Button).text =
                "Ab"
            (activity.findViewById<View>(R.id.Bb) as Button).text =
                "Bb"
        }
        // The current accidental is stored under "note_flag" on every call, including the call
        // made on creation.
        activity.prefsHandler.optionEditor.putString("note_flag", activity.NOTE_FALG)
        activity.prefsHandler.optionEditor.apply()
    }
}

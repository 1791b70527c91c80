/*
 * Edits one selected note of the player's pattern through the editor panel, then writes every
 * change straight back into activity.samplePattern. openEditor copies the note picked in
 * activity.seleNote (a chaser, a degree and a PlayInfor) into the sele fields and loads the
 * degree-keyed SparseArray stored at that chaser. It then binds controls for a single note, a
 * pedal or a chord, depending on the degree. Each control listener changes one sele field and
 * calls updateNote, which rebuilds the PlayInfor and stores the array again. Technique switches
 * exclude each other through convertSwitch, and slur or slide pairs mark the following note with
 * an END tech through putNextPlayInfor. Delete and close, wired once in init, undo a pairing and
 * reset the fields to the dummy note.
 */
package com.alnetec.loopmaker.activity.sequence.player

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast.rhinoToast
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.Degree
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.Tech
import com.alnetec.sequencer.midi.Timing.RESOLUTION
import com.alnetec.sequencer.rhythm.Duration

/**
 * The context must be a PlayerSequence, because the constructor casts it and every view lookup and
 * pattern access goes through that activity.
 */
class NoteEdit(context: Context) {
    /**
     * Working copy of the selected note. Listeners change these fields, and nothing reaches
     * samplePattern until updateNote packs them into a new PlayInfor.
     */
    internal var seleDegree: Int = 0
    internal var seleDuration: Int = 0
    internal var seleStart: Int = 0
    internal var seleEnd: Int = 0
    internal var seleTech: Int = 0
    internal var seleOctave: Int = 0
    internal var seleVelocity: Int = 0

    private val activity: PlayerSequence = context as PlayerSequence

    /**
     * Starts from the activity's dummyNote: slot 0 holds the chaser and slot 2 the PlayInfor,
     * while openEditor reads the degree from slot 1 of seleNote.
     */
    internal var seleBarchaser: BarChaser = activity.dummyNote[0] as BarChaser
    internal var selePlayInfor: PlayInfor = activity.dummyNote[2] as PlayInfor
    /**
     * Every degree stored at seleBarchaser, keyed by degree. The editor changes one entry in it
     * and puts the whole array back under the same chaser.
     */
    internal var seleFullInfor: SparseArray<PlayInfor> = SparseArray(1)

    /**
     * Set to true when openEditor makes the panel visible, and cleared by the close button.
     */
    var EDITOR_FLAG = false

    /**
     * The panel starts hidden. The delete and close click listeners are attached once here and
     * stay for the object's lifetime, while the other controls are rebound on every openEditor
     * call.
     */
    init {
        val editorLayout = activity.findViewById<View>(R.id.editorLayout)
        editorLayout.visibility = View.GONE
        deleteNote()
        closeEditor()
    }

    /**
     * Hides every child of popupMain first; the cast assumes each child is a LinearLayout. After
     * that, the sele fields are loaded from activity.seleNote and the controls are bound.
     */
    fun openEditor() {
        var childView: View?
        var child: LinearLayout?
        val popMain = activity.findViewById(R.id.popupMain) as LinearLayout
        val popMainCount = popMain.childCount
        for (i in 0 until popMainCount) {
            childView = activity.findViewById<LinearLayout>(R.id.popupMain)
                    .getChildAt(i)
            child = childView as LinearLayout
            if (child.visibility == View.VISIBLE) {
                child.visibility = View.GONE
            }
        }
        try {
            seleBarchaser = activity.seleNote[0] as BarChaser
            seleDegree = activity.seleNote[1] as Int
            selePlayInfor = activity.seleNote[2] as PlayInfor
            seleVelocity = selePlayInfor.velocity
            seleDuration = selePlayInfor.duration
            seleStart = selePlayInfor.start
            seleEnd = selePlayInfor.end
            seleTech = selePlayInfor.tech
            seleOctave = selePlayInfor.octave

            // With no entry for the chaser, the method returns before the panel is shown, but the
            // sele fields above have already been overwritten with the new selection.
            seleFullInfor = activity.samplePattern.get(seleBarchaser) ?: return
            val editorLayout = activity.findViewById<View>(R.id.editorLayout)
            // EDITOR_FLAG only changes when the panel goes from hidden to shown. Reopening while
            // it is visible just rebinds the controls to the new note.
            if (editorLayout.visibility == View.GONE) {
                activity.findViewById<View>(R.id.editorLayout).visibility = View.VISIBLE
                EDITOR_FLAG = true
            }
            // Velocity, duration, start, end and syncopation are bound for every degree. The pedal
            // branch below then hides the syncopation layout again.
            velocity()
            duration()
            start()
            end()
            syncopation()
            // Branches are tested in order: degrees below Degree.STROKE get the single-note
            // controls, Degree.PEDAL gets the pedal group, and every other degree gets the chord
            // controls.
            if (seleDegree < Degree.STROKE) {
                (activity.findViewById<View>(R.id.chordModeLayout) as LinearLayout).visibility = View.GONE
                (activity.findViewById<View>(R.id.noteModeLayout) as LinearLayout).visibility = View.VISIBLE
                (activity.findViewById<View>(R.id.pedalModeLayout) as LinearLayout).visibility = View.GONE
                octave()
                fixingNote()
                nextNote()
                slur()
            } else if (seleDegree == Degree.PEDAL) {
                (activity.findViewById<View>(R.id.chordModeLayout) as LinearLayout).visibility = View.GONE
                (activity.findViewById<View>(R.id.noteModeLayout) as LinearLayout).visibility = View.GONE
                (activity.findViewById<View>(R.id.pedalModeLayout) as LinearLayout).visibility = View.VISIBLE
                (activity.findViewById<View>(R.id.syncoLayout) as LinearLayout).visibility = View.GONE
                pedal()
            } else {
                (activity.findViewById<View>(R.id.chordModeLayout) as LinearLayout).visibility = View.VISIBLE
                (activity.findViewById<View>(R.id.noteModeLayout) as LinearLayout).visibility = View.GONE
                (activity.findViewById<View>(R.id.pedalModeLayout) as LinearLayout).visibility = View.GONE
                halfBelow()
                halfAbove()
                wholeBelow()
                wholeAbove()
                halfUpSlide()
                halfDownSlide()
                // Slides are hidden for the pluck degrees
                if (Degree.PLUCK_A > seleDegree || Degree.PLUCK_5 < seleDegree) {
                    (activity.findViewById<View>(R.id.halfUpSlide) as Switch).visibility = View.VISIBLE
                    (activity.findViewById<View>(R.id.halfDownSlide) as Switch).visibility = View.VISIBLE
                } else {
                    (activity.findViewById<View>(R.id.halfUpSlide) as Switch).visibility = View.GONE
                    (activity.findViewById<View>(R.id.halfDownSlide) as Switch).visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            // Any exception, including a failed cast of a seleNote slot, is only printed, so the
            // panel may be left with only some controls bound.
            e.printStackTrace()
        }

    }

    /**
     * A new PlayInfor is built from all six sele fields and put under seleDegree, replacing any
     * entry with that key. Listeners that change the degree remove the old key first, so this call
     * re-adds the note under its new degree.
     */
    internal fun updateNote() {
        try {
            seleFullInfor.put(seleDegree, PlayInfor(
                    seleVelocity, seleDuration, seleStart, seleEnd, seleTech, seleOctave))
            activity.samplePattern.put(seleBarchaser, seleFullInfor)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

    }

    /**
     * Changes only the tech of the entry with the lowest degree at nextChaser, because SparseArray
     * keeps its keys in ascending order and keyAt(0) is the smallest. Other degrees at that chaser
     * are untouched, and a chaser with no entry is skipped.
     */
    internal fun putNextPlayInfor(nextChaser: BarChaser, techNum: Int) {
        val fullInfor = activity.samplePattern
                .get(nextChaser) ?: return
        val degNum = fullInfor.keyAt(0)
        val playInfor = fullInfor.get(degNum)
        fullInfor.put(degNum, PlayInfor(playInfor.velocity, playInfor.duration,
                playInfor.start, playInfor.end, techNum, playInfor.octave))
        activity.samplePattern.put(nextChaser, fullInfor)
    }

    /**
     * The listener is removed before max and progress are set, so the programmatic change does not
     * commit anything. The range 0–127 is the MIDI velocity range.
     */
    private fun velocity() {
        (activity.findViewById<View>(R.id.veloBar) as VerticalSeekBar).setOnSeekBarChangeListener(null)
        (activity.findViewById<View>(R.id.veloBar) as VerticalSeekBar).max = 127
        (activity.findViewById<View>(R.id.veloBar) as VerticalSeekBar).progress = seleVelocity
        (activity.findViewById<View>(R.id.veloView) as TextView).text = seleVelocity.toString()
        (activity.findViewById<View>(R.id.veloBar) as VerticalSeekBar).setPadding(20, 0, 20, 0)
        (activity.findViewById<View>(R.id.veloBar) as VerticalSeekBar)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    // During a drag only the label follows the thumb. The value is committed once,
                    // in onStopTrackingTouch.
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        if (fromUser) {
                            (activity.findViewById<View>(R.id.veloView) as TextView).text = progress.toString()
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        seleVelocity = seekBar.progress
                        updateNote()
                    }
                })
    }

    /**
     * Only four duration values have a radio button. Any other seleDuration leaves the group with
     * nothing checked, and the listener stays detached while clearCheck and check run.
     */
    private fun duration() {
        (activity.findViewById<View>(R.id.durationLayout) as LinearLayout).visibility = View.VISIBLE
        (activity.findViewById<View>(R.id.duraGroup) as RadioGroup).setOnCheckedChangeListener(null)
        (activity.findViewById<View>(R.id.duraGroup) as RadioGroup).clearCheck()
        // For example, a note with Duration._64 checks du_64, while a note with Duration._16 (the
        // default that closeEditor sets) gives 0, so no button is checked.
        val seleId = if (seleDuration == Duration._32)
            R.id.du_32
        else if (seleDuration == Duration._32_tri)
            R.id.du_32t
        else if (seleDuration == Duration._64)
            R.id.du_64
        else if (seleDuration == Duration._64_tri)
            R.id.du_64t
        else
            0
        // Android resource ids are positive, so 0 stands for "no matching button".
        if (seleId > 0) {
            (activity.findViewById<View>(R.id.duraGroup) as RadioGroup).check(seleId)
        }
        (activity.findViewById<View>(R.id.duraGroup) as RadioGroup)
                .setOnCheckedChangeListener { group, checkedId ->
                    if (checkedId == R.id.du_32) {
                        seleDuration = Duration._32
                    } else if (checkedId == R.id.du_32t) {
                        seleDuration = Duration._32_tri
                    } else if (checkedId == R.id.du_64) {
                        seleDuration = Duration._64
                    } else if (checkedId == R.id.du_64t) {
                        seleDuration = Duration._64_tri
                    }
                    // This runs for every checked change, even when checkedId matches none of the
                    // four buttons, so seleDuration is then saved unchanged.
                    updateNote()
                }
    }

    /**
     * The bar spans 0–40 with an offset of 20, so start runs from -20 to 20. Moving start mirrors
     * end to the opposite value.
     */
    private fun start() {
        (activity.findViewById<View>(R.id.startSeekBar) as SeekBar).setOnSeekBarChangeListener(null)
        (activity.findViewById<View>(R.id.startSeekBar) as SeekBar).max = 40
        (activity.findViewById<View>(R.id.startSeekBar) as SeekBar).progress = seleStart + 20
        (activity.findViewById<View>(R.id.startView) as TextView).text = seleStart.toString()

        (activity.findViewById<View>(R.id.startSeekBar) as SeekBar)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        if (fromUser) {
                            // Worked example: progress 25 gives start 5 and end -5, and the end
                            // bar is moved to progress 15.
                            val nowStart = progress - 20
                            val nowEnd = -(progress - 20)
                            (activity.findViewById<View>(R.id.startView) as TextView).text = nowStart.toString()
                            (activity.findViewById<View>(R.id.endView) as TextView).text =nowEnd.toString()
                            (activity.findViewById<View>(R.id.endSeekBar) as SeekBar).progress = nowEnd + 20
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        // Committing start always sets end to its negation, which overwrites any
                        // value set independently on the end bar.
                        seleStart = seekBar.progress - 20
                        seleEnd = -seleStart
                        updateNote()
                    }
                })
    }

    /**
     * Uses the same 0–40 bar with an offset of 20 as start. Unlike start, moving end changes only
     * seleEnd, so start keeps its value. For example, progress 12 gives end -8.
     */
    private fun end() {
        (activity.findViewById<View>(R.id.endSeekBar) as SeekBar).setOnSeekBarChangeListener(null)
        (activity.findViewById<View>(R.id.endSeekBar) as SeekBar).max = 40
        (activity.findViewById<View>(R.id.endSeekBar) as SeekBar).progress = seleEnd + 20
        (activity.findViewById<View>(R.id.endView) as TextView).text = seleEnd.toString()

        (activity.findViewById<View>(R.id.endSeekBar) as SeekBar)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        if (fromUser) {
                            (activity.findViewById<View>(R.id.endView) as TextView).text = (progress - 20).toString()
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        seleEnd = seekBar.progress - 20
                        updateNote()
                    }
                })
    }

    /**
     * The layout is made visible here because the pedal branch of openEditor may have hidden it
     * for an earlier note.
     */
    private fun syncopation() {
        (activity.findViewById<View>(R.id.syncoLayout) as LinearLayout).visibility = View.VISIBLE
        (activity.findViewById<View>(R.id.syncopation) as Switch).setOnCheckedChangeListener(null)
        // The switch is set while its listener is detached, so showing the stored tech does not
        // run syncolistener.
        if (seleTech == Tech.SYNCOPATION) {
            (activity.findViewById<View>(R.id.syncopation) as Switch).isChecked = true
        } else {
            (activity.findViewById<View>(R.id.syncopation) as Switch).isChecked = false
        }
        (activity.findViewById<View>(R.id.syncopation) as Switch).setOnCheckedChangeListener(syncolistener)
    }

    /**
     * Other technique switches are cleared first because a note holds a single tech. If this
     * replaces a slur or slide start, the next note's END is cleared as in stepListener.
     */
    private val syncolistener = CompoundButton.OnCheckedChangeListener { switch, isChecked ->
        val curSw = switch as Switch
        // convertSwitch unchecks the other technique switches with their listeners detached.
        // seleTech therefore still holds the previous tech when it is tested on the next line.
        convertSwitch(curSw)
        if (isChecked && (seleTech == Tech.SLUR_START || seleTech == Tech.H_UP_SLIDE_START || seleTech == Tech.H_DOWN_SLIDE_START)) {
            // The non-null cast requires a chaser after seleBarchaser whenever the previous tech
            // was a slur or slide start.
            putNextPlayInfor(activity.samplePattern.higherKey(seleBarchaser) as BarChaser, Tech.TECH_NONE)
        }

        // Turning the switch off sets TECH_NONE instead of restoring any earlier tech.
        if (isChecked) {
            seleTech = Tech.SYNCOPATION
            updateNote()
        } else {
            seleTech = Tech.TECH_NONE
            updateNote()
        }
    }

    /**
     * There are no bounds: each click moves seleOctave by one and saves at once. For example, two
     * up-clicks from 0 show "Range 2".
     */
    private fun octave() {
        var range = "Range $seleOctave"
        (activity.findViewById<View>(R.id.octaveRangeShow) as TextView).text = range
        (activity.findViewById<Button>(R.id.octave_up) as Button)
                .setOnClickListener {
                    seleOctave++
                    range = "Range $seleOctave"
                    (activity.findViewById<View>(R.id.octaveRangeShow) as TextView).text = range
                    updateNote()
                }
        (activity.findViewById<Button>(R.id.octave_down) as Button)
                .setOnClickListener {
                    seleOctave--
                    range = "Range $seleOctave"
                    (activity.findViewById<View>(R.id.octaveRangeShow) as TextView).text = range
                    updateNote()
                }
    }

    /**
     * Kotlin's % keeps the sign of the dividend, so the remainder carries the fixed (negative)
     * sign. For example, -105 % 100 is -5 and 105 % 100 is 5.
     */
    private fun fixingNote() {
        val degNum = seleDegree % 100
        // For these three degree remainders the fixed/flexible choice is hidden and no listener is
        // bound.
        if (degNum == Degree.ROOT || degNum == Degree.P_4 || degNum == Degree.OCTA) {
            (activity.findViewById<View>(R.id.fixedGroup) as RadioGroup)
                    .visibility = View.INVISIBLE
            return
        }
        (activity.findViewById<View>(R.id.fixedGroup) as RadioGroup)
                .visibility = View.VISIBLE
        (activity.findViewById<View>(R.id.fixedGroup) as RadioGroup)
                .setOnCheckedChangeListener(null)
        // Negative degrees are fixed notes
        if (0 <= degNum && 999 >= degNum) {
            (activity.findViewById<View>(R.id.flexible) as RadioButton).isChecked = true
        } else if (degNum == -Degree.MI_2 || degNum == -Degree.MI_3 || degNum == -Degree.F_5 ||
                degNum == -Degree.MI_6 || degNum == -Degree.MI_7) {
            (activity.findViewById<View>(R.id.fix_mi) as RadioButton).isChecked = true
        } else if (degNum == -Degree.MA_2 || degNum == -Degree.MA_3 || degNum == -Degree.P_5 ||
                degNum == -Degree.MA_6 || degNum == -Degree.MA_7) {
            (activity.findViewById<View>(R.id.fix_ma) as RadioButton).isChecked = true
        }
        (activity.findViewById<View>(R.id.fixedGroup) as RadioGroup)
                .setOnCheckedChangeListener { group, checkedId ->
                    seleFullInfor.remove(seleDegree)
                    // The old key is removed first, so that updateNote stores the note only under
                    // the new degree and the old entry does not remain.
                    if (checkedId == R.id.fix_mi) {
                        // The magnitude drops by one and the sign becomes negative. For example,
                        // 105 becomes -104, and -105 also becomes -104.
                        seleDegree = -(Math.abs(seleDegree) - 1)
                    } else if (checkedId == R.id.flexible) {
                        // The sign flips, and the magnitude is raised by one when the new
                        // remainder is one of the minor degrees, which undoes the -1 applied by
                        // fix_mi. For example, -104 becomes 104, then becomes 105 if 4 is in that
                        // set.
                        seleDegree = -seleDegree
                        val reloDegNum = seleDegree % 100
                        if (reloDegNum == Degree.MI_2 || reloDegNum == Degree.MI_3 ||
                                reloDegNum == Degree.F_5 || reloDegNum == Degree.MI_6 ||
                                reloDegNum == Degree.MI_7) {
                            seleDegree += 1
                        }
                    } else if (checkedId == R.id.fix_ma) {
                        // A positive degree is negated without changing its magnitude, so 105
                        // becomes -105. A degree that is already negative moves one further from
                        // zero, so -104 becomes -105.
                        if (seleDegree > 0) {
                            seleDegree = -seleDegree
                        } else {
                            seleDegree -= 1
                        }
                    }
                    updateNote()
                }
    }

    /**
     * The switch is reset to off with no listener attached, and is then set on from the hundreds
     * band of the degree's magnitude.
     */
    private fun nextNote() {
        (activity.findViewById<View>(R.id.nextNote) as Switch).setOnCheckedChangeListener(null)
        (activity.findViewById<View>(R.id.nextNote) as Switch).isChecked = false
        // The switch shows as on only for degrees 100-199 or 300-399, fixed (negative) ones too.
        if (100 <= Math.abs(seleDegree) && 199 >= Math.abs(seleDegree)) {
            (activity.findViewById<View>(R.id.nextNote) as Switch).isChecked = true
        } else if (300 <= Math.abs(seleDegree) && 399 >= Math.abs(seleDegree)) {
            (activity.findViewById<View>(R.id.nextNote) as Switch).isChecked = true
        }
        (activity.findViewById<View>(R.id.nextNote) as Switch)
                .setOnCheckedChangeListener(nextNoteListenr)
    }

    /**
     * Toggling shifts the degree by 100 and keeps its sign. On: 5 becomes 105 and -5 becomes -105.
     * Off: 105 becomes 5 and -105 becomes -5. The old key is removed first so that updateNote
     * re-adds the note under the shifted degree.
     */
    private val nextNoteListenr = CompoundButton.OnCheckedChangeListener { switch, isChecked ->
        seleFullInfor.remove(seleDegree)
        if (isChecked) {
            if (seleDegree > 0) {
                seleDegree += 100
            } else {
                seleDegree -= 100
            }
        } else {
            if (seleDegree > 0) {
                seleDegree -= 100
            } else {
                seleDegree += 100
            }
        }

        updateNote()
    }

    /**
     * The switch shows as on only for SLUR_START. A note that is the end of a slur shows it as
     * off.
     */
    private fun slur() {
        (activity.findViewById<View>(R.id.slur) as Switch).setOnCheckedChangeListener(null)
        (activity.findViewById<View>(R.id.slur) as Switch).isChecked = false
        if (seleTech == Tech.SLUR_START) {
            (activity.findViewById<View>(R.id.slur) as Switch).isChecked = true
        }
        (activity.findViewById<View>(R.id.slur) as Switch).setOnCheckedChangeListener(slurListener)
    }

    /**
     * Checks run in order: a note that is already a slur end cannot start a slur, a next note must
     * exist, and that note must start close after the selected one ends. Each rejection unchecks
     * the switch and shows a warning.
     */
    private val slurListener = CompoundButton.OnCheckedChangeListener { switch, isChecked ->
        if (seleTech == Tech.SLUR_END && isChecked) {
            (activity.findViewById<View>(R.id.slur) as Switch).isChecked = false
            rhinoToast(activity, RToast.WARNING, "Slur applies only once.")
        } else {
            // The safe cast gives null when no chaser follows seleBarchaser in samplePattern.
            val nextChaser = activity.samplePattern.higherKey(seleBarchaser) as? BarChaser
            if (nextChaser == null && isChecked) {
                (activity.findViewById<View>(R.id.slur) as Switch).isChecked = false
                rhinoToast(activity, RToast.WARNING, "Please enter the next note first.")
            } else {
                // Both values are absolute tick positions, with each beat counting RESOLUTION. For
                // example, bar 2, beat 3, tick 10 with beatNum 4 gives 6*RESOLUTION+10. The
                // selected note also adds its duration, so the difference is the gap between its
                // end and the next note's start.
                val seleTiming = (seleBarchaser.bar - 1) * activity.beatNum * RESOLUTION +
                        (seleBarchaser.beat - 1) * RESOLUTION + seleBarchaser.tick + selePlayInfor.duration
                val nextTiming = (nextChaser!!.bar - 1) * activity.beatNum * RESOLUTION +
                        (nextChaser.beat - 1) * RESOLUTION + nextChaser.tick
                // A gap of more than 40 ticks rejects the slur. Unchecking is not subject to this
                // limit.
                if (nextTiming - seleTiming > 40 && isChecked) {
                    (activity.findViewById<View>(R.id.slur) as Switch).isChecked = false
                    rhinoToast(activity, RToast.WARNING, "Second note must be on the right next.")
                } else {
                    if (isChecked) {
                        // The slur is stored as a pair: the selected note gets SLUR_START and the
                        // lowest degree at the next chaser gets SLUR_END.
                        seleTech = Tech.SLUR_START
                        updateNote()
                        putNextPlayInfor(nextChaser, Tech.SLUR_END)
                    } else {
                        // Unchecking clears both halves of the pair, so no SLUR_END is left
                        // behind.
                        seleTech = Tech.TECH_NONE
                        updateNote()
                        putNextPlayInfor(nextChaser, Tech.TECH_NONE)
                    }
                }
            }
        }
    }

    /**
     * Both slide switches share slideListener, and the listener tells them apart by comparing the
     * switch with each view.
     */
    private fun halfUpSlide() {
        (activity.findViewById<View>(R.id.halfUpSlide) as Switch).setOnCheckedChangeListener(null)
        if (seleTech == Tech.H_UP_SLIDE_START) {
            (activity.findViewById<View>(R.id.halfUpSlide) as Switch).isChecked = true
        } else {
            (activity.findViewById<View>(R.id.halfUpSlide) as Switch).isChecked = false
        }
        (activity.findViewById<View>(R.id.halfUpSlide) as Switch).setOnCheckedChangeListener(slideListener)
    }

    private fun halfDownSlide() {
        (activity.findViewById<View>(R.id.halfDownSlide) as Switch).setOnCheckedChangeListener(null)
        if (seleTech == Tech.H_DOWN_SLIDE_START) {
            (activity.findViewById<View>(R.id.halfDownSlide) as Switch).isChecked = true
        } else {
            (activity.findViewById<View>(R.id.halfDownSlide) as Switch).isChecked = false
        }
        (activity.findViewById<View>(R.id.halfDownSlide) as Switch).setOnCheckedChangeListener(slideListener)
    }

    /**
     * Uses the same checks and the same timing arithmetic as slurListener, but for the two
     * half-step slide switches. convertSwitch runs first, so every other technique switch is
     * already off.
     */
    private val slideListener = CompoundButton.OnCheckedChangeListener { switch, isChecked ->
        val curSw = switch as Switch
        convertSwitch(curSw)
        // A note that is already the end of either slide cannot start a new slide.
        if ((seleTech == Tech.H_UP_SLIDE_END || seleTech == Tech.H_DOWN_SLIDE_END) && isChecked) {
            curSw.isChecked = false
            rhinoToast(activity, RToast.WARNING, "Slide applies only once.")
        } else {
            val nextChaser = activity.samplePattern.higherKey(seleBarchaser) as? BarChaser
            if (nextChaser == null && isChecked) {
                curSw.isChecked = false
                rhinoToast(activity, RToast.WARNING, "Please enter the next note first.")
            } else {
                val seleTiming = (seleBarchaser.bar - 1) * activity.beatNum * RESOLUTION +
                        (seleBarchaser.beat - 1) * RESOLUTION + seleBarchaser.tick + selePlayInfor.duration
                val nextTiming = (nextChaser!!.bar - 1) * activity.beatNum * RESOLUTION +
                        (nextChaser.beat - 1) * RESOLUTION + nextChaser.tick
                if (nextTiming - seleTiming > 40 && isChecked) {
                    curSw.isChecked = false
                    rhinoToast(activity, RToast.WARNING, "Second note must be on the right next.")
                } else {
                    if (isChecked) {
                        // The comparison matches the switch against the view instance found by id,
                        // so it only works while that view is the one on screen.
                        if (switch == activity.findViewById<View>(R.id.halfUpSlide) as Switch) {
                            seleTech = Tech.H_UP_SLIDE_START
                            updateNote()
                            putNextPlayInfor(nextChaser, Tech.H_UP_SLIDE_END)
                        } else if (switch == activity.findViewById<View>(R.id.halfDownSlide) as Switch) {
                            seleTech = Tech.H_DOWN_SLIDE_START
                            updateNote()
                            putNextPlayInfor(nextChaser, Tech.H_DOWN_SLIDE_END)
                        }
                    } else {
                        // Turning off either slide switch clears the tech on both the selected
                        // note and the next one.
                        seleTech = Tech.TECH_NONE
                        updateNote()
                        putNextPlayInfor(nextChaser, Tech.TECH_NONE)
                    }
                }
            }
        }
    }

    /**
     * Each of the four step switches shows on only when seleTech equals its own tech. All four
     * share stepListener.
     */
    private fun halfBelow() {
        (activity.findViewById<View>(R.id.halfBelow) as Switch).setOnCheckedChangeListener(null)
        if (seleTech == Tech.H_BELOW) {
            (activity.findViewById<View>(R.id.halfBelow) as Switch).isChecked = true
        } else {
            (activity.findViewById<View>(R.id.halfBelow) as Switch).isChecked = false
        }
        (activity.findViewById<View>(R.id.halfBelow) as Switch).setOnCheckedChangeListener(stepListener)
    }

    private fun halfAbove() {
        (activity.findViewById<View>(R.id.halfAbove) as Switch).setOnCheckedChangeListener(null)
        if (seleTech == Tech.H_ABOVE) {
            (activity.findViewById<View>(R.id.halfAbove) as Switch).isChecked = true
        } else {
            (activity.findViewById<View>(R.id.halfAbove) as Switch).isChecked = false
        }
        (activity.findViewById<View>(R.id.halfAbove) as Switch).setOnCheckedChangeListener(stepListener)
    }

    private fun wholeBelow() {
        (activity.findViewById<View>(R.id.wholeBelow) as Switch).setOnCheckedChangeListener(null)
        if (seleTech == Tech.W_BELOW) {
            (activity.findViewById<View>(R.id.wholeBelow) as Switch).isChecked = true
        } else {
            (activity.findViewById<View>(R.id.wholeBelow) as Switch).isChecked = false
        }
        (activity.findViewById<View>(R.id.wholeBelow) as Switch).setOnCheckedChangeListener(stepListener)
    }

    private fun wholeAbove() {
        (activity.findViewById<View>(R.id.wholeAbove) as Switch).setOnCheckedChangeListener(null)
        if (seleTech == Tech.W_ABOVE) {
            (activity.findViewById<View>(R.id.wholeAbove) as Switch).isChecked = true
        } else {
            (activity.findViewById<View>(R.id.wholeAbove) as Switch).isChecked = false
        }
        (activity.findViewById<View>(R.id.wholeAbove) as Switch).setOnCheckedChangeListener(stepListener)
    }

    /**
     * Steps replace any other tech on the note. When the previous tech was a slide start, the
     * paired note's END mark is cleared before the new tech is written.
     */
    private val stepListener = CompoundButton.OnCheckedChangeListener { switch, isChecked ->
        val curSw = switch as Switch
        convertSwitch(curSw)
        if (isChecked && (seleTech == Tech.H_UP_SLIDE_START || seleTech == Tech.H_DOWN_SLIDE_START)) {
            val nextChaser = activity.samplePattern.higherKey(seleBarchaser) as BarChaser
            putNextPlayInfor(nextChaser, Tech.TECH_NONE)
        }
        // The tech is chosen by which switch fired. Turning any step switch off leaves TECH_NONE.
        if (isChecked) {
            if (switch == activity.findViewById<View>(R.id.halfBelow) as Switch) {
                seleTech = Tech.H_BELOW
            } else if (switch == activity.findViewById<View>(R.id.halfAbove) as Switch) {
                seleTech = Tech.H_ABOVE
            } else if (switch == activity.findViewById<View>(R.id.wholeBelow) as Switch) {
                seleTech = Tech.W_BELOW
            } else if (switch == activity.findViewById<View>(R.id.wholeAbove) as Switch) {
                seleTech = Tech.W_ABOVE
            }
        } else {
            seleTech = Tech.TECH_NONE
        }
        updateNote()
    }

    /**
     * Shows the stored pedal tech in the radio group with the listener detached, then binds a
     * listener that saves the chosen pedal tech.
     */
    fun pedal() {
        (activity.findViewById<View>(R.id.pedalGroup) as RadioGroup).setOnCheckedChangeListener(null)
        (activity.findViewById<View>(R.id.pedalGroup) as RadioGroup).clearCheck()
        val seleId = if (seleTech == Tech.PEDAL_SOFT)
            R.id.softpedal
        else if (seleTech == Tech.PEDAL_SOSTENUTO)
            R.id.sostenutoPedal
        else if (seleTech == Tech.PEDAL_SUSTAIN)
            R.id.SustainPedal
        else
            0

        // Any other tech leaves no pedal button checked.
        if (seleId > 0) {
            (activity.findViewById<View>(R.id.pedalGroup) as RadioGroup).check(seleId)
        }
        (activity.findViewById<View>(R.id.pedalGroup) as RadioGroup)
                .setOnCheckedChangeListener { group, checkedId ->
                    if (checkedId == R.id.softpedal) {
                        seleTech = Tech.PEDAL_SOFT
                    } else if (checkedId == R.id.sostenutoPedal) {
                        seleTech = Tech.PEDAL_SOSTENUTO
                    } else if (checkedId == R.id.SustainPedal) {
                        seleTech = Tech.PEDAL_SUSTAIN
                    }
                    updateNote()
                }
    }

    /**
     * For every technique switch except the one that fired, the method detaches its listener,
     * unchecks it and reattaches it. The cleared switches therefore run no listener, so neither
     * updateNote nor putNextPlayInfor is called for them.
     */
    private fun convertSwitch(curSw: Switch) {
        // Syncopation is cleared whenever any other technique switch fires.
        if (curSw != activity.findViewById<View>(R.id.syncopation) as Switch) {
            (activity.findViewById(R.id.syncopation) as Switch).setOnCheckedChangeListener(null)
            (activity.findViewById<View>(R.id.syncopation) as Switch).isChecked = false
            (activity.findViewById<View>(R.id.syncopation) as Switch)
                    .setOnCheckedChangeListener(syncolistener)
        }
        // nextNote and slur do not clear each other, and syncopation leaves nextNote: nextNote
        // changes the degree, not the tech.
        if (curSw != activity.findViewById<View>(R.id.nextNote) as Switch
                && curSw != activity.findViewById<View>(R.id.slur) as Switch
                && curSw != activity.findViewById<View>(R.id.syncopation) as Switch) {
            (activity.findViewById(R.id.nextNote) as Switch).setOnCheckedChangeListener(null)
            (activity.findViewById<View>(R.id.nextNote) as Switch).isChecked = false
            (activity.findViewById<View>(R.id.nextNote) as Switch)
                    .setOnCheckedChangeListener(nextNoteListenr)
        }
        if (curSw != activity.findViewById<View>(R.id.slur) as Switch
                && curSw != activity.findViewById<View>(R.id.nextNote) as Switch) {
            (activity.findViewById(R.id.slur) as Switch).setOnCheckedChangeListener(null)
            (activity.findViewById<View>(R.id.slur) as Switch).isChecked = false
            (activity.findViewById<View>(R.id.slur) as Switch)
                    .setOnCheckedChangeListener(slurListener)
        }
        // The four step switches and the two slide switches are always cleared, except for the
        // switch that fired.
        if (curSw != activity.findViewById<View>(R.id.halfBelow) as Switch) {
            (activity.findViewById(R.id.halfBelow) as Switch).setOnCheckedChangeListener(null)
            (activity.findViewById<View>(R.id.halfBelow) as Switch).isChecked = false
            (activity.findViewById<View>(R.id.halfBelow) as Switch)
                    .setOnCheckedChangeListener(stepListener)
        }
        if (curSw != activity.findViewById<View>(R.id.halfAbove) as Switch) {
            (activity.findViewById(R.id.halfAbove) as Switch).setOnCheckedChangeListener(null)
            (activity.findViewById<View>(R.id.halfAbove) as Switch).isChecked = false
            (activity.findViewById<View>(R.id.halfAbove) as Switch)
                    .setOnCheckedChangeListener(stepListener)
        }
        if (curSw != activity.findViewById<View>(R.id.wholeBelow) as Switch) {
            (activity.findViewById(R.id.wholeBelow) as Switch).setOnCheckedChangeListener(null)
            (activity.findViewById<View>(R.id.wholeBelow) as Switch).isChecked = false
            (activity.findViewById<View>(R.id.wholeBelow) as Switch)
                    .setOnCheckedChangeListener(stepListener)
        }
        if (curSw != activity.findViewById<View>(R.id.wholeAbove) as Switch) {
            (activity.findViewById(R.id.wholeAbove) as Switch).setOnCheckedChangeListener(null)
            (activity.findViewById<View>(R.id.wholeAbove) as Switch).isChecked = false
            (activity.findViewById<View>(R.id.wholeAbove) as Switch)
                    .setOnCheckedChangeListener(stepListener)
        }
        if (curSw != activity.findViewById<View>(R.id.halfUpSlide) as Switch) {
            (activity.findViewById(R.id.halfUpSlide) as Switch).setOnCheckedChangeListener(null)
            (activity.findViewById<View>(R.id.halfUpSlide) as Switch).isChecked = false
            (activity.findViewById<View>(R.id.halfUpSlide) as Switch)
                    .setOnCheckedChangeListener(slideListener)
        }
        if (curSw != activity.findViewById<View>(R.id.halfDownSlide) as Switch) {
            (activity.findViewById(R.id.halfDownSlide) as Switch).setOnCheckedChangeListener(null)
            (activity.findViewById<View>(R.id.halfDownSlide) as Switch).isChecked = false
            (activity.findViewById<View>(R.id.halfDownSlide) as Switch)
                    .setOnCheckedChangeListener(slideListener)
        }
    }

    /**
     * Deletes only the selected degree at seleBarchaser, after clearing the tech on the partner of
     * a slur or slide.
     */
    private fun deleteNote() {
        (activity.findViewById(R.id.editorDel) as Button).setOnClickListener {
            // closeEditor assigns dummyNote to seleNote, so after a close the delete button does
            // nothing until openEditor runs again.
            if (activity.seleNote.equals(activity.dummyNote)) {
                return@setOnClickListener
            }
            var nextChaser: BarChaser? = null
            // A start looks forward to the next chaser and an end looks back to the previous one.
            // In both cases putNextPlayInfor resets the lowest degree stored there.
            if (seleTech == Tech.SLUR_START || seleTech == Tech.H_UP_SLIDE_START || seleTech == Tech.H_DOWN_SLIDE_START) {
                nextChaser = activity.samplePattern.higherKey(seleBarchaser)
            } else if (seleTech == Tech.SLUR_END || seleTech == Tech.H_UP_SLIDE_END || seleTech == Tech.H_DOWN_SLIDE_END) {
                nextChaser = activity.samplePattern.lowerKey(seleBarchaser)
            }
            if (nextChaser != null) {
                putNextPlayInfor(nextChaser, Tech.TECH_NONE)
            }
            seleFullInfor.remove(seleDegree)
            // When the last degree is removed the chaser is dropped from samplePattern, so a later
            // openEditor on it returns early. The close button is then clicked from code to reset
            // the fields and hide the panel.
            if (seleFullInfor.size() == 0) {
                activity.samplePattern.remove(seleBarchaser)
            } else {
                activity.samplePattern.put(seleBarchaser, seleFullInfor)
            }
            (activity.findViewById(R.id.editorClose) as Button).performClick()
        }
    }

    /**
     * Runs only while the panel is visible. It points seleNote back to dummyNote and resets the
     * working fields, which is what the delete button's dummy check relies on.
     */
    private fun closeEditor() {
        (activity.findViewById(R.id.editorClose) as Button).setOnClickListener {
            if (activity.findViewById<View>(R.id.editorLayout)
                    .visibility == View.VISIBLE) {
                activity.seleNote = activity.dummyNote
                seleBarchaser = activity.dummyNote[0] as BarChaser
                selePlayInfor = activity.dummyNote[2] as PlayInfor
                seleFullInfor = SparseArray(1)
                // Fixed defaults for the next edit. seleOctave is not included in this reset.
                seleDegree = 36
                seleVelocity = 90
                seleDuration = Duration._16
                seleStart = 0
                seleEnd = 0
                seleTech = Tech.TECH_NONE
                // The flags on noteInput are cleared together with EDITOR_FLAG before the panel is
                // hidden.
                activity.noteInput.DRAW_FLAG = false
                EDITOR_FLAG = false
                activity.noteInput.CONTAIN_FLAG = false
                activity.findViewById<View>(R.id.editorLayout).visibility = View.GONE
            }
        }
    }
}

/*
 * Builds and drives a step-sequencer grid for drums inside the hosting DrumSequence activity, and
 * keeps the activity's samplePattern in step with taps on that grid. It inflates a layout into the
 * activity and fills three tables: drum name labels, rows of step buttons per shown drum plus a
 * "Beats" indicator row, and a hidden strip of per-step velocity bars and time labels. Every cell
 * is tagged with a TableChaser holding bar, beat, tick and key, and all later lookups find cells
 * by converting a chaser and calling findViewWithTag. Tapping a drum name enters an editor mode
 * for that one drum, where the velocity strip and a shared timing slider edit its hits. activeView
 * and indicatorRoll post delayed UI changes that flash played steps and move the beat indicator.
 */
package com.alnetec.loopmaker.activity.sequence.drum

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Space
import android.widget.TextView

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBarWrapper
import com.alnetec.loopmaker.R
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.chaser.TableChaser
import com.alnetec.sequencer.infor.DrumInfor
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.rhythm.Tick

import java.util.TreeMap

@SuppressLint("ViewConstructor")
class DrumInput(context: Context) : View(context) {
    /**
     * Re-posts itself every Timing.VIEW_UPDATE while the view is attached, so invalidate() keeps
     * being called.
     */
    private val updateViewRunnable = UpdateViewRunnable()
    /**
     * The constructor's context must be a DrumSequence; any other context fails this cast when the
     * view is created.
     */
    private val activity: DrumSequence = context as DrumSequence

    /**
     * The drum being edited in editor mode. nameListener sets these three fields, and
     * exitEditorMode resets them to 0, "" and null.
     */
    var seleKey: Int = 0
    internal var seleColor: String ?= null
    internal lateinit var seleName: String

    /**
     * The indicator button highlighted last by indicatorRoll, so the next roll can deselect it.
     */
    internal var preSlot: Button? = null
    /**
     * preTimeView is the time label styled as selected before the current click, and seleTimeView
     * is the label the timing slider now writes to. Both are null when no label is selected.
     */
    internal var preTimeView: TextView? = null
    internal var seleTimeView: TextView? = null

    /**
     * True while one drum is open in the velocity and timing editor. Both click listeners branch
     * on it.
     */
    internal var DR_EDITOR_FLAG = false
    internal var basicTimeColor = Color.parseColor("#2196F3")
    internal var str_on: String = "On"
    internal var str_off: String = "Off"

    /**
     * The only size onMeasure reports. Both stay 0 unless set from outside this class.
     */
    internal var tableWidth: Float = 0f
    internal var tableHeight: Float = 0f

    /**
     * A walking grid position shared by the three table builders. Each builder resets it to bar 1,
     * beat 1, tick 0 before its loop, so they must not run interleaved.
     */
    internal var t_Bar: Int = 0
    internal var t_Beat: Int = 0
    internal var t_Tick: Int = 0
    /**
     * Used as the key in every velocity bar's tag. It is never assigned in this class, so it stays
     * 0 here.
     */
    internal var t_key: Int = 0

    /**
     * Fixed keys placed in TableChaser tags of the indicator buttons and the time labels, keeping
     * their tags apart from drum-row tags at the same position.
     */
    val indicatorKey: Int = 1
    val editorKey: Int = 2

    lateinit var veloTable: LinearLayout
    internal lateinit var nameTable: LinearLayout
    lateinit var inputTable: LinearLayout
    internal lateinit var timeEditor: LinearLayout
    internal lateinit var drumInfor: DrumInfor
    internal lateinit var timingBar: SeekBar

    private var updateView = false

    /**
     * Toggles editor mode from a tap on a drum label. A tap while editing only exits. Otherwise it
     * records the tapped drum, hides the other drum rows, shows the velocity strip, and loads each
     * step's stored velocity and start into the matching bar and label.
     */
    internal var nameListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View) {
            if (DR_EDITOR_FLAG) {
                exitEditorMode()
            } else {
                DR_EDITOR_FLAG = true
                seleName = view.tag.toString()
                seleKey = drumInfor.nametoKey(seleName)
                seleColor = drumInfor.nameToColor(seleName)

                timeEditor.visibility = View.VISIBLE

                // 50 is the slider's centre, read as offset 0 by timeListener. This is not a user
                // change, and seleTimeView is null when entering, so no label text is written.
                timingBar.progress = 50
            /*
                ***** Hide All Drum Name
             */
                val childCount = nameTable.childCount
                // Stops one short because the last child of nameTable is the On/Off indicator
                // label and the last child of inputTable is the "Beats" row; both stay visible.
                // Both tables are built by walking drumKeyList() with the same show filter, which
                // is what lets index i address the same drum in each.
                for (i in 0 until childCount - 1) {
                    nameTable.getChildAt(i).visibility = View.GONE
                    inputTable.getChildAt(i).visibility = View.GONE
                }

            /*
                ***** Show Selected Drum Name
             */
                val nameView = nameTable.findViewWithTag<View>(seleName) as TextView
                nameView.visibility = View.VISIBLE

                // Drum rows are tagged with the drum name in buildInputTable, so the label's tag
                // finds its row.
                val slotRow = inputTable.findViewWithTag<View>(seleName) as LinearLayout
                slotRow.visibility = View.VISIBLE

                veloTable.visibility = View.VISIBLE

                //Generate placeholder
                val rowSize = slotRow.childCount
                // Rows interleave Space separators with buttons, so only Button children are
                // treated as steps.
                for (h in 0 until rowSize) {
                    val view = slotRow.getChildAt(h)
                    if (view is Button) {
                        // Velocity counter
                        var velocity = 0
                        var frontGap = 0
                        val basicChaser = view.tag as TableChaser
                        // Velocity and frontGap stay 0 for empty steps. This sets the bar to 0 and
                        // hides the time label for them.
                        if (checkContain(basicChaser)) {
                            val barChaser = TableChaser.tableToBar(basicChaser)
                            val slotOfPlayInfor = activity.samplePattern[barChaser]
                            if (slotOfPlayInfor != null) {
                                velocity = slotOfPlayInfor[seleKey].velocity
                                frontGap = slotOfPlayInfor[seleKey].start
                            }
                        }

                        // Put velocity to placeholder
                        val veloChaser = TableChaser.tableToVelo(basicChaser)
                        // The velocity strip has one bar per step, found by converting the step
                        // button's chaser into the velocity-bar form.
                        val velocityBar = veloTable.findViewWithTag<View>(veloChaser) as SeekBar
                        velocityBar.progress = velocity

                        if (velocity > 0) {
                            view.text = velocity.toString()
                        }

                        //Timing
                        val timeChaser = TableChaser.tableToTime(basicChaser)
                        val timeView = veloTable.findViewWithTag<View>(timeChaser) as TextView
                        // A label is shown, with its start offset, only where the drum has a hit.
                        if (velocity == 0) {
                            hideTiming(timeView)
                        } else {
                            showTiming(timeView, frontGap)
                        }
                    }
                }
            }
        }
    }

    /**
     * Toggles one drum hit at the tapped step. It removes the hit if present, otherwise adds one
     * with the activity's default velocity, duration and start. It then restyles the button and,
     * in editor mode, the step's velocity bar and time label.
     */
    internal var slotListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View) {
            // Drum Slot
            val basicChaser = view.tag as TableChaser
            val barChaser = TableChaser.tableToBar(basicChaser)

            // Inflate sample
            var sample = activity.samplePattern[barChaser]
            // A fresh SparseArray enters the pattern only through a later put, so an empty one is
            // never stored.
            if (sample == null) {
                sample = SparseArray()
            }

            // Current Touched Key
            val drumKey = basicChaser.key

            //Check Contain Per slot
            if (checkContain(basicChaser)) {
                sample.remove(drumKey)
                // Drops the bar entry once its last hit is removed, so samplePattern never keeps a
                // position with no hits.
                if (sample.size() == 0) {
                    activity.samplePattern.remove(barChaser)
                } else {
                    activity.samplePattern.put(barChaser, sample)
                }

                // Velocity Editor
                if (DR_EDITOR_FLAG) {
                    (view as Button).text = ""

                    val veloChaser = TableChaser.tableToVelo(basicChaser)
                    val velocityBar = veloTable.findViewWithTag<View>(veloChaser) as SeekBar?
                    if (velocityBar != null) {
                        velocityBar.progress = 0
                    }

                    val timeChaser = TableChaser.tableToTime(basicChaser)
                    val timeView = veloTable.findViewWithTag<View>(timeChaser) as TextView
                    hideTiming(timeView)
                }

                // Color Degrade
                view.getBackground().mutate().clearColorFilter()
                view.setAlpha(1.0f)
            } else {
                // New hits take their velocity, duration and start from the activity's current
                // defaults.
                sample.put(drumKey, PlayInfor(activity.basicVelo, activity.basicDuraDrum, activity.basicStart, 0, 0, 0))
                activity.samplePattern.put(barChaser, sample)

                // Drum Set Color
                val drumColor = drumInfor.keyToColor(drumKey)

                // Color Degrade
                view.getBackground().mutate().setColorFilter(Color.parseColor(drumColor), PorterDuff.Mode.DARKEN)
                // The opacity scales with velocity: a default velocity of 64 gives an alpha of
                // about 0.50, and 127 gives full opacity.
                val alpha = calcuAlpha(activity.basicVelo)
                view.setAlpha(alpha)

                // Velocity Editor
                if (DR_EDITOR_FLAG) {
                    (view as Button).text = activity.basicVelo.toString()

                    val veloChaser = TableChaser.tableToVelo(basicChaser)
                    val velocityBar = veloTable.findViewWithTag<View>(veloChaser) as SeekBar?
                    if (velocityBar != null) {
                        velocityBar.progress = activity.basicVelo
                    }

                    val timeChaser = TableChaser.tableToTime(basicChaser)
                    val timeView = veloTable.findViewWithTag<View>(timeChaser) as TextView
                    showTiming(timeView, activity.basicStart)
                }
            }
        }
    }

    /**
     * Edits the selected drum's velocity at one step from the strip's vertical bars. Dragging only
     * restyles the step button. Releasing writes to samplePattern, removing the hit at 0 or
     * storing it at the new value.
     */
    internal var veloListener: SeekBar.OnSeekBarChangeListener = object  : SeekBar.OnSeekBarChangeListener {
        // Set from the touched bar's tag by each user-driven change and again when the touch
        // ends, since a touch that leaves the value as it is sends no onProgressChanged.
        private lateinit var editChaser: TableChaser
        private lateinit var tableChaser: TableChaser
        private lateinit var seleBtn: Button

        // Each bar's tag carries key t_key. editToTable swaps in seleKey to reach the selected
        // drum's step button, so this only resolves while a drum is selected.
        private fun chase(bar: SeekBar) {
            editChaser = bar.tag as TableChaser
            tableChaser = TableChaser.editToTable(editChaser, seleKey)
            seleBtn = inputTable.findViewWithTag<View>(tableChaser) as Button
        }

        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            // Programmatic progress sets from nameListener, slotListener and activeView arrive
            // with fromUser false and leave the button alone.
            if (fromUser) {
                chase(bar)

                seleBtn.background.mutate().setColorFilter(Color.parseColor(seleColor), PorterDuff.Mode.DARKEN)
                seleBtn.alpha = calcuAlpha(progress)

                if (progress == 0) {
                    seleBtn.text = ""
                } else {
                    seleBtn.text = progress.toString()
                }
            }
        }

        override fun onStartTrackingTouch(bar: SeekBar) {}

        // Commits the released value. The touched bar is looked up again here, as the existing
        // note on editChaser explains.
        override fun onStopTrackingTouch(bar: SeekBar) {
            chase(bar)
            val velocity = bar.progress
            val b_chaser = TableChaser.tableToBar(editChaser)

            // Inflate existing slot
            var sample = activity.samplePattern[b_chaser]
            if (sample == null) {
                sample = SparseArray()
            }

            // Releasing at 0 removes the hit, clears the button's tint and hides the step's time
            // label, the same as tapping an existing hit off.
            if (velocity == 0) {
                sample.remove(seleKey)

                if (sample.size() == 0) {
                    activity.samplePattern.remove(b_chaser)
                } else {
                    activity.samplePattern.put(b_chaser, sample)
                }

                // Color Degrade
                this.seleBtn.background.mutate().clearColorFilter()
                this.seleBtn.alpha = 1.0f

                // Time Hide
                val timeChaser = TableChaser.tableToTime(tableChaser)
                val timeView = veloTable.findViewWithTag<View>(timeChaser) as TextView
                hideTiming(timeView)

            } else {
                // The stored hit uses the activity's default duration and default start. The label
                // shown below displays that same basicStart.
                sample.put(seleKey, PlayInfor(velocity, activity.basicDuraDrum, activity.basicStart, 0, 0, 0))
                activity.samplePattern.put(b_chaser, sample)

                // Time Show
                val timeChaser = TableChaser.tableToTime(tableChaser)
                val timeView = veloTable.findViewWithTag<View>(timeChaser) as TextView
                showTiming(timeView, activity.basicStart)
            }
        }
    }

    /**
     * Maps the shared timing slider to a start offset of progress minus 50 for the currently
     * selected time label. The label text follows every change, and samplePattern is written only
     * on release.
     */
    internal var timeListener: SeekBar.OnSeekBarChangeListener = object: SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            // For example, progress 63 gives +13, progress 50 gives 0 and progress 40 gives -10.
            val time = progress - 50

            if (seleTimeView != null) {
                seleTimeView!!.text = time.toString()
            }
        }

        override fun onStartTrackingTouch(bar: SeekBar) {}

        // Nothing is stored while no time label is selected.
        override fun onStopTrackingTouch(bar: SeekBar) {
            val time = bar.progress - 50

            if (seleTimeView != null) {
                //Drum Slot
                val basicChaser = seleTimeView!!.tag as TableChaser
                val barChaser = TableChaser.tableToBar(basicChaser)

                // Inflate plyer
                var sample = activity.samplePattern[barChaser]
                if (sample == null) {
                    sample = SparseArray()
                }

                // Keeps the hit's current velocity and replaces its start with the slider offset,
                // resetting duration to the default.
                val velocity = sample[seleKey].velocity
                sample.put(seleKey, PlayInfor(velocity, activity.basicDuraDrum, time, 0, 0, 0))
                activity.samplePattern.put(barChaser, sample)
            }
        }
    }

    /**
     * Attaches the drum layout to the activity, caches the three tables and builds them. If a
     * pattern already exists, the drum preferences are rewritten first, so the writes happen
     * before setupDrumTable walks the drum list.
     */
    init {
        // Markup Table
        val mainLayout = activity.layoutInflater.inflate(R.layout.layout_main_drum, activity.findViewById<LinearLayout>(R.id.mainLayout),false) as LinearLayout
        activity.findViewById<LinearLayout>(R.id.mainLayout).addView(mainLayout)

        nameTable = activity.findViewById(R.id.nameTable)
        inputTable = activity.findViewById(R.id.inputTable)
        veloTable = activity.findViewById(R.id.veloTable)

        // Instance
        drumInfor = DrumInfor(context)

        // Initial Setup
        if (activity.samplePattern.size > 0) {
            changeDrumSet(activity.samplePattern)
        }
        setupDrumTable()
    }

    /**
     * exitEditorMode must run before the rebuild, because it looks up the edited drum's row in
     * inputTable, and that row is gone once removeAllViews runs.
     */
    fun setupDrumTable() {
        exitEditorMode()
        buildNameTable()
        buildInputTable()
    }

    // Drums Name Table
    internal fun buildNameTable() {
        // Clears any earlier labels, so each rebuild starts from an empty table.
        nameTable.removeAllViews()

        // Generate Drum Label
        for (drum in drumInfor.drumKeyList()) {
            if (drum.show) {
                val nameView = activity.layoutInflater.inflate(R.layout.slot_name_drum,nameTable,false) as TextView
                nameTable.addView(nameView)
                nameView.text = drum.name
                nameView.tag = drum.name
                nameView.setTextColor(Color.parseColor(drum.color))
                nameView.setOnClickListener(nameListener)
            }
        }

        // Indicator
        val indiView = activity.layoutInflater.inflate(R.layout.slot_name_drum,nameTable,false) as TextView
        nameTable.addView(indiView)
        if (activity.INDICATOR_FLAG) {
            indiView.text = str_on
            indiView.setTextColor(Color.parseColor("#4CAF50"))
        } else {
            indiView.text = str_off
            indiView.setTextColor(Color.BLACK)
        }
        // Flips activity.INDICATOR_FLAG. activeView checks that flag before flashing steps.
        indiView.setOnClickListener(object : OnClickListener { override fun onClick(view: View) {
            val indiView = view as TextView
            if (activity.INDICATOR_FLAG) {
                activity.INDICATOR_FLAG = false
                indiView.text = str_off
                indiView.setTextColor(Color.BLACK)
            } else {
                activity.INDICATOR_FLAG = true
                indiView.text = str_on
                indiView.setTextColor(Color.parseColor("#4CAF50"))
            }
        }})
    }

    // Drums Input Table
    fun buildInputTable() {
        inputTable.removeAllViews()

        // Drums Slots
        for (drum in drumInfor.drumKeyList().filter{it.show}) {
            val slotRow = LinearLayout(activity)
            slotRow.orientation = LinearLayout.HORIZONTAL
            slotRow.tag = drum.name
            inputTable.addView(slotRow)

            // Resets the cursor for each drum row, so every row gets the same positions.
            t_Bar = 1; t_Beat = 1; t_Tick = 0

            // One button per step. For example, 2 bars of 4 beats with subDivision 4 give 32
            // buttons.
            for (d_Tick in 0 until activity.sampleBar * activity.beatNum * activity.subDivision) {
                val drumBtn = activity.layoutInflater.inflate(R.layout.slot_drum,slotRow,false) as Button
                slotRow.addView(drumBtn)

                // A Space follows every subDivision buttons, so steps are grouped by beat.
                if ((d_Tick + 1) % activity.subDivision == 0) {
                    slotRow.addView(activity.layoutInflater.inflate(R.layout.slot_space,slotRow,false) as Space)
                }

                // This chaser is the lookup key other methods rebuild to find this button.
                // findViewWithTag matches with equals, so the tag must equal a TableChaser built
                // from the same values.
                val chaser = TableChaser(t_Bar, t_Beat, t_Tick, drum.key)
                drumBtn.tag = chaser
                drumBtn.setBackgroundResource(R.drawable.slot)
                drumBtn.setTextColor(Color.WHITE)

                // Select velocity
                if (checkContain(chaser)) {
                    val barChaser = TableChaser.tableToBar(chaser)
                    val slotOfPlayInfor = activity.samplePattern[barChaser]
                    // Safe calls cover a bar entry that does not hold this key; the button is then
                    // left untinted.
                    val velocity = slotOfPlayInfor?.get(drum.key)?.velocity

                    if (velocity != null) {
                        drumBtn.background.mutate().setColorFilter(Color.parseColor(drum.color), PorterDuff.Mode.DARKEN)
                        drumBtn.alpha = calcuAlpha(velocity)
                    }
                }
                drumBtn.setOnClickListener(slotListener)

                // Next Input Slot
                Timing.MIN_CYCLE_TICK = Timing.RESOLUTION / activity.subDivision
                t_Tick += Timing.MIN_CYCLE_TICK
                if (t_Tick >= Timing.RESOLUTION) {
                    t_Tick = 0; t_Beat++
                    if (t_Beat > activity.beatNum) {
                        t_Beat = 1; t_Bar++
                    }
                }
            }
        }

        // Indicator
        val slotRow = LinearLayout(activity)
        slotRow.orientation = LinearLayout.HORIZONTAL
        slotRow.tag = "Beats"
        inputTable.addView(slotRow)

        t_Bar = 1; t_Beat = 1; t_Tick = 0
        for (d_Tick in 0 until activity.sampleBar * activity.beatNum * activity.subDivision) {
            val indicator = activity.layoutInflater.inflate(R.layout.slot_drum,slotRow,false) as Button
            slotRow.addView(indicator)

            if ((d_Tick+1) % activity.subDivision == 0) {
                slotRow.addView(activity.layoutInflater.inflate(R.layout.slot_space,slotRow,false) as Space)
            }

            indicator.tag = TableChaser(t_Bar, t_Beat, t_Tick, indicatorKey)
            // A bar's first step shows the bar number on the bar background. Other beat starts
            // show the beat number, the step at Tick._240 shows "+", and the rest stay blank.
            if (t_Beat == 1 && t_Tick == 0) {
                indicator.setBackgroundResource(R.drawable.indi_bar)
                indicator.text = t_Bar.toString()
            } else {
                indicator.setBackgroundResource(R.drawable.indicator)
                when(t_Tick) {
                    0 -> indicator.text = t_Beat.toString()
                    Tick._240 -> indicator.text = "+"
                }
            }

            // Next Input Slot
            Timing.MIN_CYCLE_TICK = Timing.RESOLUTION / activity.subDivision
            t_Tick += Timing.MIN_CYCLE_TICK
            if (t_Tick >= Timing.RESOLUTION) {
                t_Tick = 0; t_Beat++
                if (t_Beat > activity.beatNum) {
                    t_Beat = 1; t_Bar++
                }
            }
        }

        // Run from here, so every input-table rebuild also rebuilds the velocity strip and
        // re-finds the timing slider.
        buildVeloEditor()
    }

    /**
     * Builds the hidden per-step editor strip from layout_editor_drum_velo. Each cell holds a time
     * label (child 0) and a wrapped vertical velocity bar (child 1), with the same Space grouping
     * as the input rows. It then sets up the timing slider and hides both areas until a drum is
     * selected.
     */
    internal fun buildVeloEditor() {
        //Table
        veloTable.removeAllViews()

        t_Bar = 1; t_Beat = 1; t_Tick = 0
        for (d_Tick in 0 until activity.sampleBar * activity.beatNum * activity.subDivision) {
            val shareLayout = activity.layoutInflater.inflate(R.layout.layout_editor_drum_velo,veloTable,false) as LinearLayout
            veloTable.addView(shareLayout)

            if ((d_Tick+1) % activity.subDivision == 0) {
                val barEnd = activity.layoutInflater.inflate(R.layout.slot_space,veloTable,false) as Space
                veloTable.addView(barEnd)
            }

            // View 1 : Time Chaser
            val chaserView = shareLayout.getChildAt(0)
            if (chaserView is TextView) {
                chaserView.tag = TableChaser(t_Bar, t_Beat, t_Tick, editorKey)
                // Selecting a time label restores the earlier label's unselected style, marks this
                // one, and moves the timing slider to its value.
                chaserView.setOnClickListener(object : OnClickListener { override fun onClick(view: View) {
                    // Text Color
                    if (preTimeView != null) {
                        preTimeView!!.setBackgroundResource(R.drawable.time)
                        preTimeView!!.setTextColor(Color.WHITE)
                        preTimeView!!.background.mutate().setColorFilter(basicTimeColor, PorterDuff.Mode.DARKEN)
                    }

                    seleTimeView = view as TextView
                    seleTimeView!!.setBackgroundResource(R.drawable.time_sele)
                    seleTimeView!!.setTextColor(Color.BLACK)
                    seleTimeView!!.background.mutate().clearColorFilter()

                    // Timing Bar
                    val time = seleTimeView!!.text.toString().toInt()
                    timingBar.progress = time + 50

                    preTimeView = seleTimeView
                }})
            }

            // View 2 : Velocity Bar
            val barWrapper = shareLayout.getChildAt(1)
            if (barWrapper is VerticalSeekBarWrapper) {
                val barView = barWrapper.getChildAt(0)
                val velocityBar = barView as SeekBar
                velocityBar.tag = TableChaser(t_Bar, t_Beat, t_Tick, t_key)
                velocityBar.progress = 0
                // 127 is the top of the velocity range, matching the divisor in calcuAlpha.
                velocityBar.max = 127
                velocityBar.setPadding(20, 0, 20,0)
                velocityBar.setOnSeekBarChangeListener(veloListener)
            }

            // Next Velo slot
            Timing.MIN_CYCLE_TICK = Timing.RESOLUTION / activity.subDivision
            t_Tick += Timing.MIN_CYCLE_TICK
            if (t_Tick >= Timing.RESOLUTION) {
                t_Tick = 0; t_Beat++
                if (t_Beat > activity.beatNum) {
                    t_Beat = 1; t_Bar++
                }
            }
        }

        // Time Slider
        timeEditor = activity.findViewById<LinearLayout>(R.id.time)
        timingBar = activity.findViewById(R.id.timing)
        // Set before the listener is attached, so no timeListener callback fires here.
        timingBar.progress = 50
        timingBar.setBackgroundColor(Color.parseColor("#4DFFC107"))
        timingBar.setPadding(20, 0, 20,0)
        timingBar.setOnSeekBarChangeListener(timeListener)

        // Final Setup
        timeEditor.visibility = View.GONE
        veloTable.visibility = View.GONE
    }

    /**
     * Flashes the step button for a hit, if the indicator is on. In editor mode it also mirrors
     * the hit's velocity and start into the selected drum's strip. Each Handler() binds to the
     * calling thread's Looper, so this must be called on a thread that has one.
     */
    fun activeView(bar: Int, beat: Int, tick: Int, velocity: Int, key: Int, frontGap: Int) {
        val chaser = TableChaser(bar, beat, tick, key)
        val slot = inputTable.findViewWithTag<View>(chaser) as Button?

        if (activity.INDICATOR_FLAG) {
            // Fires after Timing.delay_Millis(), dimming the button to 0.1.
            Handler().postDelayed({
                if (slot != null) {
                    slot.alpha = 0.1f
                }

                // Only the drum open in the editor has its bar and label updated. The label text
                // changes only for a non-zero velocity.
                if (DR_EDITOR_FLAG) {
                    if (key == seleKey) {
                        val basicChaser = TableChaser.tableToVelo(chaser)
                        val velBar = veloTable.findViewWithTag<View>(basicChaser) as SeekBar?
                        if (velBar != null) {
                            velBar.progress = velocity
                        }

                        val timeChaser = TableChaser.tableToTime(chaser)
                        val timeView = veloTable.findViewWithTag<View>(timeChaser) as TextView?

                        if (velocity > 0) {
                            timeView!!.text = frontGap.toString()
                        }
                    }
                }
            }, Timing.delay_Millis())

            // One tick later the button's opacity goes back to the velocity-based alpha, ending
            // the flash.
            Handler().postDelayed({
                if (slot != null) {
                    slot.alpha = calcuAlpha(velocity)
                }
            }, Timing.delay_Millis() + Timing.timePerTick_Millis())
        }
    }

    // Change Drum Instrument back to Drum Editor,
    // remember the slot that had been played before
    fun changeDrumSet(pattern: TreeMap<BarChaser, SparseArray<PlayInfor>>) {
        // Put a reference of Drum Instrument touched on the List <Drum Editor>
        val keySet = hashSetOf<Int>()

        // Collects every drum key used anywhere in the pattern. The lambda's pattern parameter is
        // each bar's SparseArray and shadows the function argument.
        pattern.forEach{(_,pattern) ->
            for (p in 0 until pattern.size()) {
                keySet.add(pattern.keyAt(p))
            }
        }
        // Every Boolean entry in drumSetting is first written as false, so after the next step
        // only drums used in the pattern are true.
        activity.prefsHandler.drumSetting
                .all.forEach{(name,value) ->
                    if (value is Boolean) {
                        activity.prefsHandler.drumEditor
                                .putBoolean(name, false)
                    }
        }
        // The false values are applied before the true ones are queued, so a used drum ends up
        // true.
        activity.prefsHandler.drumEditor.apply()

        // Each key is written under its drum name from keyToName.
        keySet.forEach{
            val name = drumInfor.keyToName(it)
            activity.prefsHandler.drumEditor.putBoolean(name, true)
        }
        activity.prefsHandler.drumEditor.apply()
    }

    /**
     * Like changeDrumSet but without the clearing pass. It only sets drums used in the pattern to
     * true and leaves every other preference as it was.
     */
    fun changeDrumFromSetting(pattern: TreeMap<BarChaser, SparseArray<PlayInfor>>) {
        // Put a reference of Drum Instrument touched on the List <Drum Editor>
        val keySet = hashSetOf<Int>()

        pattern.forEach{(_,pattern) ->
            for (p in 0 until pattern.size()) {
                keySet.add(pattern.keyAt(p))
            }
        }

        keySet.forEach{
            val name = drumInfor.keyToName(it)
            activity.prefsHandler.drumEditor.putBoolean(name, true)
        }
        activity.prefsHandler.drumEditor.apply()
    }

    /**
     * Loops invalidate() while updateView is true. Since onDraw draws nothing, each pass redraws
     * an empty view.
     */
    private inner class UpdateViewRunnable : Runnable {
        override fun run() {
            invalidate()
            if (updateView)
                postDelayed(this, Timing.VIEW_UPDATE)
        }
    }

    /**
     * Writes the offset and, unless this is the selected label, gives it the unselected style and
     * makes it clickable again after hideTiming.
     */
    internal fun showTiming(timeView: TextView, time: Int) {
        timeView.text = time.toString()

        // The selected label keeps its highlight style. Only its text is updated.
        if (timeView != seleTimeView) {
            timeView.setBackgroundResource(R.drawable.time)
            timeView.setTextColor(Color.WHITE)
            timeView.background.mutate().setColorFilter(basicTimeColor, PorterDuff.Mode.DARKEN)

            timeView.isClickable = true
        }
    }

    /**
     * Blanks a label and makes it unclickable. The selection is cleared in every case. preTimeView
     * is dropped only when the hidden label was the selected one, so a later click will not
     * restyle a blank label.
     */
    internal fun hideTiming(timeView: TextView) {
        if (timeView == seleTimeView) preTimeView = null
        seleTimeView = null

        timeView.text = ""
        timeView.setBackgroundResource(0)
        timeView.isClickable = false
    }

    /**
     * Reverses nameListener: it shows all drum rows again, clears the velocity numbers on the
     * edited row, hides both editor areas and resets the selection. It does nothing when editor
     * mode is off.
     */
    fun exitEditorMode() {
        if (DR_EDITOR_FLAG) {
            DR_EDITOR_FLAG = false

            // Skips the last children for the same reason as in nameListener.
            val nameCount = nameTable.childCount - 1
            // Show Drum Name
            for (i in 0 until nameCount) {
                nameTable.getChildAt(i).visibility = View.VISIBLE
                inputTable.getChildAt(i).visibility = View.VISIBLE
            }

            // Clear placeholder
            val slotRow = inputTable.findViewWithTag<View>(seleName) as LinearLayout
            val rowCount = slotRow.childCount

            for (h in 0 until rowCount) {
                val childView = slotRow.getChildAt(h)
                if (childView is Button) {
                    childView.text = ""
                }
            }

            //Hide ready area
            veloTable.visibility = View.GONE
            timeEditor.visibility = View.GONE

            seleTimeView = null
            preTimeView = null

            // seleKey returns to 0, the same value t_key gives velocity-bar tags.
            seleName = ""
            seleKey = 0
            seleColor = null
        }
    }

    /**
     * After the playback delay it moves the highlight in the "Beats" row to the given position. If
     * no indicator matches, the previous one is still deselected but stays in preSlot.
     */
    fun indicatorRoll(bar: Int, beat: Int, tick: Int) {
        Handler().postDelayed({
            val layoutRow = inputTable.findViewWithTag<View>("Beats") as LinearLayout

            if (preSlot != null) {
                preSlot!!.isSelected = false
            }

            val indi = layoutRow.findViewWithTag<View>(TableChaser(bar, beat, tick, indicatorKey)) as Button?
            if (indi != null) {
                indi.isSelected = true
                preSlot = indi
            }
        }, Timing.delay_Millis())
    }

    /**
     * True only if samplePattern has an entry at this step's bar position holding this chaser's
     * key.
     */
    fun checkContain(tableChaser: TableChaser): Boolean {
        val drumKey = tableChaser.key
        val barChaser = TableChaser.tableToBar(tableChaser)
        val sample = activity.samplePattern[barChaser]

        if (sample != null) {
            if (activity.samplePattern.containsKey(barChaser) && sample[drumKey] != null) {
                return true
            }
        }

        return false
    }

    /**
     * Maps velocity 0..127 to alpha 0..1. For example, 100 gives about 0.79.
     */
    internal fun calcuAlpha(velocity: Int): Float {
        return (velocity.toDouble() / 127f).toFloat()
    }

    /**
     * Reports tableWidth by tableHeight, which is 0 by 0 unless those fields are set. The grid
     * itself is the views added to the activity layout.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(tableWidth.toInt(), tableHeight.toInt())
    }

    /**
     * Starts the invalidate loop each time the view is attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateView = true
        postDelayed(updateViewRunnable, Timing.VIEW_UPDATE)
    }

    /**
     * Stops the loop: the next run sees false and does not re-post.
     */
    override fun onDetachedFromWindow() {
        updateView = false
        super.onDetachedFromWindow()
    }

    /**
     * Intentionally draws nothing; all visible output comes from the child tables.
     */
    override fun onDraw(canvas: Canvas) {}

    /**
     * Returns false, so this view never consumes touches. The buttons and bars handle their own.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }
}

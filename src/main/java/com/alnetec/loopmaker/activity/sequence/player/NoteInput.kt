/*
 * A custom view that draws a note grid for one sample pattern and lets the user enter notes with
 * two taps. On construction it inserts a HorizontalScrollView into the activity's mainLayout and
 * places itself inside, sized to the whole pattern so the scroll view pans across it. onDraw
 * paints the row and slot grid, beat labels from getSign, the playback indicator and every note in
 * activity.samplePattern, placed by bar, beat and tick and shifted for swing. onTouchEvent either
 * selects an existing note through contains and opens the editor, or takes a first tap as the
 * start slot and a second as the end, then stores a PlayInfor. Redraws come from a runnable that
 * invalidates on a fixed period while attached, and the indicator position comes from
 * indicatorRoll.
 */
package com.alnetec.loopmaker.activity.sequence.player

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.Degree
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.Tech
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.rhythm.Division
import com.alnetec.sequencer.rhythm.Duration
import com.alnetec.sequencer.rhythm.Tick

/**
 * SamplePattern Input/Edit View
 */
class NoteInput(context: Context): View(context) {
    private val activity: PlayerSequence

    init {
        // The hosting context must be a PlayerSequence, or this cast throws; every later step
        // reads layout sizes and pattern data from it.
        activity = context as PlayerSequence
    }

    /**
     * Child index in mainLayout where the scroll layout is inserted.
     */
    private val inputIndex = 1       // Input Layout Position Index

    // ** Note Paint
    private var stroke = 3
    private var midStrk = stroke * 2
    private var wideStrk = stroke * 3

    private var backGround = Color.rgb(119,136,153)
    private var line = Color.rgb(255,255,255) // Line
    private var text = Color.rgb(255,255,255)
    private var noteFill = Color.rgb(255,0,0) // Note Color
    private var noteStrk = Color.rgb(90,90,90)
    private var inFill = Color.rgb(230,230,0)
    private var inStrk = Color.rgb(49,100,58)
    private var minorFill = Color.parseColor("#00BCD4")

    /**
     * DRAW_FLAG stays true between the first and second tap of an entry; CONTAIN_FLAG records
     * whether that first tap hit an existing note.
     */
    var DRAW_FLAG = false
    var CONTAIN_FLAG = false
    /**
     * q values are the slot-snapped bounds of the pending entry; vStartX and vEndX are the same
     * bounds shifted by swing, used only for the preview rectangle.
     */
    private var qStartX = 0f
    private var qStartY = 0f
    private var qEndX = 0f
    private var qEndY = 0f
    private var vStartX = 0f
    private var vEndX = 0f

    private var updateView = false
    private val updateViewRunnable = UpdateViewRunnable()
    private val inputLayout = HorizontalScrollView(context)                 // Input Horizontal Scroll Layout
    /**
     * Six-sevenths of the screen height shared over nine rows gives each note row its height.
     */
    private val unitHeight = (Gateway.HEIGHT - Gateway.HEIGHT/7)/9  // Note Vertical Interval

    private var noteNum = activity.noteLayout.childCount    // Note Row Count
    private var slotNum = activity.beatNum*activity.sampleBar*activity.subDivision // Total Slot Number
    /**
     * widthAdj makes a beat always span Gateway.WIDTH/18*4 pixels, whatever the subdivision:
     * subDivision 4 gives one eighteenth of the width per slot, subDivision 2 gives two.
     */
    private var widthAdj = 4f/activity.subDivision
    private var widthUnit = Gateway.WIDTH/18*widthAdj       // Slot Horizontal Interval

    private var margin = unitHeight*0.25f
    private var tableWidth = (Gateway.WIDTH/18*4 * activity.beatNum*activity.sampleBar).toFloat()
    private var tableHeight = (unitHeight*noteNum).toFloat()

    /**
     * Ticks per slot; for example a resolution of 480 with subDivision 4 gives 120.
     */
    private var minTick = Timing.RESOLUTION/activity.subDivision
    /**
     * Pixels per tick over the whole table, so tick offsets inside notes map straight to x.
     */
    private var pxPerTick = tableWidth/(activity.sampleBar*activity.beatNum*Timing.RESOLUTION)
    /**
     * Playback position in ticks from the pattern start, written by indicatorRoll and read by
     * onDraw.
     */
    internal var indiTick = 0L
    /**
     * Top of the last row, which holds beat labels instead of notes; taps at or below it are
     * ignored.
     */
    private var lastY = ((noteNum-1)*unitHeight).toFloat()

    private lateinit var pLine : Paint
    private lateinit var line_minor : Paint
    private lateinit var line_major : Paint
    private lateinit var pDraw : Paint
    private lateinit var pDrawStrk : Paint
    private lateinit var pTech : Paint
    private lateinit var pIn : Paint
    private lateinit var pInStrk : Paint
    private lateinit var pBeatText : Paint
    private lateinit var pIndi1 : Paint
    private lateinit var pIndi2 : Paint

    init {
        inputLayout.isHorizontalScrollBarEnabled = false
        val mainLayout = activity.findViewById<LinearLayout>(R.id.mainLayout)
        // The scroll layout goes in first, then this view inside it, so the fixed-size table can
        // scroll sideways.
        mainLayout.addView(inputLayout, inputIndex)
        inputLayout.addView(this)

        pLine = Paint()
        pLine.isAntiAlias = true
        pLine.strokeWidth = stroke.toFloat()
        pLine.color = line

        line_minor = Paint()
        line_minor.isAntiAlias = true
        line_minor.strokeWidth = wideStrk.toFloat()
        line_minor.color = Color.WHITE

        line_major = Paint()
        line_major.isAntiAlias = true
        line_major.strokeWidth = wideStrk.toFloat()
        line_major.color = Color.BLACK

        pDraw = Paint()
        pDraw.isAntiAlias = true
        pDraw.style = Paint.Style.FILL
        pDraw.color = noteFill

        pDrawStrk = Paint()
        pDrawStrk.isAntiAlias = true
        pDrawStrk.style = Paint.Style.STROKE
        pDrawStrk.strokeWidth = midStrk.toFloat()
        pDrawStrk.color = noteStrk

        pTech = Paint()
        pTech.isAntiAlias = true
        pTech.strokeWidth = wideStrk.toFloat()
        pTech.color = inFill

        pIn = Paint()
        pIn.isAntiAlias = true
        pIn.color = inFill

        pInStrk = Paint()
        pInStrk.isAntiAlias = true
        pInStrk.style = Paint.Style.STROKE
        pInStrk.strokeWidth = midStrk.toFloat()
        pInStrk.color = inStrk

        pBeatText = Paint()
        pBeatText.isAntiAlias = true
        pBeatText.textSize = (unitHeight/1.7).toFloat()
        pBeatText.textAlign = Paint.Align.CENTER
        pBeatText.typeface = Typeface.DEFAULT_BOLD
        pBeatText.color = text

        pIndi1 = Paint()
        pIndi1.isAntiAlias = true
        pIndi1.strokeWidth = (wideStrk * 2).toFloat()
        pIndi1.color = Color.WHITE

        pIndi2 = Paint()
        pIndi2.isAntiAlias = true
        pIndi2.strokeWidth = wideStrk.toFloat()
        pIndi2.color = activity.indiColor

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measure specs are ignored: the view always asks for the whole table size so the
        // scroll view can pan it.
        setMeasuredDimension(tableWidth.toInt(), tableHeight.toInt())
    }

    /**
     * Draw Sheet & Dots
     */
    override fun onDraw(c: Canvas) {
        val a = activity
        c.drawColor(backGround)
        // Recomputed on each draw so it tracks the current bar and beat settings.
        pxPerTick = tableWidth / (a.sampleBar * a.beatNum * Timing.RESOLUTION)

        // Draw Background Grid
        pLine.strokeWidth = wideStrk.toFloat()
        c.drawLine(0f, 0f, tableWidth, 0f, pLine)
        for (i in 0 until noteNum) {
            pLine.strokeWidth = stroke.toFloat()
            // The line at lastY, above the label row, is drawn wide to set the labels apart.
            if (i == noteNum-2) pLine.strokeWidth = wideStrk.toFloat()
            c.drawLine(0f, (unitHeight * (i + 1)).toFloat(), tableWidth, (unitHeight * (i + 1)).toFloat(), pLine)
        }
        for (i in 0 until slotNum) {
            var eX : Long
            pLine.strokeWidth = stroke.toFloat()
            eX = (widthUnit * i).toLong()
            // Sub-divided
            if (i % a.subDivision == 0) { // Beat
                pLine.strokeWidth = wideStrk.toFloat()
                if (i % (a.beatNum * a.subDivision) == 0) { // Bar
                    pLine.color = a.indiColor
                }
            } else if ((a.subDivision == Division.eight || a.subDivision == Division.sixteen)
                && (a.swing > 0)){
                if (i % a.subDivision == 1 || i % a.subDivision == 3) {
                    eX += (minTick/2 *a.swing/100 *pxPerTick).toLong()
                }
            }
            c.drawLine(eX.toFloat(), 0f, eX.toFloat(), tableHeight, pLine)
            // The colour is reset after each line so a bar's colour does not carry to the next
            // line.
            pLine.color = Color.WHITE
        }
        pLine.strokeWidth = wideStrk.toFloat()
        // Closing right edge of the table.
        c.drawLine(slotNum*widthUnit, 0f, slotNum*widthUnit, tableHeight, pLine)
        for (i in 0 until slotNum) {
            // Labels sit centred in each slot inside the bottom row.
            c.drawText(getSign(i),
                i * widthUnit + widthUnit / 2,
                (lastY+unitHeight*0.8).toFloat(), pBeatText)
        }

        // Indicator
        if (a.IS_RUNNING && a.INDICATOR_FLAG){
            val eX = (pxPerTick*indiTick).toLong()
            // A wide white line under a thinner line in the indicator colour gives the indicator
            // an outline.
            c.drawLine(eX.toFloat(), 0f, eX.toFloat(), tableHeight, pIndi1)
            c.drawLine(eX.toFloat(), 0f, eX.toFloat(), tableHeight, pIndi2)
        }

        // Draw Notes
        for ((chaser, notes) in a.samplePattern) {   // Bar, Beat, Tick
            val barKey = chaser.bar
            val beatKey = chaser.beat
            val tickKey = chaser.tick
            // Keys with a bar below 1 are never drawn.
            if (barKey <= 0) continue
            for (idx in 0 until notes.size()) {
                val dKey = notes.keyAt(idx)
                val velo = notes.get(dKey).velocity
                val dura = notes.get(dKey).duration
                val degreeStart = notes.get(dKey).start
                val degreeEnd = notes.get(dKey).end
                val tech = notes.get(dKey).tech
                val octave = notes.get(dKey).octave
                // Slot index from bar and beat, plus ticks from the key and the note's start
                // adjustment; with beatNum 4 and subDivision 4, bar 2 beat 3 starts at slot
                // 16+8=24.
                var sX = widthUnit
                    .times(
                        ((barKey - 1) * a.beatNum * a.subDivision + ((beatKey - 1) * a.subDivision))
                    ) + pxPerTick * (tickKey + degreeStart)
                var eX = sX + pxPerTick * (dura + degreeEnd)
                // Swing offset in ticks; it is applied in pixels below.
                val modi = minTick / 2 * a.swing / 100
                // Swing
                if (a.swing > 0){
                    // eX Swing
                    if (a.subDivision == Division.eight){
                        // The end tick within the beat is pulled back a little, so a note ending
                        // exactly on the swung position counts as ending in the window just before
                        // it, and its end is stretched to the moved grid line.
                        val endVal = ((dura*0.98f-2).toInt() + tickKey) % Timing.RESOLUTION
                        // An end in the window before Tick._240 is stretched; a start in the
                        // window from Tick._240 is pushed right by the same amount, matching the
                        // moved grid line.
                        if (Tick._240 - Duration._16 <= endVal && Tick._240 > endVal) eX += modi * pxPerTick
                        // sX Swing
                        if (Tick._240 <= tickKey && Tick._240 + Duration._16 > tickKey) sX += modi * pxPerTick
                    }else if (a.subDivision == Division.sixteen){
                        // eX Swing
                        val endVal = ((dura*0.98f-2).toInt() + tickKey) % Timing.RESOLUTION
                        // Sixteenth division has two swung slots per beat, so the same test runs
                        // for the windows at Tick._120 and Tick._360.
                        if (Tick._120 - Duration._32 <= endVal && Tick._120 > endVal) eX += modi * pxPerTick
                        else if (Tick._360 - Duration._32 <= endVal && Tick._360 > endVal) eX += modi * pxPerTick
                        // sX Swing
                        if (Tick._120 <= tickKey && Tick._120 + Duration._32 > tickKey) sX += modi * pxPerTick
                        else if (Tick._360 <= tickKey && Tick._360 + Duration._32 > tickKey) sX += modi * pxPerTick
                    }
                }
                // Returns the row plus two flags that mark a note drawn in a row of a different
                // octave.
                val lineInfo = findLineNumber(octave, dKey)
                val row = lineInfo[0] as Int
                val low = lineInfo[1] as Boolean
                val high = lineInfo[2] as Boolean

                // Rectangles are inset by margin above and below, inside their row.
                val sY = row*unitHeight+margin
                val eY = (row+1)*unitHeight-margin

                // Louder notes give a lower value: velocity 127 gives 0, velocity 0 gives 255,
                // velocity 64 gives 126.
                val r = calColor(velo)
                // Overtone Note
                noteFill = if (checkFunctional(dKey, tech))
                    Color.rgb(r,235,r)
                else
                    Color.rgb(235,r,r)
                pDraw.color = noteFill
                c.drawRect(sX, sY, eX, eY, pDraw)
                // Stroke width and colour are reset for each note because the selected-note branch
                // below changes them.
                pDrawStrk.strokeWidth = midStrk.toFloat()
                noteStrk = Color.rgb(90,90,90)
                pDrawStrk.color = noteStrk
                // The selected note is matched by identity of its BarChaser key, the same object
                // contains stored in seleNote[0].
                if (DRAW_FLAG && CONTAIN_FLAG
                    && a.seleNote != a.dummyNote && chaser === a.seleNote[0]
                    && dKey == a.seleNote[1]){
                        pDrawStrk.strokeWidth = wideStrk.toFloat()
                        pDrawStrk.color = minorFill
                }
                c.drawRect(sX, sY, eX, eY, pDrawStrk)

                // Symbol Lines
                val cY = sY + (eY-sY)/2
                val lsX = sX + margin
                val leX = eX - margin
                // Kotlin's remainder keeps the sign of the key, so only negative keys match here:
                // -103 % 100 is -3 and gets a white line.
                when(dKey%100){
                    -1, -3, -6, -8, -10 -> c.drawLine(lsX, cY, leX, cY, line_minor)
                    -2, -4, -7, -9, -11 -> c.drawLine(lsX, cY, leX, cY, line_major)
                }
                when(tech){
                    Tech.H_BELOW -> c.drawLine(lsX, cY, leX, cY, line_minor)
                    Tech.H_ABOVE -> c.drawLine(lsX, cY, leX, cY, line_major)
                    // The W_ techniques split the centre line with a gap of one margin in the
                    // middle.
                    Tech.W_BELOW ->{
                        val center = sX+(eX-sX)/2
                        c.drawLine(lsX, cY, center-margin/2, cY, line_minor)
                        c.drawLine(center+margin/2, cY, leX, cY, line_minor)
                    }
                    Tech.W_ABOVE ->{
                        val center = sX+(eX-sX)/2
                        c.drawLine(lsX, cY, center-margin/2, cY, line_major)
                        c.drawLine(center+margin/2, cY, leX, cY, line_major)
                    }
                }

                // Technique Marks
                if (tech == Tech.SLUR_START) c.drawLine(eX, sY, eX, eY, pTech)
                else if (tech == Tech.SLUR_END || tech == Tech.H_UP_SLIDE_END || tech == Tech.H_DOWN_SLIDE_END) {
                    c.drawLine(sX, sY, sX, eY, pTech)
                }
                else if (tech == Tech.H_UP_SLIDE_START){
                    c.drawLine(eX, sY, eX, eY, pTech)
                    c.drawLine(lsX, cY, leX, cY, line_minor)
                }
                else if (tech == Tech.H_DOWN_SLIDE_START){
                    c.drawLine(eX, sY, eX, eY, pTech)
                    c.drawLine(lsX, cY, leX, cY, line_major)
                }
                // Octave flags from findLineNumber: the first flag marks the top edge, the second
                // the bottom edge, never both.
                if (low) c.drawLine(sX, sY, eX, sY, pTech)  // Low
                else if (high) c.drawLine(sX, eY, eX, eY, pTech) // High
            }
        }

        // A first tap on empty space clears the selection and shows a one-slot preview at the
        // swing-shifted bounds.
        if (DRAW_FLAG && !CONTAIN_FLAG){
            activity.seleNote = a.dummyNote
            c.drawRect(vStartX, qStartY+margin, vEndX, qEndY-margin, pIn)
            c.drawRect(vStartX, qStartY+margin, vEndX, qEndY-margin, pInStrk)
        }

    }

    /**
     * Control Events
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val a = activity
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                // Taps on the label row are consumed without effect.
                if (e.y >= lastY) return true
                if (!DRAW_FLAG) {
                    DRAW_FLAG = true
                    val checkX = e.x
                    val checkY = e.y
                    // contains also writes the hit note into activity.seleNote.
                    CONTAIN_FLAG = contains(checkX, checkY)
                    // A hit opens the editor only if it is closed; otherwise a start slot is
                    // recorded, but since CONTAIN_FLAG is set the second tap will enter nothing.
                    if (CONTAIN_FLAG && !a.noteEdit.EDITOR_FLAG) {
                        a.noteEdit.openEditor()
                    } else {
                        // Quantization Slot Range
                        qStartX = checkX - checkX % widthUnit
                        qEndX = qStartX + widthUnit
                        vStartX = qStartX
                        vEndX = qEndX
                        qStartY = checkY - checkY % unitHeight
                        qEndY = qStartY + unitHeight
                        if (activity.swing > 0) { // Swing
                            val modi =(minTick / 2 * a.swing / 100 * pxPerTick).toLong()
                            // The slot centre is used so rounding in the division cannot fall into
                            // the previous slot.
                            val exactX = qStartX+(qEndX-qStartX)/2 // Estimated drawing center position
                            val sub = (exactX/widthUnit % a.subDivision).toInt()
                            if (a.subDivision == Division.eight || a.subDivision == Division.sixteen) {
                                // Only the preview moves: even slots extend right by the swing
                                // offset and odd slots start later by it; the stored q bounds stay
                                // on the plain grid.
                                when(sub){ // Which position is on swing interval?
                                    0,2 -> vEndX = qStartX + modi + widthUnit // Forward
                                    1,3 -> vStartX = qStartX + modi // Backward
                                }
                            }
                        }
                    }
                } else {
                    // Any second tap ends the pending entry, whether or not it stores a note.
                    DRAW_FLAG = false
                    val upX = e.x
                    // The second tap must land right of the start slot's left edge, or the range
                    // is dropped. A tap inside the start slot still gives a one-slot note. A first
                    // tap that selected a note marked no start, so this tap enters nothing.
                    if (!CONTAIN_FLAG && qStartX < upX) { // Qualified Range
                        // The end snaps to the far edge of the slot holding the second tap:
                        // qStartX 120, upX 250 and widthUnit 60 give 300, three slots.
                        qEndX = upX - upX % widthUnit + widthUnit
                        qEndY = qStartY + unitHeight
                        // Pixel widths of a bar and a beat; with beatNum 4, subDivision 4 and
                        // widthUnit 60, x 1320 gives bar 2, beat 2 and slot 2 in the beat, so tick
                        // 2*minTick.
                        val insBar = activity.beatNum * activity.subDivision * widthUnit
                        val insOrd = activity.subDivision * widthUnit
                        val insBeat = (qStartX % insBar / insOrd).toInt() + 1
                        val insTime = qStartX % insOrd / widthUnit
                        // Rounding to one decimal before truncating keeps a value such as 1.9999
                        // from dropping to slot 1.
                        val insTick = (Math.round(insTime * 10.0) / 10.0).toInt() * minTick
                        val insBar0 = (qStartX / insBar).toInt() + 1

                        // The tapped row picks its degree and octave from degreeList.
                        val yNum = (qStartY / unitHeight).toInt()
                        var degree = activity.noteName.degreeList[yNum].degree
                        val octave = activity.noteName.degreeList[yNum].octave
                        // Duration in ticks is the slot count times minTick.
                        val dura = ((qEndX-qStartX)/widthUnit*minTick).toInt()
                        val chsPtn = BarChaser(insBar0, insBeat, insTick)
                        val typeNotes = activity.samplePattern[chsPtn]?: SparseArray()
                        // If this position already holds the same degree in another octave, the
                        // key moves 200 away from zero so both notes can be stored; 105 becomes
                        // 305, keeping its band for checkFunctional.
                        if (degree < Degree.STROKE) { // Same degree stored in another octave
                            if (typeNotes.get(degree) != null) if (typeNotes.get(degree).octave != octave) {
                                degree += if (degree >= 0) 200
                                else -200
                            }
                        }
                        var tech = activity.basicTech
                        // A note on the pedal row always gets the pedal-sustain technique.
                        if (degree == Degree.PEDAL) tech = Tech.PEDAL_SUSTAIN
                        val plainNote = PlayInfor(activity.basicVelo, dura, activity.basicStart, activity.basicEnd, tech, octave)
                        // put replaces any note already stored under the same key at this
                        // position.
                        typeNotes.put(degree, plainNote)
                        // The array is written back so a newly created one is stored in the
                        // pattern.
                        if (typeNotes.size() > 0) activity.samplePattern[chsPtn] = typeNotes
                        // Start values are parked outside the table so no stale range remains.
                        qStartX = -10f
                        vStartX = -10f
                        qStartY = -10f
                    }
                }
            }
            // A cancelled gesture drops the pending entry.
            MotionEvent.ACTION_CANCEL -> DRAW_FLAG = false
        }
        // Every event is consumed so this view keeps receiving touches.
        return true
    }

    /**
     * NoteHead Check based on Coordinate Point
     */
    private fun contains(checkX: Float, checkY: Float): Boolean {
        val a = activity
        // Row index of the touch; only notes whose row matches are tested for x.
        val basketY = (checkY/unitHeight).toInt()
        for ((chaser, notes) in a.samplePattern) {
            val barKey = chaser.bar
            val beatKey = chaser.beat
            val tickKey = chaser.tick
            for (idx in 0 until notes.size()) {
                val dKey = notes.keyAt(idx)
                val octave = notes.valueAt(idx).octave
                val dY = findLineNumber(octave, dKey)[0] as Int
                if (basketY == dY){
                    val dura = notes.get(dKey).duration
                    val degreeStart = notes.get(dKey).start
                    val degreeEnd = notes.get(dKey).end
                    // Uses the same unswung position and length as onDraw, without the swing
                    // offsets.
                    val sX = widthUnit
                        .times(
                            ((barKey - 1) * a.beatNum * a.subDivision + ((beatKey - 1) * a.subDivision))
                        ) + pxPerTick * (tickKey + degreeStart)
                    val eX = sX + pxPerTick * (dura + degreeEnd)
                    // The first note in map order whose span covers the touch wins; its key,
                    // degree and PlayInfor are stored as the selection.
                    if (checkX >= sX && checkX < eX) {
                        val seleNote = arrayOfNulls<Any>(3)
                        seleNote[0] = chaser // Bar
                        seleNote[1] = dKey // Degree
                        seleNote[2] = notes.get(dKey)
                        a.seleNote = seleNote
                        return true
                    }
                }
            }
        }
        return false
    }

    private fun findLineNumber(octave: Int, degree: Int): Array<Any?> {
        val a = activity
        // Result holds the row, then the two octave flags; the row stays -1 if no row matches.
        val l = arrayOf<Any?>(-1, false, false)

        // Degrees below Degree.STROKE are first generalized, then matched by degree and octave;
        // other degrees match by degree alone with no flags.
        if (degree < Degree.STROKE) {
            val (gDegree, gOctave) = a.generalizeDegreeOctave(degree, octave)
            var num = -1
            // Low Tone
            for ((idx, dg) in a.noteName.degreeList.withIndex()) {
                if (gDegree == dg.degree) { // Same Degree
                    if (gOctave > dg.octave) { // low tone
                        num = idx
                        l[0] = num
                        l[1] = true
                        break
                    } else if (gOctave == dg.octave) {
                        num = idx
                        l[0] = num
                        break
                    }
                }
            }
            // High Tone
            if (num >= 0) return l
            // Failing that, the scan runs from the bottom for a same-degree row with a higher
            // octave and sets the second flag; reversed index 0 maps back to the last row.
            for ((idx, dg) in a.noteName.degreeList.reversed().withIndex()) {
                if (gDegree == dg.degree) { // Same Degree
                    if (gOctave < dg.octave) { // High tone
                        l[0] = a.noteName.degreeList.size - idx - 1
                        l[2] = true
                        break
                    }
                }
            }
        } else {
            for ((idx, dg) in a.noteName.degreeList.withIndex()){
                if (degree == dg.degree){
                    l[0] = idx
                    break
                }
            }
        }
        return l
    }

    private fun checkFunctional(degree: Int, tech: Int) : Boolean{
        // Syncopation is always tinted; keys of 1000 and up never are.
        if (tech == Tech.SYNCOPATION) return true
        else if (degree >= 1000) return false

        // Sign is ignored, so -105 and 305 both fall in the tinted bands and 205 does not.
        val gDegree = Math.abs(degree)
        return (100 <= gDegree && 199 >= gDegree) || (300 <= gDegree && 399 >= gDegree)
    }

    /**
     * Get TickMark Text
     */
    internal fun getSign(order: Int) : String{
        val a = activity
        var eachTick = ""
        // The colour is reset on each call and set again only for bar numbers, so this must run
        // right before the label it colours is drawn.
        pBeatText.color = text
        if (a.subDivision == Division.eight || a.subDivision == Division.eight_tri
            || a.subDivision == Division.sixteen || a.subDivision == Division.sixteen_tri) {
            when(order%a.subDivision){
                0 -> {
                    // Beat number within the bar: with beatNum 4 and subDivision 4, order 20 gives
                    // 6-4=2; order 16 gives 1, which is replaced by bar number 2 in the indicator
                    // colour.
                    var bar = (order/ a.subDivision+1) - (order/(a.beatNum*a.subDivision))* a.beatNum
                    if (bar == 1){
                        bar = (order/(a.beatNum*a.subDivision)+1)
                        pBeatText.color = activity.indiColor
                    }
                    eachTick = "$bar" }
                1 -> eachTick = "+"
            }
        }
        // Later blocks override the default labels for the positions their division uses.
        if (a.subDivision == Division.eight_tri) {
            when (order % a.subDivision) {
                2 -> eachTick = "a"
            }
        }
        if (a.subDivision == Division.sixteen) {
            when (order % a.subDivision) {
                1 -> eachTick = "e"
                2 -> eachTick = "+"
                3 -> eachTick = "a"
            }
        }
        if (a.subDivision == Division.sixteen_tri) {
            when (order % a.subDivision) {
                1,4 -> eachTick = "e"
                2,5 -> eachTick = "a"
                3 -> eachTick = "+"
            }
        }
        return eachTick
    }

    // Moving Indicator
    fun indicatorRoll(bar: Int, beat: Int, tick: Int) {
        val a = activity
        // The update is delayed by Timing.delay_Millis(); when playback has stopped the position
        // resets to 0. The redraw comes from UpdateViewRunnable, not from here.
        Handler().postDelayed({
            // With beatNum 4, bar 2 beat 3 tick 60 gives 6 beats of resolution plus 60 ticks.
            indiTick = if (a.IS_RUNNING){
                ((bar-1)*a.beatNum+(beat-1))*Timing.RESOLUTION+tick.toLong()
            }else 0L
        }, Timing.delay_Millis())
    }

    /**
     * Draw Update Runnable
     */
    private inner class UpdateViewRunnable : Runnable {
        override fun run() {
            invalidate()
            // The runnable reposts itself while updateView is true; clearing the flag stops the
            // loop after any queued run.
            if (updateView) {
                postDelayed(this, Timing.VIEW_UPDATE)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Setting the flag before posting lets the first run repost itself.
        updateView = true
        postDelayed(updateViewRunnable, Timing.VIEW_UPDATE)
    }

    override fun onDetachedFromWindow() {
        updateView = false
        super.onDetachedFromWindow()
    }

    /**
     * Calculate Color w/ Velocity
     */
    private fun calColor(velocity: Int) : Int{
        // Velocity 0 to 127 maps linearly to 255 down to 0.
        val colorAdj = 1- (velocity/127f)
        val colorVal = colorAdj*255
        return colorVal.toInt()
    }
}

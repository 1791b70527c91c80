/*
 * Holds the shared steps for the Robolectric tests of the drum loop maker and the tests of its
 * drum editor. DrumSteps reads the synth's log file from a byte offset taken by mark. It advances
 * the paused main looper with idle, and moves between screens by clicking a button, following the
 * activity it opened, and delivering that activity's result back with back. The name, demo, slide
 * and editSnare helpers chain these steps the way a user would. DrumTest uses them on the pattern
 * grid, velocity and timing editing, playback, saving and opening, and the drum palette.
 */
package com.alnetec.loopmaker

import android.app.Activity
import android.content.Context
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.*
import androidx.appcompat.app.AlertDialog
import com.alnetec.chord.Phone
import com.alnetec.drum.DrumLoopMaker
import com.alnetec.loopmaker.activity.RColor.seleColor
import com.alnetec.loopmaker.activity.RColor.unSeleColor
import com.alnetec.loopmaker.activity.sequence.drum.DrumSequence
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.chaser.TableChaser
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import java.io.File
import java.time.Duration

/** Steps shared by the drum loop maker's tests, driven from its launcher as a user would. */
open class DrumSteps {
    /**
     * The synth's log is found through the FLUIDSYNTH_LOG environment variable, so the tests need
     * it set to a readable file.
     */
    private val log = File(System.getenv("FLUIDSYNTH_LOG"))
    /**
     * Returns the log's current byte length. Passing it to since later yields only the lines
     * written after this point.
     */
    fun mark() = log.length()
    /**
     * Skips the first `at` bytes, decodes the rest as UTF-8 and splits it into lines. The offset
     * is narrowed to Int, so it holds only while the log stays below 2 GiB.
     */
    fun since(at: Long) = log.readBytes().drop(at.toInt()).toByteArray().toString(Charsets.UTF_8).lines()
    /** Waits in real time (the synth's events keep their own clock) until [lines] were sent. */
    fun heard(at: Long, vararg lines: String) {
        val end = System.currentTimeMillis() + 5000
        // Polls every 50 ms for up to 5 s of wall-clock time, then asserts each line separately so
        // a failure names the missing one.
        while (!since(at).containsAll(lines.toList()) && System.currentTimeMillis() < end) Thread.sleep(50)
        lines.forEach { assertTrue(it, it in since(at)) }
    }
    /**
     * Advances Robolectric's main looper by the given time, 100 ms by default, running anything
     * posted within it.
     */
    fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    fun start() = Phone.start(DrumLoopMaker::class.java) as DrumSequence
    fun v(a: Activity, id: Int): View = a.findViewById(id)
    fun text(a: Activity, id: Int) = (v(a, id) as TextView).text.toString()
    /**
     * Grid buttons are tagged with a TableChaser of bar 1, beat, tick and drum key, and are found
     * by that tag.
     */
    fun cell(s: DrumSequence, beat: Int, tick: Int, key: Int): Button = v(s, R.id.inputTable).findViewWithTag(TableChaser(1, beat, tick, key))
    /**
     * Returns null when the step has no events or the drum key has no hit there.
     */
    fun hit(s: DrumSequence, beat: Int, tick: Int, key: Int) = s.samplePattern[BarChaser(1, beat, tick)]?.get(key)
    /**
     * Treats what Phone.follow returns as the screen the click started.
     */
    fun open(a: Activity, button: Int): Activity = v(a, button).performClick().let { Phone.follow(a).also { idle() } }
    fun back(to: Activity, from: Activity) {
        // Uses the opened screen's own intent as the request, so its result code and intent are
        // delivered to `to` as that request's result.
        shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent); idle()
    }
    fun confirm(a: Activity, button: Int) {
        v(a, button).performClick(); idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick(); idle()
    }
    /** NameActivity from [button]: [name] typed (null keeps the offered one), then Done. */
    fun name(a: Activity, button: Int, name: String?) {
        val dialog = open(a, button)
        val et = dialog.findViewById<EditText>(R.id.nameEt)
        if (name != null) et.setText(name)
        // Done is sent through the editor action, not through a button.
        et.onEditorAction(EditorInfo.IME_ACTION_DONE)
        back(a, dialog)
    }
    fun demo(a: Activity, name: String) {
        v(a, R.id.demos).performClick(); idle()
        val spinner = a.findViewById<Spinner>(R.id.demoSpinner)
        // Selects the spinner entry whose item equals the name. `first` throws if the demo is
        // absent.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == name }); idle()
    }
    /** A finger drag: the change the bar reports while moving, then the release. */
    fun slide(bar: SeekBar, value: Int) = shadowOf(bar).onSeekBarChangeListener.run {
        // A programmatic progress change is not reported as coming from the user. The listener is
        // therefore called by hand with fromUser true, between start and stop of tracking.
        onStartTrackingTouch(bar); bar.progress = value; onProgressChanged(bar, value, true); onStopTrackingTouch(bar)
    }
    /** In the Snare1 editor: velocity 60 and timing +12 for the hit on beat 2. */
    fun editSnare(s: DrumSequence, check: () -> Unit = {}) {
        // Tapping the Snare1 name opens that drum's velocity and timing tables. The second tap
        // below closes them.
        val name = v(s, R.id.nameTable).findViewWithTag<View>("Snare1")
        name.performClick()
        val velo = v(s, R.id.veloTable)
        // Sets beat 2's velocity bar to 60, then taps that step's timing cell so the timing bar
        // edits it.
        slide(velo.findViewWithTag(TableChaser(1, 2, 0, 0)), 60)
        velo.findViewWithTag<View>(TableChaser(1, 2, 0, 2)).performClick()
        // A timing bar value of 62 is shown as 12 and stored as a start of 12 in the test below.
        slide(s.findViewById(R.id.timing), 62)
        check()
        name.performClick()
    }
}

/** Issue 8, jobs 1-3: the drum editor (DrumSequence), its playback and files, and the drum palette. */
@RunWith(RobolectricTestRunner::class)
class DrumTest : DrumSteps() {
    private fun names(s: DrumSequence) = Phone.texts(v(s, R.id.nameTable))
    private fun touch(v: View, vararg actions: Int) = actions.forEach { v.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0)) }

    @Test
    fun editorRowsHitsVelocityTimingIndicatorAndReset() {
        val seq = start()
        // A fresh editor lists these six drums, followed by the indicator toggle labelled "On".
        val on = listOf("Kick1", "Snare1", "CloseH", "OpenH", "Crash1", "Ride1")
        assertEquals(on + "On", names(seq))
        val rows = v(seq, R.id.inputTable) as ViewGroup
        // Lists the tags of the grid rows that are visible. A row's tag is its drum name, or
        // "Beats" for the beat marker row.
        val shown = { (0 until rows.childCount).map { rows.getChildAt(it) }.filter { it.visibility == View.VISIBLE }.map { it.tag } }
        assertEquals(on + "Beats", shown())
        val snare = cell(seq, 2, 0, 38)
        snare.performClick()
        assertEquals(seq.basicVelo, hit(seq, 2, 0, 38)!!.velocity)
        // A filled cell is tinted, and its alpha is velocity / 127.
        assertTrue(snare.background.colorFilter != null && snare.alpha == seq.basicVelo / 127f)
        assertNull(cell(seq, 1, 0, 36).background.colorFilter) // an empty cell keeps its own look
        snare.performClick()
        assertNull(hit(seq, 2, 0, 38))
        assertTrue(snare.background.colorFilter == null && snare.alpha == 1f)
        // Adds the snare back so editSnare has a hit to edit.
        snare.performClick()

        val time = v(seq, R.id.veloTable).findViewWithTag<TextView>(TableChaser(1, 2, 0, 2))
        editSnare(seq) {
            assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(v(seq, R.id.veloTable).visibility, v(seq, R.id.time).visibility))
            assertEquals(listOf("Snare1", "Beats"), shown())
            assertEquals(listOf("60", "12"), listOf(snare.text, time.text).map { it.toString() })
            // The cell's alpha follows the new velocity: 60 / 127 is about 0.47.
            assertEquals(60 / 127f, snare.alpha, 0.01f)
        }
        // Closing the editor hides both tables and blanks the cell's velocity text, while the
        // edited values stay in the pattern.
        assertEquals(listOf(View.GONE, View.GONE, ""), listOf(v(seq, R.id.veloTable).visibility, v(seq, R.id.time).visibility, snare.text.toString()))
        assertEquals(on + "Beats", shown())
        assertEquals(listOf(60, 12), hit(seq, 2, 0, 38)!!.let { listOf(it.velocity, it.start) })

        // The indicator toggle is the name table's last child. A tap turns it to "Off" and clears
        // INDICATOR_FLAG.
        val label = (v(seq, R.id.nameTable) as ViewGroup).let { it.getChildAt(it.childCount - 1) as TextView }
        label.performClick()
        assertEquals("Off" to false, label.text to seq.INDICATOR_FLAG)

        confirm(seq, R.id.refresh)
        assertTrue(seq.samplePattern.isEmpty())
        // Reset must rebuild the layout in place, leaving exactly one child.
        assertEquals(1, (v(seq, R.id.mainLayout) as ViewGroup).childCount) // rebuilt, not stacked
    }

    @Test
    fun aVelocityTouchThatKeepsTheBarsValueEditsTheTouchedStep() {
        val seq = start()
        listOf(2, 4).forEach { cell(seq, it, 0, 38).performClick() }
        v(seq, R.id.nameTable).findViewWithTag<View>("Snare1").performClick()
        val velo = { beat: Int -> v(seq, R.id.veloTable).findViewWithTag<SeekBar>(TableChaser(1, beat, 0, 0)) }
        // A touch that starts and stops tracking without moving the bar.
        val tap = { bar: SeekBar -> shadowOf(bar).onSeekBarChangeListener.run { onStartTrackingTouch(bar); onStopTrackingTouch(bar) } }
        // Touching an empty step before any slide must not create a hit there.
        tap(velo(3)) // the editor's first touch, at the bottom of an empty step
        slide(velo(2), 50)
        tap(velo(3))
        tap(velo(4))
        // Only the slid step changes. The touched empty step stays empty, and the touched filled
        // step keeps basicVelo.
        assertEquals(listOf(50, null, seq.basicVelo), listOf(2, 3, 4).map { hit(seq, it, 0, 38)?.velocity })
        assertEquals(listOf("50", "", seq.basicVelo.toString()), listOf(2, 3, 4).map { cell(seq, it, 0, 38).text.toString() })
    }

    @Test
    fun demoPlaysOnTheDrumChannelStopsAndSaveOpenTitleWork() {
        val seq = start()
        val main = v(seq, R.id.mainLayout) as ViewGroup
        demo(seq, "Basic 8 beat")
        assertEquals("Basic 8 beat is opened.", getTextOfLatestToast())
        assertEquals("Basic 8 beat", text(seq, R.id.titleTv))
        assertEquals(listOf("Kick1", "Snare1", "CloseH", "On"), names(seq)) // the drums the loop uses
        assertEquals(1, main.childCount)

        val at = mark()
        v(seq, R.id.seq_play).performClick()
        val kick = cell(seq, 1, 0, 36)
        val beats = v(seq, R.id.inputTable).findViewWithTag<ViewGroup>("Beats")
        var flashed = false
        val marked = mutableSetOf<Any>()
        // Samples 3 s of looper time in 50 ms steps. It notes whether the kick cell flashed below
        // alpha 0.2, and which beat-row children were selected at any point.
        repeat(60) {
            idle(50)
            if (kick.alpha < 0.2f) flashed = true
            (0 until beats.childCount).map { beats.getChildAt(it) }.filter { it.isSelected }.forEach { marked += it.tag }
        }
        assertTrue(flashed)
        assertTrue(marked.size >= 4) // the beat marker moved
        // Drum notes go to channel 9 with each demo voice's own velocity, and the kick is also
        // released.
        heard(at, "noteOn 9 36 100", "noteOn 9 38 100", "noteOn 9 42 90", "noteOff 9 36")
        val stop = mark()
        v(seq, R.id.seq_stop).performClick()
        assertEquals(false to View.VISIBLE, seq.IS_RUNNING to v(seq, R.id.seq_play).visibility)
        // Waits in real time before idling, so notes already in flight at stop reach the log
        // before it is read.
        Thread.sleep(600); idle(1000)
        assertTrue("allSoundOff 9" in since(stop))
        assertFalse(since(stop).any { it.startsWith("noteOn") })

        name(seq, R.id.titleTv, "Groove A")
        assertEquals("Groove A", text(seq, R.id.titleTv))
        // The save screen is prefilled with the title, so "Groove A" is saved without typing.
        name(seq, R.id.save_db, null) // the title is offered as the name
        assertEquals("Groove A is Saved.", getTextOfLatestToast())
        confirm(seq, R.id.refresh)
        assertTrue(seq.samplePattern.isEmpty() && seq.title_2 == "")
        // The open list's first row shows the saved loop. Tapping it loads that loop into the
        // editor.
        val loops = open(seq, R.id.open_db)
        assertEquals("Groove A", text(loops, R.id.data_name))
        v(loops, R.id.loopInfor).performClick()
        back(seq, loops)
        assertEquals(100, hit(seq, 1, 0, 36)!!.velocity)
        assertEquals("Groove A", text(seq, R.id.titleTv))
        assertEquals(1, main.childCount)
    }

    @Test
    fun paletteSwitchesDrumsPlaysThemKeepsUsedDrumsQuickSetsAndDefaults() {
        val seq = start()
        // Puts a CloseH hit in the pattern before the palette is opened.
        cell(seq, 1, 0, 42).performClick() // CloseH is used in the pattern
        var palette = open(seq, R.id.palette)
        val drum = { n: String -> v(palette, R.id.drumView).findViewWithTag<Button>(n) }
        val colours = { n: List<String> -> n.map { drum(it).currentTextColor } }
        val at = mark()
        touch(drum("Kick2"), MotionEvent.ACTION_DOWN)
        // Pressing a palette drum sounds it at velocity 90 at once. The release comes only after
        // 100 ms of looper time.
        assertTrue("noteOn 9 35 90" in since(at)); assertFalse("noteOff 9 35" in since(at))
        idle(100)
        assertTrue("noteOff 9 35" in since(at)) // released shortly after
        touch(drum("Kick2"), MotionEvent.ACTION_UP)
        // A full tap toggles a drum's selection. Kick2 becomes selected, while CloseH and OpenH
        // become unselected.
        listOf("CloseH", "OpenH").forEach { touch(drum(it), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP) }
        assertEquals(listOf(seleColor, unSeleColor, unSeleColor), colours(listOf("Kick2", "CloseH", "OpenH")))
        v(palette, R.id.done).performClick()
        back(seq, palette)
        val used = listOf("Kick1", "Kick2", "Snare1", "CloseH", "Crash1", "Ride1", "On")
        // CloseH stays in the editor's rows despite being unselected, because the pattern uses it.
        // OpenH has no hits, so it is dropped.
        assertEquals(used, names(seq)) // OpenH went off; CloseH stays, the pattern uses it
        assertTrue(seq.getSharedPreferences("drumSetting", Context.MODE_PRIVATE).getBoolean("CloseH", false))

        palette = open(seq, R.id.palette)
        val slot = v(palette, R.id.quickSetLayout).findViewWithTag<View>("1")
        // A long press on quick-set slot "1" saves the current selection into that slot.
        slot.performLongClick()
        assertEquals("Quick set 1 is saved", getTextOfLatestToast())
        // Makes the current selection, with Kick2 on and Tambour off, the default.
        confirm(palette, R.id.setDefault)
        val tap = { n: String -> touch(drum(n), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP); drum(n).currentTextColor }
        assertEquals(listOf(unSeleColor, seleColor), listOf(tap("Kick2"), tap("Tambour")))
        // A tap on the slot restores the quick set, undoing the two toggles just made.
        slot.performClick()
        assertEquals(listOf(seleColor, unSeleColor), colours(listOf("Kick2", "Tambour")))
        assertEquals(unSeleColor, tap("Kick2"))
        // Calling the default returns Kick2 to selected, as it was when the default was set.
        confirm(palette, R.id.callDefault)
        assertEquals(seleColor, drum("Kick2").currentTextColor)
        palette.onBackPressed()
        back(seq, palette)
        // The recalled default matches the set already applied after Done, so the editor's rows
        // are unchanged.
        assertEquals(used, names(seq))
    }
}

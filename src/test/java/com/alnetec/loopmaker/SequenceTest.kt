package com.alnetec.loopmaker

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import com.alnetec.bass.BassLoopMaker
import com.alnetec.chord.Phone
import com.alnetec.guitar.GuitarLoopMaker
import com.alnetec.keyboard.KeyboardLoopMaker
import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.voicing.KeyVoicing
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTelephonyManager
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Steps shared by the loop-maker tests: the editor [s] started from a launcher, and the synth stand-in's log. */
abstract class LoopSteps {
    /**
     * Set by start(); every helper that defaults to s needs start() to have run.
     */
    lateinit var s: PlayerSequence
    private val log = File(System.getenv("FLUIDSYNTH_LOG"))
    fun lines() = if (log.exists()) log.readLines() else emptyList()
    fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    fun start(l: Class<out Activity>) { s = Phone.start(l) as PlayerSequence; idle() }
    /**
     * The activity defaults to the editor s; pass another for screens it opened.
     */
    fun click(id: Int, a: Activity = s) { a.findViewById<View>(id).performClick(); idle() }
    fun text(id: Int, a: Activity = s) = a.findViewById<TextView>(id).text.toString()
    fun toast(): String = ShadowToast.getTextOfLatestToast()
    /**
     * Confirms the latest AlertDialog with its positive button.
     */
    fun answer() { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
    /**
     * Delivers from's result code and intent to the screen that opened it, with from's own intent
     * standing in as the request.
     */
    fun back(from: Activity, to: Activity = s) { shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent); idle() }
    /** Real time passes (the synth stand-in plays in real time): the synth lines that came, with their ms. */
    fun listen(ms: Long, each: () -> Unit = {}): List<Pair<Long, String>> {
        // n marks the log's length at the start, so only newer lines are gathered.
        val n = lines().size; val t0 = System.nanoTime(); val got = mutableListOf<Pair<Long, String>>()
        while (System.nanoTime() - t0 < ms * 1_000_000) {
            idle(50); Thread.sleep(50); each()
            // Skips lines already gathered and stamps each new one with the ms elapsed when it was
            // read. Stamps are therefore only as fine as the 50 ms steps.
            lines().drop(n + got.size).forEach { got.add((System.nanoTime() - t0) / 1_000_000 to it) }
        }
        return got
    }
    /**
     * The stop action must send exactly one allSoundOff to each of channels 0 to 15; a duplicate
     * would fail the sorted comparison. After that, 500 ms must pass with no noteOn.
     */
    fun silencedBy(stop: () -> Unit) {
        val n = lines().size; stop()
        assertEquals((0..15).toList(), lines().drop(n).filter { it.startsWith("allSoundOff ") }.map { it.split(" ")[1].toInt() }.sorted())
        assertEquals(emptyList<String>(), listen(500).map { it.second }.filter { it.startsWith("noteOn") })
    }
}

/** Issue 7, jobs 2-4 and 6: the note sequencer of the bass, guitar and keyboard loop makers. */
@RunWith(RobolectricTestRunner::class)
class SequenceTest : LoopSteps() {
    private fun shown(id: Int) = s.findViewById<View>(id).visibility == View.VISIBLE
    private fun rows() = Phone.texts(s.noteLayout)
    private fun tap(col: Int, label: String) {
        // Cell width is the input width over the number of columns, beatNum × sampleBar ×
        // subDivision. For example, 4 × 1 × 4 gives 16 columns.
        val w = s.noteInput.measuredWidth.toFloat() / (s.beatNum * s.sampleBar * s.subDivision)
        val h = s.noteLayout.getChildAt(0).layoutParams.height.toFloat()
        // Touches the cell's centre: the row is the label's index in rows(), and each row is as
        // tall as the first row's layout height.
        s.noteInput.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (col + 0.5f) * w, (rows().indexOf(label) + 0.5f) * h, 0))
        idle()
    }
    /**
     * The first tap marks the start column and the second the end; the same column twice gives a
     * one-slot note.
     */
    private fun enter(from: Int, to: Int, label: String) { tap(from, label); tap(to, label) }
    /** The notes at bar:beat:tick as key=velocity:length:start:end:tech:octave. */
    private fun at(c: String) = c.split(":").map { it.toInt() }.let { s.samplePattern[BarChaser(it[0], it[1], it[2])] }
        ?.let { a -> (0 until a.size()).joinToString { "${a.keyAt(it)}=${a.valueAt(it)}" } }
    /**
     * Calls the listener the way a user drag would, with fromUser true and the start and stop
     * around it.
     */
    private fun drag(id: Int, v: Int) {
        val b = s.findViewById<SeekBar>(id); val l = shadowOf(b).onSeekBarChangeListener
        b.progress = v; l.onStartTrackingTouch(b); l.onProgressChanged(b, v, true); l.onStopTrackingTouch(b); idle()
    }
    private fun pick(group: Int, tag: Any) { s.findViewById<View>(group).findViewWithTag<View>(tag).performClick(); idle() }
    /**
     * Opens the palette, lets act change it, presses done, then hands its result back to the
     * editor.
     */
    private fun palette(act: (Activity) -> Unit) {
        click(R.id.palette)
        Phone.follow(s).also { idle(); act(it); click(R.id.done, it); back(it) }
    }
    private fun degree(p: Activity, vararg names: String) = names.forEach { p.findViewById<View>(R.id.degreeLayout).findViewWithTag<View>(it).performClick() }
    /**
     * Whether a degree is on, read from the "degreeSetting" preferences.
     */
    private fun shows(p: Activity, name: String) = p.getSharedPreferences("degreeSetting", 0).getBoolean(name, false)
    private fun pcs(got: List<Pair<Long, String>>, chan: Int) = got.map { it.second.split(" ") }.filter { it[0] == "noteOn" && it[1] == "$chan" }.map { it[2].toInt() % 12 }.toSet()

    @Test
    fun keyboardNotesAreEnteredAndEdited() {
        start(KeyboardLoopMaker::class.java)
        palette { degree(it, "k3_5th", "k3_3rd", "kf_pedal") }
        assertEquals((1..5).map { "Vo.$it" } + listOf("Chord", "3-5", "3-3", "Pedal", "On"), rows())
        // Two taps enter a note from the first cell to the second (16ths: 120 ticks a slot)
        enter(0, 2, "3-3")
        // Columns 0 to 2 at 120 ticks each give length 360, with velocity 90 and octave 3.
        assertEquals("4=90:360:0:0:0:3", at("1:1:0"))
        // A tap on the note opens the editor on it; each change is kept (key=velocity:length:start:end:tech:octave)
        tap(1, "3-3")
        assertTrue(shown(R.id.editorLayout) && shown(R.id.noteModeLayout) && !shown(R.id.chordModeLayout))
        assertEquals("90 Range 3", text(R.id.veloView) + " " + text(R.id.octaveRangeShow))
        // Each step acts on the note that the previous steps left, so the order matters. For
        // example, du_64 sets length 30 and du_32 sets 60.
        listOf<Pair<() -> Unit, String>>({ drag(R.id.veloBar, 64) } to "4=64:360:0:0:0:3", { click(R.id.du_64) } to "4=64:30:0:0:0:3",
            { click(R.id.du_32) } to "4=64:60:0:0:0:3", { drag(R.id.startSeekBar, 25) } to "4=64:60:5:-5:0:3",
            { drag(R.id.endSeekBar, 30) } to "4=64:60:5:10:0:3", { click(R.id.syncopation) } to "4=64:60:5:10:1000:3",
            { click(R.id.octave_up) } to "4=64:60:5:10:1000:4", { click(R.id.octave_down) } to "4=64:60:5:10:1000:3",
            { click(R.id.fix_mi) } to "-3=64:60:5:10:1000:3", { click(R.id.flexible) } to "4=64:60:5:10:1000:3",
            { click(R.id.nextNote) } to "104=64:60:5:10:1000:3", { click(R.id.nextNote) } to "4=64:60:5:10:1000:3"
        ).forEach { (act, note) -> act(); assertEquals(note, at("1:1:0")) }
        click(R.id.slur)
        // A slur needs a following note; the switch stays off.
        assertEquals("Please enter the next note first.", toast()); assertFalse(s.findViewById<Switch>(R.id.slur).isChecked)
        click(R.id.editorClose); assertFalse(shown(R.id.editorLayout))
        // A slur joins a note to the next one
        enter(3, 3, "3-5"); enter(4, 4, "3-3")
        tap(3, "3-5"); click(R.id.slur); click(R.id.editorClose)
        // The slur start carries tech 1 and the note after it tech 3.
        assertEquals("7=90:120:0:0:1:3 4=90:120:0:0:3:3", at("1:1:360") + " " + at("1:2:0"))
        // Chord notes: half/whole steps and slides; the pedal row takes pedals
        enter(4, 5, "Chord"); enter(6, 6, "Chord")
        tap(4, "Chord")
        assertTrue(shown(R.id.chordModeLayout) && !shown(R.id.noteModeLayout))
        click(R.id.halfBelow); assertEquals("4=90:120:0:0:3:3, 3000=90:240:0:0:101:2", at("1:2:0"))
        click(R.id.wholeAbove); click(R.id.halfUpSlide)
        // substringAfter skips the first note at 1:2:0 and keeps the added 3000 entry.
        assertEquals("3000=90:240:0:0:201:2 3000=90:120:0:0:203:2", at("1:2:0")!!.substringAfter(", ") + " " + at("1:2:240"))
        click(R.id.editorClose)
        enter(8, 11, "Pedal"); tap(9, "Pedal")
        assertTrue(shown(R.id.pedalModeLayout) && s.findViewById<RadioButton>(R.id.SustainPedal).isChecked)
        click(R.id.softpedal); assertEquals("4000=90:480:0:0:300:2", at("1:3:0"))
        click(R.id.editorDel); assertNull(at("1:3:0")); assertFalse(shown(R.id.editorLayout))
        // A tap on the grid after selecting a note, and after closing the editor, enters nothing undrawn
        val before = s.loop_Map_Json()
        tap(0, "3-3"); assertTrue(shown(R.id.editorLayout))
        tap(12, "Chord"); assertEquals(before, s.loop_Map_Json())
        click(R.id.editorClose)
        // Column 13 only starts a note; nothing is stored until the second tap.
        tap(13, "3-5"); assertEquals(before, s.loop_Map_Json())
        // The second tap ends it: columns 13 and 14 give 1:4:120 with length 240.
        tap(14, "3-5"); assertEquals("7=90:240:0:0:0:3", at("1:4:120"))
    }

    @Test
    fun editsKeepTheSlurPartnerTheNextNoteFlagAndTheOctaveKey() {
        start(BassLoopMaker::class.java)
        enter(0, 0, "Root"); enter(1, 1, "3rd")
        // Syncopation on a slur start clears the slur end of the next note
        tap(0, "Root"); click(R.id.slur); click(R.id.syncopation); click(R.id.editorClose)
        // Field 4 is tech: 1000 on the first note, while the second note's slur end is cleared to
        // 0.
        assertEquals(listOf("1000", "0"), listOf("1:1:0", "1:1:120").map { at(it)!!.split(":")[4] })
        // A fixed note's next-note flag shows when it is opened again, and syncopation leaves it shown
        tap(1, "3rd"); click(R.id.fix_mi); click(R.id.nextNote); click(R.id.editorClose)
        tap(1, "3rd")
        val next = s.findViewById<Switch>(R.id.nextNote)
        assertTrue(next.isChecked)
        click(R.id.syncopation); assertTrue(next.isChecked)
        // Clearing the flag again brings the key back to the fixed -3.
        click(R.id.nextNote); assertEquals("-3", at("1:1:120")!!.substringBefore("="))
        click(R.id.editorClose)
        // An octave-degree note read from a loop is edited under its own key
        s.loadData("""{"pattern":{"1:2:0":"{\"12\":\"90:120:0:0:0:0\"}"}}"""); idle()
        // Column 4 is 1:2:0. The velocity change keeps key 12 rather than giving the note the Root
        // row's key.
        tap(4, "Root"); drag(R.id.veloBar, 64)
        assertEquals("12=64:120:0:0:0:0", at("1:2:0"))
    }

    @Test
    fun aClosedEditorLeavesNoCallListener() {
        start(BassLoopMaker::class.java)
        val editor = Robolectric.buildActivity(PlayerSequence::class.java, s.intent).setup()
        // Reads Robolectric's internal map of phone-state registrations by reflection, for the
        // telephony service of the second editor.
        val calls = ShadowTelephonyManager::class.java.getDeclaredField("phoneStateRegistrations").apply { isAccessible = true }
            .get(shadowOf(editor.get().getSystemService(TelephonyManager::class.java))) as Map<*, *>
        val n = calls.size
        editor.pause().stop().destroy()
        // Destroying the editor removes exactly one registration.
        assertEquals(n - 1, calls.size)
    }

    @Test
    fun loopControlsAreShownAndKept() {
        start(KeyboardLoopMaker::class.java)
        click(R.id.barView); assertTrue(shown(R.id.loopBarPop))
        val w = s.noteInput.measuredWidth
        pick(R.id.barGroup, "2")
        // Two bars double the note input's width.
        assertEquals("2" to 2 * w, text(R.id.barView) to s.noteInput.measuredWidth); assertFalse(shown(R.id.loopBarPop))
        click(R.id.swingView); drag(R.id.swingSeekBar, 37); assertEquals("30%", text(R.id.swingView))
        click(R.id.humanView); drag(R.id.humanSeekBar, 5); assertEquals("H5", text(R.id.humanView))
        // Subdivision: with Convert on the pattern follows the new grid, with it off it stays
        enter(1, 1, "Chord")
        click(R.id.divView); click(R.id.converter); click(R.id.div_6)
        assertEquals("16T 0%", text(R.id.divView) + " " + text(R.id.swingView))
        assertEquals("3000=90:80:0:0:0:2", at("1:1:160"))
        click(R.id.divView); click(R.id.converter); click(R.id.div_4)
        // With Convert off, the pattern keeps tick 160 even on the 16 grid.
        assertEquals("16", text(R.id.divView)); assertNotNull(at("1:1:160"))
        // Sample chord, voicing grid, top note
        click(R.id.chordView)
        assertTrue(shown(R.id.chordPop) && shown(R.id.voicePop) && shown(R.id.topNotePop))
        click(R.id.chord_mi); assertEquals("Cm", text(R.id.chordView))
        pick(R.id.voicePop, KeyVoicing.VO_4_CLOSE); assertEquals("4 Close", text(R.id.chordView))
        click(R.id.range_5); assertEquals(79, s.topNote)
        pick(R.id.topNoteLine2, "4")
        click(R.id.bpmView); drag(R.id.bpmSeekBar, 80); assertEquals("120", text(R.id.bpmView))
        // Time signature; its editors clear their own field, not the bar field
        click(R.id.beatToggle); assertTrue(shown(R.id.timeSigPop))
        s.findViewById<EditText>(R.id.barEt).setText("5"); s.findViewById<EditText>(R.id.beatNumEt).setText("7")
        pick(R.id.beatNumGroup, "3")
        assertEquals(listOf("3/4", "", "5"), listOf(R.id.beatToggle, R.id.beatNumEt, R.id.barEt).map { text(it) })
        pick(R.id.beatValGroup, "8"); assertEquals("3/8", text(R.id.beatToggle))
        // Sync: the latency slider
        Timing.PRE_LATENCY = 0
        click(R.id.adjView); assertEquals("0", text(R.id.adjView))
        // Slider 70 shows 200 and stores -200.
        drag(R.id.adjSeekBar, 70); assertEquals("200" to -200, text(R.id.adjView) to Timing.PRE_LATENCY)
        click(R.id.adjView); assertEquals("Sync", text(R.id.adjView))
        s.noteLayout.findViewWithTag<TextView>("indiSign").performClick(); idle()
        assertEquals("Off", rows().last())
        val kept = mapOf("sampleBar" to 2, "subDivision" to 4, "convert" to false, "sampleChord" to "C:mi:C", "voicing" to KeyVoicing.VO_4_CLOSE,
            "topNote" to 76, "BPM" to 120, "beatNum" to 3, "beatVal" to 8, "latency" to -200, "indicator" to false)
        // Only the listed keys are compared; the preferences may hold others.
        assertEquals(kept, s.getSharedPreferences("optionSetting", 0).all.filterKeys { it in kept })
        assertEquals("C:mi:C 76 5 0", s.loopInfor.run { "$sampleChord $topNote $human $swing" })
        // A new start reads them back
        Timing.PRE_LATENCY = 0
        start(KeyboardLoopMaker::class.java)
        assertEquals(listOf("2", "16", "4 Close", "120", "3/8"), listOf(R.id.barView, R.id.divView, R.id.chordView, R.id.bpmView, R.id.beatToggle).map { text(it) })
        assertEquals(-200 to 70, Timing.PRE_LATENCY to s.findViewById<SeekBar>(R.id.adjSeekBar).progress)
        assertEquals("Off", rows().last()); assertFalse(s.findViewById<Switch>(R.id.converter).isChecked)
    }

    @Test
    fun loopPlaysAgainstTheSampleChordAndStops() {
        start(BassLoopMaker::class.java)
        // The 3rd row spans beat 1 (columns 0 to 3) and the Root row columns 8 and 9, which is
        // beat 3.
        enter(0, 3, "3rd"); enter(8, 9, "Root")
        click(R.id.chordView); click(R.id.chord_mi)
        click(R.id.seq_play)
        assertTrue(!shown(R.id.seq_play) && shown(R.id.seq_stop))
        val ticks = mutableSetOf<Long>()
        val got = listen(2700) { ticks.add(s.noteInput.indiTick) }
        // Bass (channel 0) plays E flat against C minor, then C two beats (1200 ms at 100 BPM) later
        val on = got.filter { it.second.startsWith("noteOn 0 ") }
        assertEquals(listOf(3, 0), on.take(2).map { it.second.split(" ")[2].toInt() % 12 })
        // 1200 ms is expected; the range allows for the 50 ms steps and real-time jitter.
        assertTrue("${on[1].first - on[0].first} ms", on[1].first - on[0].first in 900..1500)
        assertTrue(got.any { it.second.startsWith("noteOn 9 34 ") } && got.any { it.second.startsWith("noteOn 9 33 ") })
        // At least five indicator positions above zero show that the indicator moves during play.
        assertTrue("indicator $ticks", ticks.filter { it > 0 }.size >= 5)
        silencedBy { click(R.id.seq_stop) }
        assertTrue(shown(R.id.seq_play) && !shown(R.id.seq_stop))
    }

    @Test
    fun keyboardAndGuitarPlayChordsOnTheirChannels() {
        start(KeyboardLoopMaker::class.java)
        palette { degree(it, "kf_pedal") }
        enter(0, 3, "Chord"); enter(0, 3, "Pedal"); click(R.id.chordView); click(R.id.chord_mi)
        click(R.id.seq_play)
        val keys = listen(1500)
        // C minor on channel 1 is {0, 3, 7}.
        assertEquals(setOf(0, 3, 7), pcs(keys, 1))
        // The sustain pedal goes down with the loop's first chord and up before its end
        assertEquals(listOf(127, 0), keys.map { it.second.split(" ") }.filter { it[0] == "pedalControl" && it[1] == "1" && it[2] == "64" }.map { it[3].toInt() })
        silencedBy { click(R.id.seq_stop) }
        start(GuitarLoopMaker::class.java)
        enter(0, 3, "Stroke"); enter(4, 4, "Low"); enter(8, 8, "A"); enter(12, 15, "Stroke"); click(R.id.chordView); click(R.id.chord_ma)
        click(R.id.seq_play)
        // A low stroke mutes the top strings for itself only: the pluck and the next full stroke keep them
        val strings = listen(2700).map { it.second.split(" ") }.filter { it[0] == "noteOn" && it[1] == "2" }.map { it[2].toInt() }
        assertEquals(listOf(48, 52, 55, 60, 64, 48, 52, 55, 64, 48, 52, 55, 60, 64), strings.take(14))
        silencedBy { click(R.id.seq_stop) }
    }

    @Test
    fun paletteSwitchesRowsAndKeepsSets() {
        start(BassLoopMaker::class.java)
        enter(0, 0, "L 5th")
        palette { degree(it, "b1_4th", "b0_7th", "b0_5th") }
        // Rows follow; a degree used in the pattern stays on
        val rows = listOf("H Root", "7th", "5th", "4th", "3rd", "Root", "L 5th", "On")
        assertEquals(rows, rows())
        palette { p ->
            val slots = p.findViewById<LinearLayout>(R.id.quickSetLayout).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }.filterIsInstance<Button>()
            // Ten quick-set buttons, tagged "1" to "10".
            assertEquals((1..10).map { "$it" }, slots.map { it.tag })
            // A long press stores the current degrees in quick set 3.
            slots[2].performLongClick(); idle()
            assertEquals("Quick set 3 is saved", toast())
            click(R.id.chordMode, p); assertFalse(shows(p, "b1_4th"))
            // Pressing quick set 3 brings back the 4th that chord mode had turned off.
            slots[2].performClick(); idle(); assertTrue(shows(p, "b1_4th"))
            // Set default keeps the set; Call default brings it back
            click(R.id.setDefault, p); answer()
            click(R.id.noteMode, p); assertTrue(shows(p, "b2_4th"))
            click(R.id.callDefault, p); answer()
            assertEquals(true to false, shows(p, "b1_4th") to shows(p, "b2_4th"))
        }
        // Closing the palette after the quick-set steps leaves the editor's rows as they were.
        assertEquals(rows, rows())
    }
}

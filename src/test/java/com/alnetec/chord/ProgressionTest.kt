/*
 * Robolectric tests that drive the Progression screen from the launcher, through its category
 * levels, description PDF, playable examples and favourites list. Each test calls start(), then
 * walks the list through tap, fab and back, and checks both the rows shown and the lines the synth
 * writes to the log file. The log is only ever appended to, so helpers note its size before an
 * action and read only the lines after it. Playback checks run the main looper in step with the
 * wall clock through realTime, so timing is measured in real milliseconds.
 */
package com.alnetec.chord

import android.app.Instrumentation
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.activity.progression.AudioAdapter
import com.alnetec.loopmaker.activity.progression.FavorPopup
import com.alnetec.loopmaker.activity.progression.Progression
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.loopmaker.support.util.DescActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Issue 4: browsing, descriptions, examples and favourites in Progression, from the launcher. */
@RunWith(RobolectricTestRunner::class)
class ProgressionTest {
    private lateinit var p: Progression
    /**
     * The synth log named by the FLUIDSYNTH_LOG environment variable; tests only read it.
     */
    private val log = File(System.getenv("FLUIDSYNTH_LOG"))
    /**
     * A missing log counts as empty, so a size taken before the first write is 0 and later drops
     * still line up.
     */
    private fun logLines() = if (log.exists()) log.readLines() else emptyList()
    /**
     * Both getters look the view up again on each use, so they follow whichever Progression the
     * last start() set.
     */
    private val list get() = p.findViewById<RecyclerView>(R.id.recyclerView)
    private val header get() = p.findViewById<TextView>(R.id.cate_view)

    /**
     * The main looper is paused under Robolectric, so posted work runs only when this advances its
     * clock by ms.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The idle lets the first screen's posted layout and setup work run before any assertion.
     */
    private fun start() { p = Phone.start(ChordProgression::class.java) as Progression; idle() }
    /**
     * Depth-first, in child order, so the texts come out in screen order; isShown also drops views
     * under a hidden parent.
     */
    private fun views(v: View): List<TextView> = when (v) {
        is TextView -> if (v.isShown) listOf(v) else emptyList()
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it)) }
        else -> emptyList()
    }
    private fun shown(v: View = list) = views(v).map { it.text.toString() }
    /** The row view showing [text] that takes clicks ([long]: long clicks). */
    private fun rowOf(text: String, long: Boolean = false): View {
        // Throws NoSuchElementException if no shown text matches, which fails the test at the
        // missing row.
        var v: View = views(list).first { it.text.toString() == text }
        // The matched TextView usually has no listener of its own, so this climbs parents until
        // one handles a click or a long click.
        while (!(if (long) v.isLongClickable else v.hasOnClickListeners())) v = v.parent as View
        return v
    }
    private fun tap(text: String) { rowOf(text).performClick(); idle() }
    private fun fab(id: Int) { p.findViewById<View>(id).performClick(); idle() }
    private fun back() { p.onBackPressed(); idle() }
    /** Runs the main looper in step with the real clock for [ms], calling [each] with the time passed. */
    private fun realTime(ms: Long, each: (Long) -> Unit = {}) {
        // Wall-clock start, used to measure how much real time has passed.
        val t0 = System.nanoTime()
        // Looper-clock start; idleFor moves SystemClock.uptimeMillis forward.
        val f0 = SystemClock.uptimeMillis()
        while (true) {
            // Elapsed real time in whole milliseconds.
            val e = (System.nanoTime() - t0) / 1_000_000
            if (e >= ms) return
            (e - (SystemClock.uptimeMillis() - f0)).let { if (it > 0) idle(it) }
            each(e)
            // The sleep lets background threads, such as playback, run and log in real time
            // between looper steps.
            Thread.sleep(20)
        }
    }
    /**
     * Throws if the position is not bound; rows 0 to 2 are on screen in these tests.
     */
    private fun row(i: Int) = list.findViewHolderForAdapterPosition(i) as AudioAdapter.ViewHolder
    /**
     * Path from the top level to the examples of the I IV V category.
     */
    private fun toExamples(name: String) { tap("Major Key I"); tap("I IV V"); tap(name) }

    @Test
    fun categoriesStepDownAndBackUp() {
        // Taken before start() so that the boot lines can be split from everything logged earlier.
        val n0 = logLines().size
        start()
        // Job 5: Gateway set Config and the synth up before Progression sent its volumes
        val boot = logLines().drop(n0)
        assertEquals("chord", Config.APP_NAME)
        // Engine creation must come before the first "initiate " line, and that line must come
        // before the first master volume.
        assertTrue(boot.indexOf("createEngine") < boot.indexOfFirst { it.startsWith("initiate ") } &&
                boot.indexOfFirst { it.startsWith("initiate ") } < boot.indexOfFirst { it.startsWith("changeMasterVol") })

        assertEquals(listOf("Major Key I", "Minor Key"), shown())
        assertEquals(View.GONE, header.visibility)
        tap("Major Key I")
        assertEquals(listOf("I IV V", "ii V I"), shown())
        assertEquals("Major Key I", header.text.toString())
        tap("I IV V")
        // The third level lists a description row first and then the examples.
        assertEquals(listOf("How to read the progressions", "I - IV - V - I", "I - V - IV - I"), shown())
        assertEquals("Major Key I > I IV V", header.text.toString())
        val out = ContextCompat.getColor(p, R.color.colorTextOut)
        // Only the third row, "I - V - IV - I", is drawn in colorTextOut.
        assertEquals(listOf(false, false, true), views(list).map { it.currentTextColor == out })
        back()
        assertEquals(listOf("I IV V", "ii V I"), shown())
        back()
        assertEquals(listOf("Major Key I", "Minor Key"), shown())
        tap("Minor Key")
        assertEquals(listOf("i iv v", "i VI VII"), shown())
        tap("i VI VII")
        assertEquals("Minor Key > i VI VII", header.text.toString())
        // Home jumps from the deepest level straight back to the top categories.
        fab(R.id.fab_home)
        assertEquals(listOf("Major Key I", "Minor Key"), shown())
        // At the top level, the first Back only shows a toast; the second one finishes the
        // activity.
        back()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertTrue(!p.isFinishing)
        back()
        assertTrue(p.isFinishing)
    }

    @Test
    fun descriptionRowOpensItsPdf() {
        start()
        toExamples("How to read the progressions")
        // The examples level is recorded in the static CURRENT_MODE.
        assertEquals(Progression.MODE_CATE_3, Progression.CURRENT_MODE)
        val desc = Phone.follow(p)
        assertTrue(desc is DescActivity)
        assertEquals("desc_major.pdf", desc.intent.getStringExtra("file"))
        // The description activity passes the file on to a viewer with ACTION_VIEW and the PDF
        // type.
        val view = shadowOf(desc).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertTrue(view.data.toString().endsWith("desc_major.pdf"))
        // The asset is copied into the cache dir byte for byte before it is shown.
        val copy = File(desc.cacheDir, "desc_major.pdf").readBytes()
        assertTrue(copy.contentEquals(desc.assets.open("desc_major.pdf").readBytes()))
    }

    /** Pitch classes of the noteOn lines on [chan] among [lines]. */
    private fun pcs(lines: List<String>, chan: Int) =
        lines.map { it.split(" ") }.filter { it[0] == "noteOn" && it[1] == "$chan" }.map { it[2].toInt() % 12 }.toSet()

    /** Plays example 1, runs [stop], then checks every channel went silent and nothing sounds later. */
    private fun playThen(stop: () -> Unit) {
        // Example 1 sits at adapter position 1, just after the title row.
        row(1).play.performClick()
        val n = logLines().size
        realTime(800)
        // Keys (channel 1) must have sounded within 800 ms before stop is tried.
        assertTrue(logLines().drop(n).any { it.startsWith("noteOn 1 ") })
        stopsWith(n, stop)
    }

    private fun stopsWith(n: Int, stop: () -> Unit) {
        stop()
        val after = logLines().drop(n)
        // Every one of the 16 channels, 0 to 15, must get at least one allSoundOff after the stop.
        assertEquals((0..15).toList(), after.filter { it.startsWith("allSoundOff ") }.map { it.split(" ")[1].toInt() }.distinct().sorted())
        val m = logLines().size
        // A further 600 ms of real time must pass with no new noteOn.
        realTime(600)
        assertEquals(emptyList<String>(), logLines().drop(m).filter { it.startsWith("noteOn") })
    }

    @Test
    fun examplePlaysStopsAndOpens() {
        start()
        toExamples("I - IV - V - I")
        assertEquals("I - IV - V - I", row(0).title.text.toString())
        assertEquals(listOf("C", "F", "G", "C"), shown(row(1).chords))
        val ex2 = shown(row(2).chords)
        assertEquals(listOf("G", "C", "G"), listOf(ex2[0], ex2[1], ex2[3]))
        // Example 2's third chord is some D chord with a suffix, so only its root letter is fixed.
        assertTrue(ex2[2], ex2[2].startsWith("D") && ex2[2].length > 1)
        // Play example 1 (C F G C at 100 BPM: a beat is 600 ms, a bar 2400 ms) in real time
        val n = logLines().size
        row(1).play.performClick()
        // Each log line is paired with the wall-clock ms at which the polling first saw it, to
        // within about 20 ms.
        val arrived = mutableListOf<Pair<Long, String>>()
        var selected1 = listOf<Boolean>()
        realTime(3600) { ms ->
            logLines().drop(n + arrived.size).forEach { arrived.add(ms to it) }
            // At 1500 ms playback is still inside bar 1 (0 to 2400 ms), so only chord 0 should be
            // highlighted.
            if (ms >= 1500 && selected1.isEmpty()) selected1 = (0..3).map { row(1).chords.getChildAt(it).isSelected }
        }
        assertEquals(listOf(true, false, false, false), selected1)
        // At 3600 ms playback is in bar 2 (2400 to 4800 ms).
        assertEquals(listOf(false, true, false, false), (0..3).map { row(1).chords.getChildAt(it).isSelected })
        // Time of the first noteOn on chan whose pitch class is pc; bass is channel 0, so at(0, 5)
        // is the F that opens bar 2.
        fun at(chan: Int, pc: Int) = arrived.first { it.second.startsWith("noteOn $chan ") && pcs(listOf(it.second), chan) == setOf(pc) }.first
        // Bar 1 is everything that arrived before the bass F.
        val bar1 = arrived.filter { it.first < at(0, 5) }.map { it.second }
        // Keys play C, E and G (0, 4, 7) in bar 1.
        assertEquals(setOf(0, 4, 7), pcs(bar1, 1))
        assertEquals(setOf(0), pcs(bar1, 0))
        assertTrue(arrived.any { it.second.startsWith("noteOn 1 ") && pcs(listOf(it.second), 1) == setOf(5) })
        val barMs = at(0, 5) - at(0, 0)
        // 2400 ms expected, with 400 ms allowed either way.
        assertTrue("bar took $barMs ms", barMs in 2000..2800)
        // Channel 9 carries the beat clicks.
        val clicks = arrived.filter { it.second.startsWith("noteOn 9 ") }.map { it.first }
        assertTrue(clicks.size >= 5)
        // The mean click gap; for example, 6 clicks across 3000 ms gives 600 ms.
        val beatMs = (clicks.last() - clicks.first()) / (clicks.size - 1)
        assertTrue("beat took $beatMs ms", beatMs in 450..750)
        // Stop by its button, by leaving the list, by Back and by onPause
        stopsWith(n) { row(1).play.performClick(); idle() }
        playThen { fab(R.id.fab_favor) }
        // Back from favourites returns to the examples that were left.
        back()
        assertEquals("I - IV - V - I", row(0).title.text.toString())
        playThen { back() }
        // Back left the examples, so re-enter them to test onPause.
        tap("I - IV - V - I")
        playThen { Instrumentation().callActivityOnPause(p) }
        // Open example 2 in the song player
        row(2).open.performClick()
        // The open button starts the song player with the "exercise" action and example 2's
        // chords.
        val song = Phone.follow(p) as PlayerSong
        assertEquals("exercise", song.intent.action)
        idle()
        val texts = Phone.texts(song.window.decorView)
        assertTrue(texts.toString(), "I - IV - V - I" in texts)
        // The roots must match example 2's shown chords: G C D G.
        assertEquals(listOf("G", "C", "D", "G"), song.chordList.values.map { it.root })
        assertTrue(texts.toString(), texts.containsAll(shown(row(2).chords)))
    }

    @Test
    fun favouritesAddListOpenEditDelete() {
        // Favourites built up by other tests are not cleared here; the first add expects "Added".
        start()
        toExamples("I - IV - V - I")
        row(0).title.performLongClick()
        assertEquals("Added", ShadowToast.getTextOfLatestToast())
        // A second long press on the same progression is refused with the toast text as shown.
        row(0).title.performLongClick()
        assertEquals("Aleady exist", ShadowToast.getTextOfLatestToast())
        back()
        tap("I - V - IV - I")
        row(0).title.performLongClick()
        assertEquals("Added", ShadowToast.getTextOfLatestToast())
        fab(R.id.fab_favor)
        assertTrue(header.text.startsWith("Add: Long click"))
        // Each favourite shows its number, starting at 0, above its name.
        assertEquals(listOf("0", "I - IV - V - I", "0", "I - V - IV - I"), shown())
        // A long press opens FavorPopup; its result reloads the list
        fun edit(name: String, act: (FavorPopup) -> Unit) {
            rowOf(name, true).performLongClick()
            // The request intent is peeked before follow takes it, so that the result can be
            // routed back to p.
            val intent = shadowOf(p).peekNextStartedActivityForResult().intent
            val popup = Phone.follow(p) as FavorPopup
            act(popup)
            assertTrue(popup.isFinishing)
            // Results are handed back by hand through receiveResult, and the list reloads from
            // them.
            shadowOf(p).receiveResult(intent, shadowOf(popup).resultCode, shadowOf(popup).resultIntent)
            idle()
        }
        edit("I - IV - V - I") {
            it.findViewById<EditText>(R.id.newNumEdit).setText("5")
            it.findViewById<EditText>(R.id.newNameEdit).setText("Five")
            it.findViewById<Button>(R.id.modiBtn).performClick()
        }
        // Renumbered to 5, the edited entry now sorts after the one still at 0.
        assertEquals(listOf("0", "I - V - IV - I", "5", "Five"), shown())
        edit("I - V - IV - I") {
            it.findViewById<EditText>(R.id.newNumEdit).setText("9")
            // Pressing Done on the keyboard saves just as the modify button does.
            it.findViewById<EditText>(R.id.newNameEdit).apply { setText("Nine") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        assertEquals(listOf("5", "Five", "9", "Nine"), shown())
        edit("Nine") {
            it.findViewById<EditText>(R.id.newNameEdit).setText("Other")
            it.findViewById<Button>(R.id.cancelBtn).performClick()
        }
        assertEquals(listOf("5", "Five", "9", "Nine"), shown())
        // Delete removes the entry and shows "removed".
        edit("Five") { it.findViewById<Button>(R.id.delBtn).performClick() }
        assertEquals("removed", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("9", "Nine"), shown())
        // A tap opens its examples; Back returns to the favourites
        tap("Nine")
        assertEquals("I - V - IV - I", row(0).title.text.toString())
        // A favourite opens at the examples level with the header of the path it was saved from.
        assertEquals("Major Key I > I IV V", header.text.toString())
        back()
        assertEquals(listOf("9", "Nine"), shown())
        // Home after a favourite's examples: Back from a browsed progression goes up to its category
        tap("Nine")
        fab(R.id.fab_home)
        toExamples("I - IV - V - I")
        back()
        // After Home and browsing, Back goes up to the browsed category, not to the favourites.
        assertEquals(listOf("How to read the progressions", "I - IV - V - I", "I - V - IV - I"), shown())
    }
}

package com.alnetec.loopmaker

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.bass.BassLoopMaker
import com.alnetec.chord.Phone
import com.alnetec.guitar.GuitarLoopMaker
import com.alnetec.keyboard.KeyboardLoopMaker
import com.alnetec.loopmaker.activity.loop.LoopActivity
import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.loopmaker.support.setting.InstruActivity
import com.alnetec.sequencer.Sequencer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import javax.sound.midi.MetaMessage
import javax.sound.midi.MidiSystem
import javax.sound.midi.ShortMessage

/** Issue 9: the song player of the bass, guitar and keyboard loop makers, with loops, song files and export. */
@RunWith(RobolectricTestRunner::class)
class LoopSongTest {
    /**
     * Each launcher is paired with the MIDI channel its instrument plays on. That number also
     * indexes its track among the exported tracks after the conductor track.
     */
    private val apps = listOf(BassLoopMaker::class.java to 0, KeyboardLoopMaker::class.java to 1, GuitarLoopMaker::class.java to 2)
    /**
     * The FLUIDSYNTH_LOG environment variable must be set. File rejects a null path, so the class
     * cannot be built without it.
     */
    private val log = File(System.getenv("FLUIDSYNTH_LOG"))
    /**
     * A log that does not exist yet reads as no lines, so counts taken before the first write
     * start at zero.
     */
    private fun logLines() = if (log.exists()) log.readLines() else emptyList()
    /**
     * Advances only Robolectric's main looper clock and runs the work that falls due; no wall time
     * passes.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Alternates 50 ms of looper time with 50 ms of real sleep, so posted UI work and the
     * real-time synth both move on. The count is ms / 50 steps, so 700 gives 14 steps, and
     * anything under 50 does nothing.
     */
    private fun realTime(ms: Int) = repeat(ms / 50) { idle(50); Thread.sleep(50) }
    /**
     * Collects matching views depth-first in layout order. A view that matches is not searched
     * further.
     */
    private fun <T : View> all(v: View, c: Class<T>): List<T> = when {
        c.isInstance(v) -> listOf(c.cast(v)!!)
        v is ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it), c) }
        else -> emptyList()
    }
    /**
     * Sends a press and a release at point (1, 1) through touch dispatch rather than performClick.
     */
    private fun touch(v: View) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), it, 1f, 1f, 0))
    }
    /**
     * The 100 ms idle lets any work posted by the click finish before the next assertion.
     */
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }

    private lateinit var ps: PlayerSequence
    private lateinit var s: PlayerSong
    /**
     * Slots are the EditTexts under chordTable in layout order, so list index i is slot i.
     */
    private fun slots() = all(s.findViewById(R.id.chordTable), EditText::class.java)
    private fun slotTexts() = slots().map { it.text.toString() }
    /**
     * Reads the loop cell that the player table pairs with chord slot i.
     */
    private fun loopText(i: Int) = s.playerTable.getLoopSlot(slots()[i]).text.toString()
    /**
     * Focusing the slot first decides where the pad presses land. The root button is found by its
     * text and the quality button by its tag, such as "ma".
     */
    private fun chord(slot: Int, root: String, quality: String) {
        slots()[slot].requestFocus()
        touch(all(s.findViewById(R.id.bassLayout), Button::class.java).first { it.text == root })
        touch(all(s.findViewById(R.id.qualityLayout), Button::class.java).first { it.tag == quality })
        idle()
    }

    /** Launcher -> PlayerSequence, with the app's demo loops saved as loops, -> song button -> PlayerSong with C | F. */
    private fun song(launcher: Class<out Activity>): List<String> {
        ps = Phone.start(launcher) as PlayerSequence
        val names = mutableListOf<String>()
        // The names are kept in _id order, so names[r] is the loop the tests expect in row r of
        // the loop chooser.
        ps.database.rawQuery("SELECT name, song FROM demosong ORDER BY _id", null).use { c ->
            while (c.moveToNext()) ps.loopDb.execSQL("INSERT INTO `${Config.loopTable}` (`loop`) VALUES (?)", arrayOf(c.getString(1))).also { names.add(c.getString(0)) }
        }
        click(ps, R.id.song)
        // PlayerSong is built from the intent that ps started; the idle lets it lay out before
        // chords are entered.
        s = Phone.follow(ps) as PlayerSong; idle()
        chord(0, "C", "ma"); chord(1, "F", "ma")
        return names
    }

    /** Builds the screen [from] asked a result of, lets [act] answer on it, and hands the answer back. */
    private fun answer(from: Activity, act: (Activity) -> Unit): Activity {
        // The request is peeked, not consumed, before the target is built, so its intent can be
        // passed back with the result.
        val req = shadowOf(from).peekNextStartedActivityForResult()
        val to = Phone.follow(from); idle()
        act(to); idle()
        // Delivers the result code and intent that the target set back to the screen that asked
        // for them.
        shadowOf(from).receiveResult(req.intent, shadowOf(to).resultCode, shadowOf(to).resultIntent); idle()
        return to
    }
    /**
     * Focuses the slot so that the chosen loop lands there. It returns every text the chooser list
     * showed, then clicks the info view of the given row.
     */
    private fun pickLoop(slot: Int, row: Int): List<String> {
        slots()[slot].requestFocus()
        click(s, R.id.addLoopBtn)
        var shown = listOf<String>()
        answer(s) { la ->
            assertTrue(la is LoopActivity)
            // RecyclerView only binds holders after measure and layout, so
            // findViewHolderForAdapterPosition needs this first. The 1000 × 2000 size leaves room
            // for the rows.
            val list = la.findViewById<RecyclerView>(R.id.loopList).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
            shown = Phone.texts(list)
            list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.loopInfor).performClick()
        }
        return shown
    }
    /**
     * The click runs before answer() peeks at the started request. The naming screen takes the
     * text and IME done. With over set, the overwrite dialog is confirmed.
     */
    private fun name(id: Int, text: String, over: Boolean = false) = answer(s.also { click(it, id) }) { n ->
        n.findViewById<EditText>(R.id.nameEt).apply { setText(text); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        if (over) (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
    /**
     * Pitch classes of the noteOn lines on one channel. For example, "noteOn 0 52 …" gives 52 % 12
     * = 4.
     */
    private fun pcs(lines: List<String>, chan: Int) =
        lines.map { it.split(" ") }.filter { it[0] == "noteOn" && it[1] == "$chan" }.map { it[2].toInt() % 12 }.toSet()

    @Test
    fun loopsAreSetRemovedAndModifiedOnTheFocusedSlot() = apps.forEach { (app, _) ->
        val names = song(app)
        assertEquals(listOf("C", "F", "", ""), slotTexts().take(4))
        assertTrue(pickLoop(1, 1).containsAll(names))
        // Only the focused slot 1 receives the loop; slot 0 stays empty.
        assertEquals(listOf("", names[1]), listOf(loopText(0), loopText(1)))
        // Removes the loop of the focused slot, which is still slot 1, leaving the song with no
        // loops at all.
        click(s, R.id.delLoop)
        assertEquals("", loopText(1))
        assertTrue(s.loopList.isEmpty())
        pickLoop(1, 0)
        assertEquals(names[0], loopText(1))
        click(s, R.id.modiLoop)
        // The modify screen is PlayerSequence opened with the loop. Its chord is set to minor, and
        // the song button closes it and returns the changed loop.
        answer(s) { seq ->
            assertEquals("modify", seq.intent.action)
            assertTrue(seq is PlayerSequence && Phone.texts(seq.window.decorView).contains(names[0]))
            click(seq, R.id.chordView); click(seq, R.id.chord_mi)
            click(seq, R.id.song)
            assertTrue(seq.isFinishing)
        }
        // Loop keys read bar:beat:tick, so slot 1 is bar 2, beat 1, tick 0.
        assertEquals(listOf("2:1:0"), s.loopList.keys.map { it.toString() })
        assertTrue(s.loopList.firstEntry().value.contains("\"sampleChord\":\"C:mi:C\""))
        assertEquals(names[0], loopText(1))
    }

    @Test
    fun eachBarPlaysItsLoopInItsChordOnTheAppsChannel() = apps.forEach { (app, chan) ->
        song(app)
        pickLoop(0, 0)
        click(s, R.id.preBarView); click(s, R.id.preBar0)
        val bpm = s.findViewById<SeekBar>(R.id.bpmSeekBar)
        repeat(20) { bpm.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
        assertEquals(220, s.BPM)
        // fromTop is off at first: play starts at the focused slot, bar 2 (F); then on: from bar 1 (C)
        for ((fromSlot, root) in listOf(1 to 5, 0 to 0)) {
            // Slot 1 is focused each round; fromTop decides whether play starts there or at the
            // top.
            slots()[1].requestFocus()
            val left = slots().indexOfFirst { it.isSelected } // the slot lit when the last play stopped
            // Only lines written after this count belong to this round.
            val n = logLines().size
            click(s, R.id.seq_play)
            val lit = mutableListOf<Int>()
            repeat(40) { realTime(50); lit.add(slots().indexOfFirst { it.isSelected }) } // bar 2 comes 1.1 s after bar 1
            val played = logLines().drop(n)
            // beat1 is every played line before the first "noteOn 9 33" line.
            val beat1 = played.takeWhile { !it.startsWith("noteOn 9 33") }
            // C major {0, 4, 7} when starting from bar 1, F major {5, 9, 0} when starting from bar
            // 2.
            val tones = if (root == 0) setOf(0, 4, 7) else setOf(5, 9, 0)
            assertTrue(root in pcs(beat1, chan) && tones.containsAll(pcs(beat1, chan)))
            // The channels heard on beat 1 are the app's own channel plus its fixed companions.
            // For example, the guitar app (2) gives {0, 1, 9} plus 2, which is {0, 1, 2, 9}.
            val subs = mapOf(0 to setOf(1, 9), 1 to setOf(0, 9), 2 to setOf(0, 1, 9))[chan]!! + chan
            assertEquals(subs, beat1.filter { it.startsWith("noteOn") }.map { it.split(" ")[1].toInt() }.toSet())
            // Starting from bar 1, the 2 s of listening reaches bar 2, so F (5) must appear as
            // well.
            if (root == 0) assertTrue(5 in pcs(played, chan))
            // Slots that were not lit (-1) are dropped. A first lit slot that is only the one left
            // lit by the last stop is dropped too, unless it is also the start slot.
            val order = lit.filter { it >= 0 }.distinct().let { if (left != fromSlot && it[0] == left) it.drop(1) else it }
            assertEquals(listOf(fromSlot, fromSlot + 1), order.take(2))
            click(s, R.id.seq_stop)
            // Stop sends allSoundOff on all 16 channels.
            assertEquals((0..15).toList(), logLines().drop(n).filter { it.startsWith("allSoundOff ") }.map { it.split(" ")[1].toInt() }.distinct().sorted())
            val m = logLines().size
            realTime(700)
            // No noteOn may come after stop, even with real time passing.
            assertEquals(emptyList<String>(), logLines().drop(m).filter { it.startsWith("noteOn") })
            click(s, R.id.volCtrl) // the setting turned on, then back off for the next app (one prefs file in this run)
            val settings = Phone.follow(s) as InstruActivity
            // The back key closes the settings screen, with the switch flipped each round.
            settings.findViewById<View>(R.id.fromTopSw).performClick(); settings.onBackPressed(); idle()
        }
    }

    @Test
    fun songIsSavedAsPlsAndOpenedBack() = apps.forEach { (app, _) ->
        val names = song(app)
        pickLoop(0, 1)
        // The instrument name, such as "bass", also serves as the file name.
        val tune = Sequencer.mainInst
        name(R.id.save_db, tune)
        assertEquals("$tune.pls is saved.", ShadowToast.getTextOfLatestToast())
        val file = File(Gateway.STORAGE_DIR, "$tune.pls")
        val json = JSONObject(file.readText())
        assertEquals(tune, json.getJSONObject("songInfors").getString("instrument"))
        // Chord keys are bar:beat:tick, one per filled slot; the values hold root, quality and
        // bass.
        assertEquals("{\"1:1:0\":\"C:ma:C:\",\"2:1:0\":\"F:ma:F:\"}", json.getJSONObject("chordList").toString())
        // Each loopList value is itself a JSON string, so it is parsed a second time.
        assertEquals(names[1], JSONObject(json.getJSONObject("loopList").getString("1:1:0")).getJSONObject("loopInfors").getString("loopName"))
        chord(2, "G", "ma")
        name(R.id.save_db, tune, over = true)
        assertEquals("The same name exists. Overwrite?", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // The second save, confirmed at the overwrite prompt, replaced the file and now holds the
        // added G in slot 3.
        assertTrue(file.readText().contains("\"3:1:0\":\"G:ma:G:\""))
        click(s, R.id.refresh)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(listOf("1", "", "", ""), slotTexts().take(4))
        // A .txt copy with the same content is rejected by its extension first. The .pls file then
        // opens, so the closing assertions see its content loaded.
        for ((f, toast) in listOf(File(Gateway.STORAGE_DIR, "$tune.txt").apply { writeText(file.readText()) } to
                "!Not a correct file type. \nPlease choose '.pls' file.", file to "$tune.pls is opened.")) {
            click(s, R.id.open_db)
            val req = shadowOf(s).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CHOOSER, req.intent.action)
            // Stands in for the system chooser by returning a file URI directly.
            shadowOf(s).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f))); idle()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        assertEquals(listOf("C", "F", "G", ""), slotTexts())
        assertEquals(names[1], loopText(0))
    }

    @Test
    fun exportWritesTheTracksAsPlayedAndStops() = apps.forEach { (app, chan) ->
        song(app)
        pickLoop(0, 0)
        val tune = Sequencer.mainInst
        name(R.id.export, tune)
        assertEquals("$tune.mid Exported", ShadowToast.getTextOfLatestToast())
        // Export leaves the player stopped, with the play button showing again.
        assertFalse(s.IS_RUNNING)
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.seq_play).visibility)
        // conductor (tempo, 4/4), then bass (ch 0), keyboard (1), guitar (2) and drum (9) tracks
        val tracks = MidiSystem.getSequence(File(Gateway.STORAGE_DIR, "$tune.mid")).tracks
        val meta = (0 until tracks[0].size()).mapNotNull { tracks[0].get(it).message as? MetaMessage }
        // The time signature meta event (0x58) stores the numerator and then the denominator as a
        // power of two, so 4, 2 means 4/4.
        assertEquals(listOf(4, 2), meta.first { it.type == 0x58 }.data.take(2).map { it.toInt() })
        // 0x51 is the set-tempo meta event.
        assertTrue(meta.any { it.type == 0x51 })
        // Only note-ons with velocity above zero count, since a velocity-zero note-on ends a note
        // in MIDI. After dropping the conductor track, ons[c] is channel c's track for c = 0..2,
        // and ons[3] is the drum track.
        val ons = tracks.drop(1).map { t -> (0 until t.size()).map { t.get(it) }.filter { (it.message as? ShortMessage)?.let { m -> m.command == ShortMessage.NOTE_ON && m.data2 > 0 } == true } }
        assertEquals(24, ons[3].size) // clicks: two count-in bars and four bars
        // Tracks with notes per app: bass and keyboard for the bass and keyboard apps, all three
        // for the guitar app.
        val sounding = mapOf(0 to setOf(0, 1), 1 to setOf(0, 1), 2 to setOf(0, 1, 2))[chan]!!
        assertEquals(sounding, (0..2).filter { ons[it].isNotEmpty() }.toSet())
        // the app's track holds the loop in C in bar 1 and in F in bar 2, as played live
        fun pcs(t: Int, bar: Long) = ons[t].filter { (it.tick - 2 * 1920) / 1920 == bar }.map { (it.message as ShortMessage).data1 % 12 }.toSet()
        assertTrue(0 in pcs(chan, 0) && setOf(0, 4, 7).containsAll(pcs(chan, 0)))
        assertTrue(5 in pcs(chan, 1) && setOf(5, 9, 0).containsAll(pcs(chan, 1)))
        // In the keyboard and guitar apps, the bass track plays just the chord roots: C, then F.
        if (chan != 0) assertEquals(listOf(setOf(0), setOf(5)), listOf(pcs(0, 0), pcs(0, 1)))
        val m = logLines().size
        realTime(600)
        // Export must not leave anything sounding.
        assertEquals(emptyList<String>(), logLines().drop(m).filter { it.startsWith("noteOn") })
    }

    @Test
    fun backReturnsToTheLoopEditor() = apps.forEach { (app, _) ->
        song(app)
        click(s, R.id.preBarView)
        // Opening the pop-up starts no activity, so whatever is queued now must still be queued
        // after the first back.
        val last = shadowOf(s).peekNextStartedActivity()
        // The first back only closes the open pop-up.
        s.onBackPressed(); idle()
        assertEquals(View.GONE, s.findViewById<View>(R.id.preBarPop).visibility)
        assertTrue(last === shadowOf(s).peekNextStartedActivity())
        s.onBackPressed(); idle()
        // The second back returns to the loop editor. REORDER_TO_FRONT brings an existing
        // PlayerSequence forward rather than adding one.
        val next = shadowOf(s).nextStartedActivity
        assertEquals(PlayerSequence::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, next.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    }

    @Test
    fun songNotesKeepTheirChordAndAChordDelayedOntoTheBeatPlays() {
        song(BassLoopMaker::class.java)
        pickLoop(0, 0)
        name(R.id.save_db, "t")
        val file = File(Gateway.STORAGE_DIR, "t.pls")
        val json = JSONObject(file.readText())
        // a one-bar loop: a syncopated root and a plain 3rd on beat 1; G on bar 2's offbeat, an eighth late
        val loops = json.getJSONObject("loopList")
        // sampleBar 1 makes the loop one bar long. The pattern value is a JSON string from note
        // key to velocity:length:start:end:tech:octave; key "0" carries tech 1000 and key "4" tech
        // 0.
        loops.put("1:1:0", JSONObject(loops.getString("1:1:0")).apply { getJSONObject("loopInfors").put("sampleBar", 1)
            put("pattern", JSONObject().put("1:1:0", JSONObject().put("0", "90:120:0:0:1000:1").put("4", "90:120:0:0:0:1").toString())) }.toString())
        json.getJSONObject("chordList").put("2:1:240", "G:ma:G:del8")
        file.writeText(json.toString())
        click(s, R.id.open_db)
        // Opens the edited file directly through the chooser result, without the loop chooser.
        shadowOf(s).receiveResult(shadowOf(s).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))); idle()
        name(R.id.export, "t")
        val tracks = MidiSystem.getSequence(File(Gateway.STORAGE_DIR, "t.mid")).tracks
        // Same bar counting as in the export test, over any track index; index 1 is the channel 0
        // bass track.
        fun pcs(t: Int, bar: Long) = (0 until tracks[t].size()).map { tracks[t].get(it) }.filter { (it.message as? ShortMessage)?.let { m -> m.command == ShortMessage.NOTE_ON && m.data2 > 0 } == true }
            .filter { (it.tick - 2 * 1920) / 1920 == bar }.map { (it.message as ShortMessage).data1 % 12 }.toSet()
        // bar 1 in C: the root anticipates F, the 3rd stays E
        assertEquals(setOf(5, 4), pcs(1, 0))
        // the sub chord (channel 1) changes to G on bar 2's second beat
        assertTrue(11 in pcs(2, 1))
    }

    /** A loop on a sixteenth shows in the eighth that holds it. */
    @Test
    fun loopOnASixteenthShowsInItsEighth() {
        val names = song(BassLoopMaker::class.java)
        // In the sixteenth view, slot 1 of bar 1 is tick 120.
        click(s, R.id.v_16)
        pickLoop(1, 0) // 1:1:120
        // In the eighth view, slot 0 covers ticks 0 to 239, so the loop at tick 120 shows there.
        click(s, R.id.v_8)
        assertEquals(names[0], loopText(0))
    }
}

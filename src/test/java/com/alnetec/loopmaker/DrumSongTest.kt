/*
 * Drives the drum song screen as a user would, using the shared steps from DrumSteps. Each test
 * first saves loops in the drum editor, opens the song screen from its song button, and fills rows
 * by picking from the loop list. It then reads the table back through the bound row views and
 * checks the synth log for what was played. The tests cover row editing, start row, preview and
 * playback, editing a row's loop, and saving, reopening and MIDI export of a song. They also cover
 * bad input files.
 */
package com.alnetec.loopmaker

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.activity.sequence.drum.DrumSequence
import com.alnetec.loopmaker.activity.song.drum.DrumSong
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import java.io.File
import javax.sound.midi.MetaMessage
import javax.sound.midi.MidiSystem
import javax.sound.midi.ShortMessage

/** Issue 8, jobs 4-5: the drum song (DrumSong), reached from the drum editor's song button. */
@RunWith(RobolectricTestRunner::class)
class DrumSongTest : DrumSteps() {
    /**
     * Returns the item view of the row shown at adapter position i. The `!!` fails the test if
     * that row is not currently bound, so every helper built on it needs the row to be on screen.
     */
    private fun row(s: DrumSong, i: Int): View = s.loopTableView.findViewHolderForAdapterPosition(i)!!.itemView
    private fun cellText(s: DrumSong, i: Int, id: Int) = row(s, i).findViewById<TextView>(id).text.toString()
    /**
     * Lists the loop name shown in each row, in adapter order. Assertions below compare the whole
     * table with it.
     */
    private fun loops(s: DrumSong) = (0 until s.drumAdapter.itemCount).map { cellText(s, it, R.id.drumLoop) }
    /**
     * Clicks a view inside row i, then runs the main looper so the screen's reaction is applied
     * before the next step.
     */
    private fun click(s: DrumSong, i: Int, id: Int) = row(s, i).findViewById<View>(id).performClick().also { idle() }
    /**
     * Picks an entry from a popup by clicking the touchable child whose text equals the value.
     * `first` throws if no entry has that text.
     */
    private fun choose(s: DrumSong, pop: Int, value: String) =
        (v(s, pop) as ViewGroup).touchables.first { (it as TextView).text == value }.performClick()
    /** Row [pick] of the loop list that [button] opens. */
    private fun pick(s: DrumSong, button: Int, pick: Int) {
        // Opens the loop list from the given song button, taps the loop at position pick, and
        // hands that list's result back to the song screen.
        val list = open(s, button)
        list.findViewById<RecyclerView>(R.id.loopList).findViewHolderForAdapterPosition(pick)!!.itemView.findViewById<View>(R.id.loopInfor).performClick()
        back(s, list)
    }

    @Test
    fun rowsAreAddedInsertedExchangedSetPreviewedPlayedAndModified() {
        val seq = start()
        // Saves two demo loops under their offered names, so the loop list holds "Basic 8 beat" at
        // position 0 and "Four on the floor" at position 1.
        demo(seq, "Basic 8 beat"); name(seq, R.id.save_db, null)
        demo(seq, "Four on the floor"); name(seq, R.id.save_db, null)
        val song = open(seq, R.id.song) as DrumSong
        // Plus appends rows in the order they are picked.
        pick(song, R.id.plusLoop, 0); pick(song, R.id.plusLoop, 1)
        assertEquals(listOf("Basic 8 beat", "Four on the floor"), loops(song))
        assertEquals(listOf("1", "1"), (0..1).map { cellText(song, it, R.id.total) }) // the picked loop's bars
        // Checks row 0 and deletes it, which leaves only "Four on the floor".
        click(song, 0, R.id.checkBox)
        confirm(song, R.id.delete)
        pick(song, R.id.plusLoop, 0) // appended after a delete
        assertEquals(listOf("Four on the floor", "Basic 8 beat"), loops(song))
        click(song, 1, R.id.checkBox)
        pick(song, R.id.insert, 1) // before the checked row
        assertEquals(listOf("Four on the floor", "Four on the floor", "Basic 8 beat"), loops(song))
        click(song, 1, R.id.checkBox); click(song, 1, R.id.checkBox) // unchecked, checked again
        // Exchange puts the picked loop in the checked row 1, giving Four, Basic, Basic.
        pick(song, R.id.exchange, 0)
        assertEquals(listOf("Four on the floor", "Basic 8 beat", "Basic 8 beat"), loops(song))

        // Sets row 0's section to "Intro" and its total to 2, then confirms the total popup closes
        // after a choice.
        click(song, 0, R.id.section); choose(song, R.id.sectionPop, "Intro")
        click(song, 0, R.id.total); choose(song, R.id.totalPop, "2")
        assertEquals(View.GONE, v(song, R.id.totalPop).visibility)
        click(song, 1, R.id.drumLoop) // the start row
        assertEquals(listOf("Intro", "2"), listOf(cellText(song, 0, R.id.section), cellText(song, 0, R.id.total)))
        // The row chosen as start shows its loop name in a fixed highlight colour.
        assertEquals(Color.parseColor("#DC1248"), row(song, 1).findViewById<TextView>(R.id.drumLoop).currentTextColor)

        var at = mark()
        // The first Listen tap shows the info popup with the previewed loop's name and plays its
        // kick. The second tap hides the popup and sends all sound off on channel 9.
        click(song, 0, R.id.listen)
        assertEquals(View.VISIBLE to "Four on the floor", v(song, R.id.inforPop).visibility to text(song, R.id.data_name))
        idle(1000)
        heard(at, "noteOn 9 36 100")
        at = mark()
        click(song, 0, R.id.listen)
        assertEquals(View.GONE, v(song, R.id.inforPop).visibility)
        assertTrue("allSoundOff 9" in since(at))

        click(song, 0, R.id.drumLoop) // start at the top: 2 bars of row 0, then rows 1 and 2
        at = mark()
        v(song, R.id.seq_play).performClick()
        val seen = mutableListOf<String>()
        // Runs about 12 s of looper time in 100 ms steps. At each step it records which row is
        // selected, with its bars and total cells, keeping a new entry only when that text
        // changes.
        repeat(120) {
            idle(100)
            // Waits in real time for the first kick, because the synth keeps its own clock while
            // the looper is advanced by hand.
            if (it == 2) heard(at, "noteOn 9 36 100")
            (0..2).firstOrNull { row(song, it).findViewById<View>(R.id.drumLoop).isSelected }
                ?.let { "$it ${cellText(song, it, R.id.bars)} ${cellText(song, it, R.id.total)}" }
                ?.let { if (seen.lastOrNull() != it) seen += it }
        }
        // Each entry is row, bar within the loop, and repeat out of total. For example, "0 1/1
        // 2/2" is row 0 on its second of two repeats. Playback stops by itself after row 2.
        assertEquals(listOf("0 1/1 1/2", "0 1/1 2/2", "1 1/1 1/1", "2 1/1 1/1"), seen)
        assertFalse(song.IS_RUNNING)

        val edit = open(song, R.id.modiDrumLoop) as DrumSequence // row 1 is still checked
        assertTrue(edit.MODI_MODE)
        cell(edit, 1, 0, 36).performClick() // the kick on beat 1 goes
        v(edit, R.id.song).performClick()
        back(song, edit)
        // Parses the loop JSON stored for row i, taken by position among the map's values. It then
        // parses the step under key "1:1:0", which is itself held as a JSON string.
        val first = { i: Int -> JSONObject(JSONObject(song.drumLoopList.values.toList()[i]).getJSONObject("pattern").getString("1:1:0")) }
        // Row 1 lost its first kick, while row 2 still has it even though it holds the same loop.
        assertEquals(listOf(false, true), listOf(first(1).has("36"), first(2).has("36"))) // only that row changed
    }

    @Test
    fun songIsSavedOpenedAndExportedOnce() {
        val seq = start()
        // Builds a loop with kicks on beat 1 and one sixteenth later, plus a snare on beat 2. The
        // snare then gets velocity 60 and timing +12.
        cell(seq, 1, 0, 36).performClick()
        cell(seq, 1, 120, 36).performClick() // a sixteenth
        cell(seq, 2, 0, 38).performClick()
        editSnare(seq)
        name(seq, R.id.titleTv, "Mine"); name(seq, R.id.save_db, null)
        // Loading the demo replaces the editor's pattern, so "Mine" and "Basic 8 beat" are both
        // stored.
        demo(seq, "Basic 8 beat"); name(seq, R.id.save_db, null) // the editor shows eighths last
        val song = open(seq, R.id.song) as DrumSong
        pick(song, R.id.plusLoop, 0); pick(song, R.id.plusLoop, 1)
        click(song, 0, R.id.total); choose(song, R.id.totalPop, "2")
        name(song, R.id.save_db, "Set list")
        assertEquals("Set list.pls is saved.", getTextOfLatestToast())
        val file = File(Gateway.STORAGE_DIR, "Set list.pls")
        val json = JSONObject(file.readText())
        assertTrue(json.has("songInfors"))
        // Each loop-list key starts with the row index and ends with that row's total. Row 0 was
        // set to 2, so its key is "0::2"; row 1 stayed at 1.
        assertEquals(listOf("0::2", "1::1"), json.getJSONObject("loopList").keys().asSequence().toList())
        confirm(song, R.id.refresh)
        assertEquals(0, song.drumAdapter.itemCount)
        v(song, R.id.open_db).performClick()
        // Answers the file chooser by returning the saved file's URI, as a picker would.
        shadowOf(song).receiveResult(shadowOf(song).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        assertEquals("Set list.pls is opened.", getTextOfLatestToast())
        // Reopening restores both the row's loop name and its total of 2.
        assertEquals(listOf("Mine", "2"), listOf(cellText(song, 0, R.id.drumLoop), cellText(song, 0, R.id.total)))

        name(song, R.id.export, "Set list")
        assertFalse(song.IS_RUNNING)
        // Export must add the extension only once to the typed name.
        assertFalse(File(Gateway.STORAGE_DIR, "Set list.mid.mid").exists())
        val midi = MidiSystem.getSequence(File(Gateway.STORAGE_DIR, "Set list.mid"))
        assertEquals(2, midi.tracks.size)
        val events = { t: Int -> (0 until midi.tracks[t].size()).map { midi.tracks[t].get(it) } }
        assertTrue(events(0).mapNotNull { (it.message as? MetaMessage)?.type }.containsAll(listOf(0x51, 0x58))) // tempo, time signature
        val notes = events(1).filter { (it.message as? ShortMessage)?.run { command == ShortMessage.NOTE_ON && data2 > 0 } == true }
            .map { e -> (e.message as ShortMessage).run { "$channel $data1 $data2 ${e.tick}" } }
        val velo = seq.basicVelo
        // The ticks follow from 1920 per bar and 480 per beat. The second kick is at 120 (a
        // sixteenth), and the snare at 480 + 12 = 492. Row 0's second repeat adds 1920, giving
        // 1920, 2040 and 2412.
        val mine = listOf("9 36 $velo 0", "9 36 $velo 120", "9 38 60 492", "9 36 $velo 1920", "9 36 $velo 2040", "9 38 60 2412") // timing +12 kept
        // Only notes before tick 3840, the end of row 0's two bars, belong to "Mine".
        assertEquals(mine, notes.filter { it.split(" ")[3].toInt() < 3840 })
        assertTrue("9 36 100 3840" in notes) // then the eighth-note loop
        // Listen also steps by the loop's own sixteenths
        val at = mark()
        click(song, 0, R.id.listen)
        val kicks = { since(at).count { it.startsWith("noteOn 9 36 ") } }
        val end = System.currentTimeMillis() + 1500 // the next bar's kick comes after 2.4 s
        // Advances looper and real time together for about 1.5 s. Only the kicks at ticks 0 and
        // 120 fall in that window, so exactly two must be heard.
        while (System.currentTimeMillis() < end) { idle(50); Thread.sleep(50) }
        click(song, 0, R.id.listen)
        assertEquals(2, kicks())
    }

    /** Issue 21: Next from the soft keyboard, a file that is not JSON, a loop without its name. */
    @Test
    fun nextKeyBadFileAndNamelessLoop() {
        val seq = start()
        demo(seq, "Basic 8 beat"); name(seq, R.id.save_db, null)
        val song = open(seq, R.id.song) as DrumSong
        pick(song, R.id.plusLoop, 0)
        val box = v(song, R.id.sectionEt) as EditText
        // Presses Next on the section editor after opening the section cell and then the total
        // cell. No assertion follows, so the test only needs these actions not to throw.
        click(song, 0, R.id.section); box.onEditorAction(EditorInfo.IME_ACTION_NEXT)
        click(song, 0, R.id.total); box.onEditorAction(EditorInfo.IME_ACTION_NEXT)
        // Writes the given text to Bad.pls, then feeds it back through the Open chooser result.
        val openFile = { text: String ->
            val f = File(Gateway.STORAGE_DIR, "Bad.pls").apply { writeText(text) }
            v(song, R.id.open_db).performClick()
            shadowOf(song).receiveResult(shadowOf(song).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
            idle()
        }
        // Takes a copy of the current song's JSON before the bad file is tried, to build a valid
        // file from later.
        val json = JSONObject(song.song_map_json())
        v(song, R.id.seq_play).performClick(); idle()
        // A truncated JSON file fails to open with a toast. It leaves the table unchanged and the
        // playback started just before still running.
        openFile("{\"protocol\": 2, \"loopList\": {")
        assertEquals("Bad.pls open failed", getTextOfLatestToast())
        assertEquals(listOf("Basic 8 beat"), loops(song))
        assertTrue(song.IS_RUNNING)
        v(song, R.id.seq_stop).performClick(); idle()
        val list = json.getJSONObject("loopList")
        val key = list.keys().next()
        // loopList values are JSON strings. The loop is parsed, loopName is removed from its
        // loopInfors, and the result is written back as a string.
        list.put(key, JSONObject(list.getString(key)).apply { getJSONObject("loopInfors").remove("loopName") }.toString())
        openFile(json.toString())
        // A loop with no name still opens: its name cell is blank and its bars read 1.
        assertEquals(listOf("", "1"), listOf(cellText(song, 0, R.id.drumLoop), cellText(song, 0, R.id.bars)))
    }
}

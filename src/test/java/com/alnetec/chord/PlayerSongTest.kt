/*
 * Drives the chord app's song player under Robolectric as a user would, starting from the launcher
 * and going through Progression's sequencer button, and checks what the player shows, stores and
 * sounds. Sound is checked through the log file named by FLUIDSYNTH_LOG: listen records how long
 * the log is, and heard returns the lines written after that point, such as lines that start
 * "noteOn <channel> <key>". The helpers find views by text or tag, send raw touch events, answer
 * the NameActivity screens and, during playback, keep the main looper's clock in step with wall
 * time. Exported files are read back with javax.sound.midi and checked tick by tick.
 */
package com.alnetec.chord

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.activity.progression.Progression
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.loopmaker.support.util.DescActivity
import com.alnetec.sequencer.chaser.BarChaser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import javax.sound.midi.MidiSystem
import javax.sound.midi.ShortMessage

/** The song player, reached from Progression's sequencer button, driven as a user would. */
@RunWith(RobolectricTestRunner::class)
class PlayerSongTest {
    /**
     * FLUIDSYNTH_LOG must be set when the test class is built, because the File constructor
     * rejects null.
     */
    private val log = File(System.getenv("FLUIDSYNTH_LOG"))
    /**
     * The character offset into the log where heard starts reading.
     */
    private var mark = 0
    private lateinit var p: PlayerSong

    private fun listen() { mark = if (log.exists()) log.readText().length else 0 }
    /**
     * A log that does not exist reads as silence.
     */
    private fun heard() = if (log.exists()) log.readText().drop(mark).lines().filter { it.isNotEmpty() } else emptyList()
    /**
     * The space after the channel stops channel 1 from matching lines of channel 10, and field 2
     * of each line is the key.
     */
    private fun ons(ch: Int) = heard().filter { it.startsWith("noteOn $ch ") }.map { it.split(' ')[2].toInt() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Returns the view and all of its descendants, each parent before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    /**
     * Each call starts the app afresh and replaces p.
     */
    private fun player(): PlayerSong {
        val progression = Phone.start(ChordProgression::class.java)
        progression.findViewById<View>(R.id.fab_seq).performClick()
        return (Phone.follow(progression) as PlayerSong).also { p = it; idle() }
    }
    /**
     * Sends a raw event at (0, 0), so the view's own touch handling decides what the event means.
     */
    private fun press(v: View, action: Int) { v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0)) }
    private fun touch(v: View) { press(v, MotionEvent.ACTION_DOWN); press(v, MotionEvent.ACTION_UP) }
    /**
     * Finds a note button by its label inside bassLayout.
     */
    private fun note(name: String) = views(p.findViewById(R.id.bassLayout)).first { it is Button && it.text == name }
    /**
     * A table cell is the EditText tagged with its BarChaser, and tick 0 picks the start of the
     * beat.
     */
    private fun slot(bar: Int, beat: Int = 1) = p.findViewById<View>(R.id.chordTable).findViewWithTag<EditText>(BarChaser(bar, beat, 0))
    private fun text(id: Int) = p.findViewById<TextView>(id).text.toString()
    private fun shown(vararg bars: Int) = bars.map { slot(it).text.toString() }
    /**
     * Counts the cells that the table shows now.
     */
    private fun slots() = views(p.findViewById(R.id.chordTable)).count { it is EditText && it.visibility == View.VISIBLE }
    private fun click(id: Int) { p.findViewById<View>(id).performClick(); idle() }
    /**
     * Kotlin applies && before ||, so this matches a TextView with that text, or any view whose
     * tag is that text.
     */
    private fun pick(pop: Int, text: String) { views(p.findViewById(pop)).first { it is TextView && it.text == text || it.tag == text }.performClick(); idle() }
    /**
     * Enters a chord as a user does: it focuses the cell, touches the root, then touches the
     * quality button, which it finds by tag.
     */
    private fun chord(root: String, q: String, bar: Int, beat: Int = 1) {
        slot(bar, beat).requestFocus(); touch(note(root)); touch(p.findViewById<View>(R.id.qualityLayout).findViewWithTag(q)); idle()
    }
    /**
     * Presses the positive button of the most recent dialog.
     */
    private fun confirm() { idle(); (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
    private fun options() = p.getSharedPreferences("optionSetting", Context.MODE_PRIVATE)

    /** Types [text] into the NameActivity that [from] started last and presses Done. */
    private fun name(from: Activity, text: String) = Phone.follow(from).also {
        it.findViewById<EditText>(R.id.nameEt).apply { setText(text); onEditorAction(EditorInfo.IME_ACTION_DONE) }; idle()
    }
    /**
     * Hands NameActivity's result code and intent back to the player as its activity result.
     */
    private fun answer(n: Activity) { shadowOf(p).receiveResult(n.intent, shadowOf(n).resultCode, shadowOf(n).resultIntent); idle() }

    /** Keeps the main looper's clock with the real one, as the player's events go out in real time. */
    private fun runFor(ms: Long, each: () -> Unit = {}) {
        // gap is wall time minus looper uptime at the start, and each pass moves the looper
        // forward until its uptime catches up. With gap 1000 and wall time 5000, the target uptime
        // is 4000, so at uptime 3960 the pass calls idleFor(40 ms).
        val gap = System.currentTimeMillis() - SystemClock.uptimeMillis()
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // maxOf stops the step from going negative.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(0, System.currentTimeMillis() - gap - SystemClock.uptimeMillis())))
            each()
        }
    }
    private fun drag(bar: SeekBar, x: Float) {
        // Runs 100 ms of pending looper work before the bar is touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Actions 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE, each sent at fraction x
        // of the bar's width.
        for (a in 0..2) bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, bar.width * x, bar.height / 2f, 0))
        idle()
    }
    /** The note-ons of an exported file: tick, channel, key. */
    private fun exported(name: String) = MidiSystem.getSequence(File(Gateway.STORAGE_DIR, "$name.mid")).tracks.flatMap { t -> (0 until t.size()).map { t[it] } }
        .mapNotNull { e -> (e.message as? ShortMessage)?.takeIf { it.command == ShortMessage.NOTE_ON && it.data2 > 0 }?.let { Triple(e.tick, it.channel, it.data1) } }

    @Test
    fun chordEntry() {
        player()
        listen()
        // Entering D minor seventh sounds one bass note on channel 0 and a voicing on channel 1.
        chord("D", "mi_7", 1)
        assertEquals(listOf("Dm7", "Dm7"), listOf(shown(1)[0], text(R.id.chordView)))
        // Key 38 is a D, and the five notes on channel 1 match the five-voice voicing.
        assertEquals(listOf(38), ons(0))
        assertEquals(5, ons(1).size)
        val slash = p.findViewById<View>(R.id.slash_btn)
        // Holding the slash button while touching G makes G the bass.
        press(slash, MotionEvent.ACTION_DOWN); touch(note("G")); press(slash, MotionEvent.ACTION_UP); idle()
        assertEquals("Dm7/G", shown(1)[0])
        // The R button switches the note names to sharps and saves "sharp" under note_flag.
        note("R").performClick()
        assertEquals("C#", text(R.id.Db))
        assertEquals("sharp", options().getString("note_flag", ""))
        val palette = p.getSharedPreferences("chordSetting", Context.MODE_PRIVATE)
        val buttons = views(p.findViewById(R.id.qualityLayout)).filterIsInstance<Button>()
        assertTrue(buttons.size > 20)
        // Each quality button is shown exactly when its tag is true in chordSetting, and an unset
        // tag counts as false. The tag doubles as the failure message.
        buttons.forEach { assertEquals(it.tag.toString(), palette.getBoolean(it.tag.toString(), false), it.visibility == View.VISIBLE) }
    }

    @Test
    fun editingTheTable() {
        player()
        chord("C", "ma", 1); chord("A", "mi", 2)
        // One semitone up turns C into Db and Am into Bbm, and one down restores them.
        click(R.id.trans_up)
        assertEquals(listOf("Db", "Bbm"), shown(1, 2))
        click(R.id.trans_down)
        assertEquals(listOf("C", "Am"), shown(1, 2))
        slot(1).requestFocus()
        // Three presses of each button take bar 1's mark through two rhythm marks and back to
        // none.
        val tags = listOf(R.id.syncoBtn, R.id.delayBtn).flatMap { b -> (1..3).map { click(b); shown(1)[0] } }
        assertEquals(listOf("〈C", "《C", "C", "〉C", "》C", "C"), tags)
        click(R.id.tableBarView); pick(R.id.songBarPop, "12")
        assertEquals(12, slots())
        // With bar 6 confirmed as the last bar, choosing 4 bars still leaves 6, and 6 is saved as
        // tableBar.
        slot(6).requestFocus(); click(R.id.confirmLast)
        click(R.id.tableBarView); pick(R.id.songBarPop, "4")
        assertEquals("6", text(R.id.tableBarView))
        assertEquals(6, options().getInt("tableBar", 0))
        // Sets one count-in bar, which is shown and saved as preCount.
        click(R.id.preBarView); click(R.id.preBar1)
        assertEquals("1", text(R.id.preBarView))
        assertEquals(1, options().getInt("preCount", 0))
        // With six bars the table has 6 × 4 = 24 cells at v_4, 48 at v_8 and 96 at v_16, while v_1
        // shows 8.
        assertEquals(listOf(24, 48, 96, 8), listOf(R.id.v_4, R.id.v_8, R.id.v_16, R.id.v_1).map { click(it); slots() })
        // Delete in v_1 clears the focused bar, its fourth beat included
        click(R.id.v_4); chord("G", "ma", 1, 4); click(R.id.v_1)
        slot(1).requestFocus(); click(R.id.delete); confirm()
        click(R.id.v_4)
        // An empty bar shows its own number, so bar 1 reads "1", and bar 2 keeps Am.
        assertEquals(listOf("1", "", "Am"), listOf(shown(1)[0], slot(1, 4).text.toString(), shown(2)[0]))
        // Once confirmed, refresh empties both the table and chordList.
        click(R.id.refresh); confirm()
        assertEquals(listOf("1", "2"), shown(1, 2))
        assertTrue(p.chordList.isEmpty())
        // the input sound is read back on the next start
        click(R.id.inputTypeBtn); click(R.id.inputSound_1)
        player()
        assertTrue(p.findViewById<RadioButton>(R.id.inputSound_1).isChecked)
        chord("C", "ma", 1)
        // With that input sound, touching E sounds key 28 on channel 0 and nothing on channel 1.
        listen(); touch(note("E"))
        assertEquals(listOf(28), ons(0))
        assertEquals(emptyList<Int>(), ons(1))
    }

    @Test
    fun playAndStop() {
        player()
        chord("C", "ma", 1); chord("F", "ma", 2)
        // The setup is two chords, bar 2 confirmed as the last bar, one count-in bar and the
        // fastest tempo.
        click(R.id.confirmLast)
        click(R.id.preBarView); click(R.id.preBar1)
        click(R.id.bpmView); drag(p.findViewById(R.id.bpmSeekBar), 1f)
        slot(1).requestFocus()
        listen()
        click(R.id.seq_play)
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.seq_stop).visibility)
        val start = System.currentTimeMillis()
        var firstBass = 0L
        val bars = mutableSetOf<String>()
        var lit = false
        runFor(4000) {
            if (firstBass == 0L && ons(0).isNotEmpty()) firstBass = System.currentTimeMillis() - start
            bars += text(R.id.barTv)
            // Samples the bar counter and records whether bar 2's cell was ever selected.
            lit = lit || slot(2).isSelected
        }
        // one count-in bar at 220 BPM, then C and F: sub-bass, voicing, metronome
        val clicks = heard().filter { it.startsWith("noteOn") }.take(4).map { it.substringBeforeLast(' ') }
        // The four count-in clicks are on channel 9, with the first on a different key from the
        // other three. The last field of each line is cut off before comparing.
        assertEquals(listOf("noteOn 9 34", "noteOn 9 33", "noteOn 9 33", "noteOn 9 33"), clicks)
        // One bar of four beats at 220 BPM lasts 4 × 60000 / 220 ≈ 1091 ms, so the first bass note
        // falls inside 1000..2600 ms.
        assertTrue("$firstBass", firstBass in 1000..2600)
        // Bass keys 36 and 29 are C and then F.
        assertEquals(listOf(36, 29), ons(0).take(2))
        // With no earlier chord, C major is voiced as ChordVoicing.START.
        assertEquals(listOf(48, 55, 60, 64, 67), ons(1).take(5).sorted())
        // The bar counter shows -1 during the count-in.
        assertTrue(bars.containsAll(listOf("-1", "1", "2")) && lit)
        listen()
        click(R.id.seq_stop)
        // Stop sends allSoundOff on all 16 channels.
        assertTrue(heard().containsAll((0..15).map { "allSoundOff $it" }))
        runFor(800)
        // No note starts during the 800 ms after stop.
        assertTrue(ons(0).isEmpty() && ons(1).isEmpty() && ons(9).isEmpty())
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.seq_play).visibility)
        // from a focused bar (fromTop off) the first chord played is that bar's
        slot(2).requestFocus()
        listen()
        click(R.id.seq_play); runFor(1800); click(R.id.seq_stop)
        // With bar 2 focused, playback starts at F, key 29.
        assertEquals(29, ons(0)[0])
    }

    @Test
    fun fontBpmAndTimeSignature() {
        player()
        click(R.id.instView)
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.instPop).visibility)
        val spinner = p.findViewById<Spinner>(R.id.fontSpinner)
        assertEquals(listOf("Grand Piano", "Bright Piano", "Electric Piano", "Honky Tonk", "Rhodes EP", "Legend EP"),
            (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        listen()
        spinner.setSelection(2, false); idle()
        // Picking a font sends exactly one bank change and one program change, both on channel 1.
        assertEquals(listOf("bankChange 1 0", "programChange 1 2"), heard())
        assertEquals("Electric Piano", text(R.id.instView))
        assertEquals("Electric Piano", options().getString("soundFont", ""))
        click(R.id.bpmView)
        drag(p.findViewById(R.id.bpmSeekBar), 1f)
        // The seek bar's ends are 220 BPM and 40 BPM, and the last value is saved under BPM.
        assertEquals("220", text(R.id.bpmView))
        drag(p.findViewById(R.id.bpmSeekBar), 0f)
        assertEquals("40", text(R.id.bpmView))
        assertEquals(40, options().getInt("BPM", 0))
        click(R.id.beatToggle)
        val beats = p.findViewById<EditText>(R.id.beatNumEt)
        beats.setText("5"); beats.onEditorAction(EditorInfo.IME_ACTION_DONE); idle()
        // A typed beat count gives 5/4, and picking radio button 3 clears the box.
        assertEquals("5/4", text(R.id.beatToggle))
        pick(R.id.beatNumGroup, "3")
        assertEquals("", beats.text.toString())
        pick(R.id.beatValGroup, "8")
        assertEquals("3/8", text(R.id.beatToggle))
        // The beat count and the beat value are saved under separate keys.
        assertEquals(listOf(3, 8), listOf(options().getInt("beatNum", 0), options().getInt("beatVal", 0)))
        click(R.id.v_4)
        assertEquals(24, slots())
    }

    @Test
    fun title() {
        player()
        click(R.id.titleTv)
        val n = name(p, "Blue Bossa")
        // Tapping the title starts a NameActivity with action getTitle.
        assertEquals("getTitle", n.intent.action)
        answer(n)
        assertEquals("Blue Bossa", text(R.id.titleTv))
    }

    @Test
    fun saveAndOpen() {
        player()
        chord("C", "ma", 1); chord("F", "ma", 2)
        click(R.id.save_db)
        var n = name(p, "")
        assertEquals("progression", n.intent.action)
        val title = shadowOf(n).resultIntent.getStringExtra("name")!!
        // A blank name gets a default made of four digits followed by five dash-separated pairs of
        // digits.
        assertTrue(title, title.matches(Regex("\\d{4}(-\\d\\d){5}")))
        answer(n)
        assertEquals("$title is saved.", ShadowToast.getTextOfLatestToast())
        assertEquals(title, text(R.id.titleTv))
        // the same name asks to overwrite, then updates that row
        chord("G", "dom_7", 5)
        click(R.id.save_db)
        n = name(p, title)
        confirm()
        // Saving under an existing name asks before overwriting, and the result carries type
        // "over".
        assertEquals("over", shadowOf(n).resultIntent.getStringExtra("type"))
        answer(n)
        click(R.id.refresh); confirm()
        click(R.id.open_db)
        var user = Phone.follow(p).also { idle() }
        val list = user.findViewById<RecyclerView>(R.id.user_data_list)
        // The saved row lists the title, bars, beats, BPM and the chords joined by dashes.
        assertEquals(listOf(title, "Bars", "4", "Beats", "4", "BPM", "100", "C - F - G7"), Phone.texts(list).map { it.trim() })
        views(list).first { it.id == R.id.userList }.performClick()
        // Choosing the row loads its chords and title back into the player.
        answer(user)
        assertEquals(listOf("C", "F", "G7"), shown(1, 2, 5))
        assertEquals(title, text(R.id.titleTv))
        assertEquals(8, slots())
        click(R.id.open_db)
        user = Phone.follow(p).also { idle() }
        views(user.findViewById(R.id.user_data_list)).first { it.id == R.id.userList }.performLongClick()
        user = Phone.follow(user).also { idle() }
        // After the long press deletes the row, the screen started next lists nothing.
        assertEquals(0, user.findViewById<RecyclerView>(R.id.user_data_list).adapter!!.itemCount)
    }

    @Test
    fun export() {
        player()
        click(R.id.export); answer(name(p, "empty"))
        // With no chords, export answers with a toast.
        assertEquals("No date to export.", ShadowToast.getTextOfLatestToast())
        chord("C", "ma", 1); chord("F", "ma", 2)
        click(R.id.export)
        val n = name(p, "two chords")
        assertEquals("songExport", n.intent.action)
        answer(n)
        val file = MidiSystem.getSequence(File(Gateway.STORAGE_DIR, "two chords.mid"))
        // The file has 480 ticks per quarter note and five tracks.
        assertEquals(listOf(480, 5), listOf(file.resolution, file.tracks.size))
        val notes = exported("two chords")
        // two count-in bars, then C and F
        assertEquals(listOf(3840L to 36, 5760L to 29), notes.filter { it.second == 0 }.map { it.first to it.third }.take(2))
        // The first chord in the file is voiced as ChordVoicing.START.
        assertEquals(listOf(48, 55, 60, 64, 67), notes.filter { it.second == 1 && it.first == 3840L }.map { it.third }.sorted())
        assertEquals(34, notes.first { it.second == 9 }.third)
        // playback is not left running: the guide sounds again
        listen(); touch(note("D"))
        // The guide sounds D, key 38, so the player is ready for input after the export.
        assertEquals(listOf(38), ons(0))
    }

    @Test
    fun howToAndBack() {
        player()
        // Clears the earlier starts so that the next one read is the one howto triggers.
        while (shadowOf(p).nextStartedActivity != null) continue
        click(R.id.howto)
        val desc = shadowOf(p).nextStartedActivity
        assertEquals(DescActivity::class.java.name, desc.component!!.className)
        // DescActivity receives the guide's file name in the extra "file".
        assertEquals("howto_rwcp.pdf", desc.getStringExtra("file"))
        // Back first closes an open popup, then returns to Progression and stops
        click(R.id.bpmView)
        p.onBackPressed(); idle()
        assertEquals(View.GONE, p.findViewById<View>(R.id.bpmPop).visibility)
        assertEquals(null, shadowOf(p).nextStartedActivity)
        listen()
        p.onBackPressed(); idle()
        assertEquals(Progression::class.java.name, shadowOf(p).nextStartedActivity.component!!.className)
        assertTrue(heard().contains("allSoundOff 1"))
    }

    /** Rhythm tags and the time signature place the chords in time, tick by tick in the export. */
    @Test
    fun rhythmTagsAndTimeSignatureMoveTheChords() {
        player()
        click(R.id.beatToggle); pick(R.id.beatNumGroup, "3")
        click(R.id.preBarView); click(R.id.preBar1)
        chord("C", "ma", 1); chord("F", "ma", 2); click(R.id.syncoBtn); chord("G", "ma", 3); click(R.id.delayBtn)
        click(R.id.export); answer(name(p, "rhythm"))
        val bass = exported("rhythm").filter { it.second == 0 }.map { it.first to it.third }
        // In 3/4 a bar is 3 × 480 = 1440 ticks. C opens bar 1 after the count-in at 1440, F on bar
        // 2 comes an eighth (240 ticks) early at 2640, and G on bar 3 comes an eighth late at
        // 4560.
        assertEquals(listOf(1440L to 36, 2880L - 240 to 29, 4320L + 240 to 31), bass.take(3))
    }

    /** A chord on a sixteenth shows in its eighth, Next on the bars box, reset while the preview waits. */
    @Test
    fun eighthSlotNextKeyAndResetWhilePlaying() {
        player()
        chord("C", "ma", 1)
        click(R.id.v_16)
        // Focuses the v_16 cell for beat 2 at tick 120.
        p.findViewById<View>(R.id.chordTable).findViewWithTag<EditText>(BarChaser(1, 2, 120)).requestFocus()
        touch(note("D")); touch(p.findViewById<View>(R.id.qualityLayout).findViewWithTag("mi")); idle()
        click(R.id.v_8)
        // Back in v_8, the Dm shows in beat 2's cell.
        assertEquals(listOf("C", "Dm"), listOf(shown(1)[0], slot(1, 2).text.toString()))
        val bars = text(R.id.tableBarView)
        p.findViewById<EditText>(R.id.tableBarEt).apply { setText("12"); onEditorAction(EditorInfo.IME_ACTION_NEXT) }; idle()
        // Pressing Next on the bars box leaves the bar count unchanged.
        assertEquals(bars, text(R.id.tableBarView))
        click(R.id.preBarView); click(R.id.preBar0)
        slot(1).requestFocus()
        // There is no assertion: the test passes if a reset during playback and the preview after
        // it throw nothing.
        click(R.id.seq_play); runFor(200)
        click(R.id.refresh); confirm()
        runFor(800) // the next-chord preview comes after the reset
        click(R.id.seq_stop)
    }

    /** A version 1 database is brought up on start: a first chord without its BPM field reads as 120. */
    @Test
    fun oldSavedProgressionsAreConverted() {
        // Writes a version 1 chordplayer.db with the chordpattern table before the player starts.
        val f = RuntimeEnvironment.getApplication().getDatabasePath("chordplayer.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(f, null).use {
            it.execSQL("CREATE TABLE chordpattern (_id INTEGER PRIMARY KEY, name TEXT, pattern TEXT)")
            it.execSQL("INSERT INTO chordpattern (name, pattern) VALUES ('Old', '{0:0:0=8:3, 1:1:0=C:ma:C}')")
            it.version = 1
        }
        player()
        click(R.id.open_db)
        val list = Phone.follow(p).also { idle() }.findViewById<RecyclerView>(R.id.user_data_list)
        // The converted row shows 8 bars and 3 beats, and reads BPM as 120.
        assertEquals(listOf("Old", "Bars", "8", "Beats", "3", "BPM", "120", "C"), Phone.texts(list).map { it.trim() })
    }

    /** The name screen: an editor action with no key event is ignored, and a saved row without song infor is skipped. */
    @Test
    fun nameCheckPassesOtherActionsAndOddRows() {
        player()
        // Writes a saved row holding only a chord list straight into the player's database.
        SQLiteDatabase.openDatabase(p.getDatabasePath("chordplayer.db").path, null, SQLiteDatabase.OPEN_READWRITE)
            .use { it.execSQL("INSERT INTO progression (progression) VALUES (?)", arrayOf("{\"chordList\":{}}")) }
        chord("C", "ma", 1)
        click(R.id.save_db)
        val n = Phone.follow(p)
        val et = n.findViewById<EditText>(R.id.nameEt).apply { setText("Odd") }
        et.onEditorAction(EditorInfo.IME_ACTION_NEXT); idle()
        // Next is not acted on, so the name screen stays open.
        assertTrue(!n.isFinishing)
        et.onEditorAction(EditorInfo.IME_ACTION_DONE); idle()
        // Done returns the name with type "new", so the odd row does not block the name check.
        assertEquals(listOf("Odd", "new"), shadowOf(n).resultIntent.run { listOf(getStringExtra("name"), getStringExtra("type")) })
    }
}

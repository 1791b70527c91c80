/*
 * Robolectric tests for the mixer and chord palette, which are opened from the song player.
 * player() launches ChordProgression, opens PlayerSong and keeps the launcher for later checks;
 * open() clicks a button and returns the next screen. Settings are checked three ways: on screen,
 * in the "optionSetting" and "chordSetting" SharedPreferences, and in the synth log lines they
 * cause. Log reads use a byte offset from mark(), so each check sees only what came after it. Some
 * tests relaunch ChordProgression to check that saved values are sent again at startup.
 */
package com.alnetec.chord

import android.app.Activity
import android.app.Instrumentation
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.activity.RColor
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.loopmaker.support.setting.InstruActivity
import com.alnetec.loopmaker.support.setting.PaletteChord
import com.alnetec.sequencer.note.NoteHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Issue 6: the mixer (InstruActivity) and the chord palette (PaletteChord), reached from the song player. */
@RunWith(RobolectricTestRunner::class)
class SettingTest {
    private val log = File(System.getenv("FLUIDSYNTH_LOG"))
    /**
     * The log's byte length is the offset from which since() later reads.
     */
    private fun mark() = log.length()
    /**
     * Decodes the bytes from the offset to the end and splits them into lines.
     */
    private fun since(at: Long) = log.readBytes().let { String(it, at.toInt(), it.size - at.toInt()) }.lines()
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun prefs(a: Activity, name: String) = a.getSharedPreferences(name, Context.MODE_PRIVATE)

    private lateinit var progression: Activity
    /**
     * The launcher is kept in progression so that a test can go back to it below the player.
     */
    private fun player(): PlayerSong {
        progression = Phone.start(ChordProgression::class.java)
        progression.findViewById<View>(R.id.fab_seq).performClick()
        return (Phone.follow(progression) as PlayerSong).also { idle() }
    }

    private fun open(player: Activity, button: Int): Activity {
        player.findViewById<View>(button).performClick()
        return Phone.follow(player).also { idle() }
    }

    /** Drags a slider with the finger from its current value to [value]. */
    private fun drag(a: Activity, id: Int, value: Int) {
        val seek = a.findViewById<SeekBar>(id)
        // Maps a value to a pixel inside the padding; for example, a width of 1000, no padding and
        // max 200 put value 50 at x = 250.
        val x = { v: Int -> seek.paddingLeft + (seek.width - seek.paddingLeft - seek.paddingRight) * v / seek.max.toFloat() }
        val t = SystemClock.uptimeMillis()
        // Down at the current thumb, then move and up at the target, all at mid-height and one
        // timestamp.
        listOf(MotionEvent.ACTION_DOWN to x(seek.progress), MotionEvent.ACTION_MOVE to x(value), MotionEvent.ACTION_UP to x(value))
            .forEach { (action, px) -> seek.dispatchTouchEvent(MotionEvent.obtain(t, t, action, px, seek.height / 2f, 0)) }
        // Fails if rounding from pixels lands the slider on a different value.
        assertEquals(value, seek.progress)
    }

    /**
     * A bare down/up at (1, 1), for views that react to touches rather than to performClick.
     */
    private fun touch(v: View) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0))
    }

    private fun answer(a: Activity, button: Int, which: Int) {
        a.findViewById<View>(button).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun shownQualities(player: PlayerSong): Set<String> {
        val rows = player.findViewById<LinearLayout>(R.id.qualityLayout)
        // qualityLayout holds rows of buttons; the tags of the visible buttons are the quality
        // keys shown.
        return (0 until rows.childCount).flatMap { r -> (rows.getChildAt(r) as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) } } }
            .filter { it.visibility == View.VISIBLE }.map { it.tag as String }.toSet()
    }

    @Test
    fun slidersSendTheirLevelsAreSavedAndLaterScreensSendThem() {
        val player = player()
        val mixer = open(player, R.id.volCtrl) as InstruActivity
        assertEquals(View.GONE, mixer.findViewById<View>(R.id.inst_guitar).visibility) // the chord app has no guitar
        val at = mark()
        drag(mixer, R.id.masterVolSeek, 101); drag(mixer, R.id.drumVolSeek, 50)
        drag(mixer, R.id.bassVolSeek, 60); drag(mixer, R.id.keyVolSeek, 70)
        val sent = since(at)
        // Drums go to channel 9, bass to 0 and keys to 1, each with the slider's level.
        listOf("changeMasterVol 101", "volumeChange 9 50", "volumeChange 0 60", "volumeChange 1 70").forEach { assertTrue(it, it in sent) }
        assertEquals(listOf("101", "50", "60", "70"), listOf(R.id.masterVolView, R.id.drumVolView, R.id.bassVolView, R.id.keyVolView).map { text(mixer, it) })
        val option = prefs(mixer, "optionSetting")
        // -1 as the default makes a missing key fail the check.
        assertEquals(listOf(101, 50, 60, 70), listOf("masterVolInt", "drumVol", "bassVol", "keyVol").map { option.getInt(it, -1) })
        mixer.findViewById<View>(R.id.done).performClick()
        assertTrue(mixer.isFinishing)

        val levels = listOf("changeMasterVol 101", "volumeChange 9 50", "volumeChange 0 60", "volumeChange 1 70")
        val restart = mark()
        val progression = Phone.start(ChordProgression::class.java)
        // A fresh launcher sends every saved level again.
        levels.forEach { assertTrue("Progression: $it", it in since(restart)) }
        val again = mark()
        progression.findViewById<View>(R.id.fab_seq).performClick()
        // The player opened from it sends them too, before its mixer is opened.
        val mixer2 = open(Phone.follow(progression).also { levels.forEach { l -> assertTrue("PlayerSong: $l", l in since(again)) } }, R.id.volCtrl)
        assertEquals(listOf("101", "50", "60", "70"), listOf(R.id.masterVolView, R.id.drumVolView, R.id.bassVolView, R.id.keyVolView).map { text(mixer2, it) })
        assertEquals(101, mixer2.findViewById<SeekBar>(R.id.masterVolSeek).progress)
    }

    @Test
    fun fromTopAndStandbySwitchesAreSavedAndGovernPlayback() {
        val player = player()
        // The chord-table slot whose tag equals BarChaser(2, 1, 0) takes focus, so the next
        // palette touch writes into it.
        val slot = player.findViewById<View>(R.id.chordTable).findViewWithTag<EditText>(BarChaser(2, 1, 0))
        slot.requestFocus()
        val bass = player.findViewById<ViewGroup>(R.id.bassLayout).touchables.first { it is Button && it.text == "C" }
        touch(bass); touch(player.findViewById<View>(R.id.qualityLayout).findViewWithTag("ma"))
        // Bass C plus the "ma" quality shows as just "C".
        assertEquals("C", slot.text.toString())
        fun flip(id: Int, key: String): Boolean {
            val mixer = open(player, R.id.volCtrl)
            mixer.findViewById<Switch>(id).performClick()
            val on = mixer.findViewById<Switch>(id).isChecked
            // The opposite default makes a missing preference fail the check.
            assertEquals(on, prefs(mixer, "optionSetting").getBoolean(key, !on))
            mixer.onBackPressed()
            return on
        }
        fun firstBarPlayed(): String {
            player.findViewById<View>(R.id.seq_play).performClick()
            idle(6000) // two count-in bars at 100 BPM, then the first bar played
            // barTv holds the bar shown once the count-in is over.
            return text(player, R.id.barTv).also { player.findViewById<View>(R.id.seq_stop).performClick(); idle() }
        }
        assertTrue(flip(R.id.fromTopSw, "fromTop"))
        // With fromTop on, playback starts at bar 1 even though the focused slot is in bar 2.
        assertEquals("1", firstBarPlayed())
        assertFalse(flip(R.id.fromTopSw, "fromTop"))
        // With fromTop off, it starts from the focused slot's bar.
        assertEquals("2", firstBarPlayed())

        fun pausePlaying(): List<String> {
            player.findViewById<View>(R.id.seq_play).performClick()
            idle(500)
            val at = mark()
            // A pause and resume while playing stands in for leaving the screen and coming back.
            Instrumentation().callActivityOnPause(player)
            Instrumentation().callActivityOnResume(player)
            return since(at)
        }
        assertTrue("allSoundOff 1" in pausePlaying()) // standbyPlay off: leaving the screen stops the song
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.seq_play).visibility)
        assertTrue(flip(R.id.standbySw, "standbyPlay"))
        assertFalse("allSoundOff 1" in pausePlaying())
        // With standbyPlay on, the song is still running after the pause.
        assertTrue(player.IS_RUNNING)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.seq_stop).visibility)
        player.findViewById<View>(R.id.seq_stop).performClick()

        // Progression, resumed below the song player, follows the switch as well
        val list = progression.findViewById<View>(R.id.recyclerView)
        // Depth-first search for the first view whose text equals t.
        fun find(v: View, t: String): View? = if (v is TextView && v.text.toString() == t) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), t) } }
        for (t in listOf("Major Key I", "I IV V", "I - IV - V - I")) {
            var row = find(list, t)!!
            // Climbs to the row that handles the click, as rowOf does in ProgressionTest.
            while (!row.hasOnClickListeners()) row = row.parent as View
            row.performClick(); idle()
        }
        // Position 1 is the first example, below the title row.
        val play = (list as RecyclerView).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.audio_play)
        play.performClick()
        idle(300)
        val at = mark()
        Instrumentation().callActivityOnPause(progression)
        // Real sleeps between looper steps let playback keep logging for about a second.
        repeat(10) { idle(100); Thread.sleep(100) }
        // With standbyPlay on, Progression does not silence its example on pause.
        assertFalse(since(at).any { it.startsWith("allSoundOff") })
        assertTrue(since(at).any { it.startsWith("noteOn") })
        play.performClick()
    }

    @Test
    fun bufferPopupSetsTheEngineBufferAndGatewayUsesItOnTheNextStart() {
        val mixer = open(player(), R.id.volCtrl)
        val popup = mixer.findViewById<View>(R.id.bufferPopup)
        val device = mixer.findViewById<Switch>(R.id.useDeviceBufferSw)
        // Device and current buffer sizes both start at 192.
        assertEquals(listOf("192", "192"), listOf(text(mixer, R.id.deviceBufferSizeView), text(mixer, R.id.currentBufferSizeView)))
        mixer.findViewById<View>(R.id.bufferToggle).performClick()
        assertEquals(View.VISIBLE, popup.visibility)
        var at = mark()
        // Spinner item 3 is the 64-frame size.
        mixer.findViewById<Spinner>(R.id.customBufferSpin).setSelection(3)
        idle()
        assertEquals(setOf("changeEngineBufferSize 64"), since(at).filter { it.startsWith("changeEngine") }.toSet()) // Robolectric's setSelection reports twice
        assertEquals("64", text(mixer, R.id.currentBufferSizeView))
        assertFalse(device.isChecked)
        val option = prefs(mixer, "optionSetting")
        // Choosing a custom size turns off the device buffer and saves 64.
        assertEquals(false to 64, option.getBoolean("useDeviceBuffer", true) to option.getInt("customBufferSize", 0))
        at = mark()
        Phone.start(ChordProgression::class.java)
        // The next launch sends 48000 with the saved size of 64.
        assertTrue("initRhinoValues 48000 64" in since(at))

        at = mark()
        device.performClick()
        idle()
        assertEquals(listOf("changeEngineBufferSize 192"), since(at).filter { it.startsWith("changeEngine") })
        // Turning the switch on resets the engine to the device's 192 and sets the spinner back to
        // "---".
        assertTrue(device.isChecked) // the spinner's return to "---" leaves the switch on
        assertEquals("---", mixer.findViewById<Spinner>(R.id.customBufferSpin).selectedItem)
        assertEquals(true to 192, option.getBoolean("useDeviceBuffer", false) to option.getInt("customBufferSize", 0))
        mixer.onBackPressed()
        assertEquals(View.GONE, popup.visibility)
        // The first Back only closes the popup; the mixer stays open.
        assertFalse(mixer.isFinishing)
        at = mark()
        Phone.start(ChordProgression::class.java)
        assertTrue("initRhinoValues 48000 192" in since(at))
    }

    @Test
    fun mixerSetDefaultAndCallDefault() {
        val mixer = open(player(), R.id.volCtrl)
        val fromTop = mixer.findViewById<Switch>(R.id.fromTopSw)
        drag(mixer, R.id.masterVolSeek, 90); drag(mixer, R.id.drumVolSeek, 40); fromTop.performClick()
        // The positive answer saves the current sliders and switch as the default.
        answer(mixer, R.id.setDefault, DialogInterface.BUTTON_POSITIVE)
        drag(mixer, R.id.masterVolSeek, 20); drag(mixer, R.id.drumVolSeek, 10); fromTop.performClick()
        // The negative answer loads nothing, so 20 and 10 stay.
        answer(mixer, R.id.callDefault, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("20", "10"), listOf(text(mixer, R.id.masterVolView), text(mixer, R.id.drumVolView)))
        val at = mark()
        // The positive answer restores 90, 40 and fromTop, sends them to the engine and saves
        // them.
        answer(mixer, R.id.callDefault, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("90", "40"), listOf(text(mixer, R.id.masterVolView), text(mixer, R.id.drumVolView)))
        assertEquals(listOf(90, 40), listOf(R.id.masterVolSeek, R.id.drumVolSeek).map { mixer.findViewById<SeekBar>(it).progress })
        assertTrue(fromTop.isChecked)
        listOf("changeMasterVol 90", "volumeChange 9 40").forEach { assertTrue(it, it in since(at)) }
        val option = prefs(mixer, "optionSetting")
        assertEquals(listOf(90, 40), listOf("masterVolInt", "drumVol").map { option.getInt(it, -1) })
        assertTrue(option.getBoolean("fromTop", false))
    }

    private fun quality(palette: Activity, key: String) = palette.findViewById<View>(R.id.qualityLayout).findViewWithTag<Button>(key)

    private fun backToPlayer(player: PlayerSong, palette: Activity) {
        // palette.intent is given as the request that the result answers, and the player then
        // rebuilds its quality buttons.
        shadowOf(player).receiveResult(palette.intent, shadowOf(palette).resultCode, shadowOf(palette).resultIntent)
        idle()
    }

    @Test
    fun paletteQualitiesSwitchedOnAreTheOnesThePlayerShows() {
        val player = player()
        val chordSetting = prefs(player, "chordSetting")
        // Every quality key in NoteHandler's display table that is switched on in "chordSetting".
        val on = { NoteHandler().chordDisplay().flatMap { it.toList() }.filter { chordSetting.getBoolean(it, false) }.toSet() }
        assertEquals(on(), shownQualities(player))
        val palette = open(player, R.id.palette) as PaletteChord
        // ma_7 starts selected in the palette.
        assertEquals(RColor.seleColor, quality(palette, "ma_7").currentTextColor)
        // Each click toggles a quality: ma_7 goes off and ma_69 goes on.
        quality(palette, "ma_7").performClick(); quality(palette, "ma_69").performClick()
        assertEquals(listOf(RColor.unSeleColor, RColor.seleColor), listOf("ma_7", "ma_69").map { quality(palette, it).currentTextColor })
        palette.findViewById<View>(R.id.done).performClick()
        assertTrue(palette.isFinishing)
        backToPlayer(player, palette)
        val shown = shownQualities(player)
        assertTrue("ma_69" in shown); assertFalse("ma_7" in shown)
        // The player shows exactly the qualities saved as on.
        assertEquals(on(), shown)
    }

    @Test
    fun paletteSetDefaultAndCallDefault() {
        val player = player()
        val palette = open(player, R.id.palette)
        quality(palette, "ma_69").performClick()
        // The saved default has ma_69 on.
        answer(palette, R.id.setDefault, DialogInterface.BUTTON_POSITIVE)
        quality(palette, "ma_69").performClick(); quality(palette, "ma_7").performClick()
        // Calling the default back turns ma_69 on again and keeps ma_7, which was switched on
        // after saving.
        answer(palette, R.id.callDefault, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(RColor.seleColor, RColor.seleColor), listOf("ma_7", "ma_69").map { quality(palette, it).currentTextColor })
        assertEquals(5, palette.findViewById<ViewGroup>(R.id.qualityLayout).childCount) // rebuilt, not stacked
        palette.onBackPressed() // Back returns the palette as Done does
        backToPlayer(player, palette)
        // The qualities returned through Back are shown in the player.
        assertTrue(shownQualities(player).containsAll(listOf("ma_7", "ma_69")))
    }
}

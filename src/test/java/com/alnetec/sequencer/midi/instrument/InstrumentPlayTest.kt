/*
 * Drives BassPlay, KeyboardPlay and GuitarPlay through their core play methods with EXPORT set, so
 * each note goes into the matching track of one shared Event. The notes helper writes a track to a
 * temporary MIDI file at 480 ticks per quarter and reads its note events back as strings, which
 * the tests compare or count.
 */
package com.alnetec.sequencer.midi.instrument

import android.util.SparseArray
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.chaser.BarComparator
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.Degree
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.Tech
import com.alnetec.sequencer.midi.Event
import com.alnetec.sequencer.midi.FluidSynth
import com.alnetec.sequencer.rhythm.Division
import com.alnetec.sequencer.rhythm.Duration
import com.alnetec.sequencer.voicing.GuitarVoicing
import com.pdrogfer.mididroid.MidiFile
import com.pdrogfer.mididroid.MidiTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.HashMap
import java.util.TreeMap
import javax.sound.midi.MidiSystem
import javax.sound.midi.ShortMessage

// Robolectric, as every test that loads the synth; notes are read back from an export.
@RunWith(RobolectricTestRunner::class)
class InstrumentPlayTest {
    /**
     * JUnit makes a new instance for each test, so every test gets fresh tracks and sets
     * Sequencer.EVENT before any player is called.
     */
    private val event = Event().apply { EXPORT = true; makeNewTracks(); Sequencer.EVENT = this }
    private val pattern = TreeMap<BarChaser, SparseArray<PlayInfor>>(BarComparator())
    /**
     * The pattern and chord maps stay empty; every core play call gets both.
     */
    private val chords = TreeMap<BarChaser, HashMap<ChordInfor, SparseArray<PlayInfor>>>(BarComparator())

    /** "on|off key velocity tick" for each note event of the track. */
    private fun notes(track: MidiTrack): List<String> {
        val file = File.createTempFile("play", ".mid").apply { deleteOnExit() }
        MidiFile(480, listOf(track)).writeToFile(file)
        val t = MidiSystem.getSequence(file).tracks[0]
        // Only NOTE_ON and NOTE_OFF messages pass, so pitch bends are dropped, and a note-on
        // always prints as on, whatever its velocity.
        return (0 until t.size()).map { t[it] }.filter { (it.message as? ShortMessage)?.command in listOf(ShortMessage.NOTE_ON, ShortMessage.NOTE_OFF) }
            .map { val m = it.message as ShortMessage; "${if (m.command == ShortMessage.NOTE_ON) "on" else "off"} ${m.data1} ${m.data2} ${it.tick}" }
    }

    @Test
    fun singleLineSlurEndBendsAndStopsTheSlurStartNote() {
        val bass = BassPlay()
        val c = ChordInfor("C", "ma", "C", "")
        bass.bassCorePlay(FluidSynth.bassChannel, Degree.ROOT, c, 100, Tech.SLUR_START, 0, 0, 480, 600000, BarChaser(1, 1, 0), 1, FactoryLine.PLAY_SAMPLE, pattern, chords)
        bass.bassCorePlay(FluidSynth.bassChannel, Degree.P_5, c, 100, Tech.SLUR_END, 480, 600000, 960, 1200000, BarChaser(1, 2, 0), 1, FactoryLine.PLAY_SAMPLE, pattern, chords)
        // C2 is bent up to G and released at the slur's end, 4 ticks early
        assertEquals(listOf("on 36 100 0", "off 36 0 956"), notes(event.bassTrack))
        val key = KeyboardPlay()
        key.keyboardCorePlay(FluidSynth.keyChannel, Degree.ROOT, c, 0, 0, 100, Tech.SLUR_START, 0, 0, 480, 600000, BarChaser(1, 1, 0), 1, FactoryLine.PLAY_SAMPLE, pattern, chords)
        key.keyboardCorePlay(FluidSynth.keyChannel, Degree.P_5, c, 0, 0, 100, Tech.SLUR_END, 480, 600000, 960, 1200000, BarChaser(1, 2, 0), 1, FactoryLine.PLAY_SAMPLE, pattern, chords)
        // The keyboard's root sounds at 24, an octave below the bass's 36, and stops at the same
        // tick 956.
        assertEquals(listOf("on 24 100 0", "off 24 0 956"), notes(event.keyTrack))
    }

    @Test
    fun strumAndPluckVelocitiesStayWithinMidiRange() {
        val guitar = GuitarPlay()
        val e = ChordInfor("E", "ma", "E", "")
        // loud short strums and plucks, then quiet long strums, all six open strings
        for ((i, v) in listOf(127 to Duration._32, 127 to Duration._32, 5 to Duration._4 * 2).withIndex()) {
            // Rounds sit 1920 ticks apart: a strum at tick and a pluck at tick + 960, each 480
            // ticks long, with each time argument equal to its tick times 1250.
            val tick = i * 1920L
            guitar.guitarCorePlay(FluidSynth.guitarChannel, Degree.STROKE, e, Division.sixteen, 0, GuitarVoicing.OPEN, v.first, v.second, Tech.TECH_NONE, tick, tick * 1250, tick + 480, (tick + 480) * 1250, BarChaser(1, 1, 0), 1, FactoryLine.PLAY_SAMPLE, pattern, chords)
            guitar.guitarCorePlay(FluidSynth.guitarChannel, Degree.PLUCK_P, e, Division.sixteen, 0, GuitarVoicing.OPEN, v.first, v.second, Tech.TECH_NONE, tick + 960, (tick + 960) * 1250, tick + 1440, (tick + 1440) * 1250, BarChaser(1, 1, 0), 1, FactoryLine.PLAY_SAMPLE, pattern, chords)
        }
        val ons = notes(event.guitarTrack).filter { it.startsWith("on") }
        // The count is fixed at 21 for three strums and three plucks, so a dropped or doubled note
        // fails here.
        assertEquals(21, ons.size)
        // The list is the failure message; every velocity must stay in 1..127 at both the loud and
        // the quiet settings.
        assertTrue(ons.toString(), ons.all { it.split(" ")[2].toInt() in 1..127 })
    }
}

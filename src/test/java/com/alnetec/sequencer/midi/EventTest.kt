/*
 * Tests Event in export mode and live. With EXPORT set and fresh tracks made, the event is put in
 * Sequencer.EVENT before Metronome and SubPlayEvent run, so their notes land in its tracks, which
 * are written to a MIDI file and read back. Live, an event sent after setStartTime must reach the
 * FluidSynth log only once its time has passed.
 */
package com.alnetec.sequencer.midi

import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.midi.Secondary.Metronome
import com.alnetec.sequencer.midi.Secondary.SubPlayEvent
import com.pdrogfer.mididroid.MidiFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import javax.sound.midi.MidiSystem
import javax.sound.midi.ShortMessage

// Robolectric, as every test that loads the synth: the native library loads into one class loader only.
@RunWith(RobolectricTestRunner::class)
class EventTest {
    @Test
    fun exportFillsTheTracksMidiFileWrites() {
        val event = Event().apply { EXPORT = true; makeNewTracks() }
        Sequencer.EVENT = event
        Metronome().metronomeRoll(1, 0, 0, 0)
        Metronome().metronomeRoll(2, 0, 480, 600000)
        // Only the bass is stopped, so the key track holds five note-ons and no offs.
        SubPlayEvent().apply { playSubBass(36, 0, 0); stopSubBass(36, 480, 600000); playSubKey(intArrayOf(48, 55, 60, 64, 67), 0, 0) }
        val file = File.createTempFile("export", ".mid").apply { deleteOnExit() }
        MidiFile(480, listOf(event.bassTrack, event.keyTrack, event.drumTrack)).writeToFile(file)

        val seq = MidiSystem.getSequence(file)
        assertEquals(480, seq.resolution)
        val notes = seq.tracks.map { t ->
            (0 until t.size()).map { t[it] }.filter { it.message is ShortMessage }.map {
                // A note-on with velocity zero counts as an off, as MIDI allows.
                val m = it.message as ShortMessage
                "${if (m.command == ShortMessage.NOTE_ON && m.data2 > 0) "on" else "off"} ${m.channel} ${m.data1} ${it.tick}"
            }
        }
        // offs sound 4 ticks early; the metronome's 60 ticks long
        assertEquals(listOf(
            listOf("on 0 36 0", "off 0 36 476"),
            listOf(48, 55, 60, 64, 67).map { "on 1 $it 0" },
            listOf("on 9 34 0", "off 9 34 56", "on 9 33 480", "off 9 33 536")), notes)
    }

    @Test
    fun liveEventsWaitTheirTimeFromTheStart() {
        FluidSynth()
        // Appending nothing makes sure the log file exists before it is measured and read.
        val log = File(System.getenv("FLUIDSYNTH_LOG")).apply { appendText("") }
        // Only text logged after this offset is searched, so earlier output cannot pass the test.
        val from = log.length().toInt()
        val event = Event()
        event.setStartTime(System.nanoTime() / 1000)
        event.send(Type.on, 960, 1000000, 13, 127, 1, 0)
        Thread.sleep(300)
        assertFalse(log.readText().substring(from).contains("noteOn 13 127 1"))
        Thread.sleep(1500)
        assertTrue(log.readText().substring(from).contains("noteOn 13 127 1"))
    }
}

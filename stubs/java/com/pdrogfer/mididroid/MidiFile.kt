// Stand-in for the mididroid MidiFile/MidiTrack: a Standard MIDI File written through javax.sound.midi.
package com.pdrogfer.mididroid

import com.pdrogfer.mididroid.event.MidiEvent
import com.pdrogfer.mididroid.event.meta.EndOfTrack
import java.io.File
import javax.sound.midi.MidiSystem
import javax.sound.midi.Sequence

class MidiFile(private val resolution: Int, private val tracks: List<MidiTrack>) {
    fun writeToFile(file: File) {
        val sequence = Sequence(Sequence.PPQ, resolution)
        for (track in tracks) {
            val out = sequence.createTrack()
            for (e in track.getEvents()) out.add(javax.sound.midi.MidiEvent(e.message(), e.getTick()))
        }
        MidiSystem.write(sequence, 1, file)
    }
}

class MidiTrack {
    @get:JvmName("events")
    val events = ArrayList<MidiEvent>()

    fun getEvents(): MutableList<MidiEvent> = events

    // Kept in tick order, equal ticks in insertion order; an end before an existing event throws.
    fun insertEvent(event: MidiEvent) {
        var i = events.size
        if (event is EndOfTrack && i > 0 && events[i - 1].getTick() > event.getTick())
            throw IllegalArgumentException("EndOfTrack before an existing event")
        while (i > 0 && events[i - 1].getTick() > event.getTick()) i--
        events.add(i, event)
    }
}

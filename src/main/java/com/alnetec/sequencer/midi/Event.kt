/*
 * Sends MIDI note, pitch-bend, pedal and all-notes-off events either to the native synth in real
 * time or into four MidiTrack objects for export. send shifts releases a few ticks earlier, drops
 * anything that lands before tick 0, and then branches on EXPORT. In live mode each event becomes
 * a Runnable on eventExcutor, delayed relative to eventStratTime. In export mode getMidiTrack
 * picks the track by channel, so makeNewTracks must run first.
 */
package com.alnetec.sequencer.midi

import com.alnetec.sequencer.note.PitchRange
import com.pdrogfer.mididroid.MidiTrack
import com.pdrogfer.mididroid.event.ChannelEvent
import com.pdrogfer.mididroid.event.NoteOff
import com.pdrogfer.mididroid.event.NoteOn
import com.pdrogfer.mididroid.event.PitchBend
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class Event {

    /**
     * Each external function is a native call that acts on the synth at once; send defers these
     * calls through eventExcutor in live mode.
     */
    external fun volumeChange(channel: Int, value: Int)

    external fun pitchBend(channel: Int, value: Int)

    external fun allNoteOff(channel: Int)

    external fun noteOff(channel: Int, key: Int)

    external fun noteOn(channel: Int, key: Int, velocity: Int)

    external fun changeMasterVol(value: Int)

    external fun bankChange(channel: Int, bankNum: Int)

    external fun programChange(channel: Int, progNum: Int)

    external fun pedalControl(channel: Int, number: Int, value: Int)

    external fun allSoundOff(channel: Int)

    external fun allControlOff(chan: Int)

    external fun setPitchBendRange(channel: Int, value: Int)

    external fun controlChange(chan: Int, num: Int, value: Int)

    /**
     * Core pool size 256; every live-mode event from send is scheduled on this executor.
     */
    var eventExcutor: ScheduledThreadPoolExecutor = ScheduledThreadPoolExecutor(256)

    /**
     * Tick offsets that send subtracts from offs and pedal releases, and from flat bends, before
     * it places the event.
     */
    internal var tick_noteOff = 4
    internal var tick_pitchOff = 1
    /**
     * When true, send writes events into the tracks instead of playing them.
     */
    var EXPORT = false
    /**
     * Playback start in microseconds; send measures elapsed time as System.nanoTime() / 1000 minus
     * this value, so it must come from that same clock.
     */
    var eventStratTime: Long = 0
    lateinit var guitarTrack: MidiTrack
    lateinit var bassTrack: MidiTrack
    lateinit var keyTrack: MidiTrack
    lateinit var drumTrack: MidiTrack


    /**
     * Must run before any export send, because getMidiTrack reads these lateinit tracks outside
     * the try block and an unset one throws; each call replaces the tracks and drops their earlier
     * events.
     */
    fun makeNewTracks() {
        guitarTrack = MidiTrack()
        bassTrack = MidiTrack()
        keyTrack = MidiTrack()
        drumTrack = MidiTrack()
    }

    fun setStartTime(playerStartTime: Long) {
        eventStratTime = playerStartTime
    }

    /**
     * tick and time describe the same instant in ticks and microseconds, so both are shifted by
     * the same offset; key is the controller number for pedal events.
     */
    fun send(
            note: Type, tick: Long, time: Long, chan: Int,
            key: Int, velo: Int, pitch: Int
    ) {
        val tickOff: Long

        // Offs and pedal releases move tick_noteOff ticks earlier, and a flat pitch bend moves
        // tick_pitchOff ticks earlier. Example: an off at tick 480 becomes tick 476, and its time
        // moves 4 * 1250 = 5000 µs earlier.
        if (note == Type.off) {
            tickOff = tick_noteOff.toLong()
        } else if (note == Type.pedal && velo < 64) {
            tickOff = tick_noteOff.toLong()
        } else if (note == Type.pitchBand && pitch == PitchRange.flat) {
            tickOff = tick_pitchOff.toLong()
        } else {
            tickOff = 0
        }

        val tickNow = tick - tickOff
        val timeNow = time - tickOff * Timing.TIME_PER_TICK

        // Events pushed before the start are dropped in both modes; an off at tick 2 shifted by 4
        // to -2 never reaches a track or the synth.
        if (tickNow < 0) return

        if (EXPORT) {

            // Only the bass, key, guitar and drum channels have tracks; events on any other
            // channel are silently dropped.
            val track = getMidiTrack(chan) ?: return

            try {
                when (note) {
                    Type.off -> {
                        val noteOffEvent = NoteOff(tickNow, chan, key, 0)
                        track.insertEvent(noteOffEvent)
                    }
                    Type.on -> {
                        val noteOnEvent = NoteOn(tickNow, chan, key, velo)
                        track.insertEvent(noteOnEvent)
                    }
                    Type.pitchBand -> {
                        val pitchEvent = PitchBend(tickNow, chan, 0, 64)
                        pitchEvent.setBendAmount(pitch)
                        track.insertEvent(pitchEvent)
                    }
                    Type.pedal -> {
                        // 11 is the controller event type
                        val controlEvent = ChannelEvent(tickNow, 11, chan, key, velo)
                        track.insertEvent(controlEvent)
                    }
                    Type.allOff -> {
                        // controller 123: all notes off
                        val allOffEvent = ChannelEvent(tickNow, 11, chan, 123, 0)
                        track.insertEvent(allOffEvent)
                    }
                    // Deletes each NoteOff already in the track whose tick is after tickNow,
                    // matched by class simple name; other event types stay. In live mode remove
                    // does nothing.
                    Type.remove -> {
                        val iterator = track.getEvents().iterator()
                        while (iterator.hasNext()) {
                            val event = iterator.next()
                            val time = event.getTick()
                            if (event::class.java.simpleName == "NoteOff") {
                                if (time > tickNow) {
                                    iterator.remove()
                                }
                            }
                        }
                    }
                }

            } catch (e: Exception) {
                // A failure is logged with its stack trace and the event is skipped.
                RhinoUtil.viewRhinoError(e)
            }

        } else {

            try {
                val thisTask = Runnable {
                    when (note) {
                        Type.off -> noteOff(chan, key)
                        Type.on -> noteOn(chan, key, velo)
                        Type.pitchBand -> pitchBend(chan, pitch)
                        Type.pedal -> pedalControl(chan, key, velo)
                        Type.allOff -> allNoteOff(chan)
                        else -> {}
                    }
                }

                // Event time minus elapsed playback, both in microseconds. Example: timeNow 500000
                // with 480000 elapsed gives a 20000 µs delay; a late event gets a negative delay,
                // which the executor runs at once.
                val delay = timeNow - (System.nanoTime() / 1000 - eventStratTime)
                eventExcutor.schedule(thisTask, delay, TimeUnit.MICROSECONDS)

            } catch (e: Exception) {
                RhinoUtil.viewRhinoError(e)
            }

        }

    }

    /**
     * Compares the channel with the FluidSynth channel constants; the sub channels and any other
     * number give null.
     */
    private fun getMidiTrack(chan: Int): MidiTrack? {
        val track: MidiTrack?
        if (chan == FluidSynth.bassChannel) {
            track = bassTrack
        } else if (chan == FluidSynth.keyChannel) {
            track = keyTrack
        } else if (chan == FluidSynth.guitarChannel) {
            track = guitarTrack
        } else if (chan == FluidSynth.drumChannel) {
            track = drumTrack
        } else {
            track = null
        }
        return track
    }
}

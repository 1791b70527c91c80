/*
 * Emits a metronome click on each beat. It schedules a drum-channel note-on at the given tick and
 * time and a note-off a fixed number of ticks later. Beat 1 uses note 34 and every other beat uses
 * note 33.
 */
package com.alnetec.sequencer.midi.Secondary

import com.alnetec.sequencer.Sequencer.Companion.EVENT
import com.alnetec.sequencer.midi.FluidSynth.Companion.drumChannel
import com.alnetec.sequencer.midi.Timing.TIME_PER_TICK
import com.alnetec.sequencer.midi.Type

class Metronome {
    /**
     * Click length in ticks: the off event is placed this many ticks after the on event.
     */
    val metroDuration =  60
    val basicVelo = 90

    // Basic Drum
    fun metronomeRoll(beat: Int, tick: Int, fullTick: Long, seqTime: Long) {
        // Only the first tick of a beat clicks; every other tick sends nothing.
        if (tick == 0) {
            val offTick = fullTick + metroDuration
            // The off time turns the same tick gap into time units, e.g. seqTime plus 60 ×
            // TIME_PER_TICK.
            val offTime = seqTime + metroDuration * TIME_PER_TICK
            if (beat == 1) {
                EVENT.send(
                    Type.on,
                    fullTick,
                    seqTime,
                    drumChannel,
                    34,
                    basicVelo,
                    0
                )
                EVENT.send(
                    Type.off,
                    offTick,
                    offTime,
                    drumChannel,
                    34,
                    basicVelo,
                    0
                )
            } else {
                EVENT.send(
                    Type.on,
                    fullTick,
                    seqTime,
                    drumChannel,
                    33,
                    basicVelo, 0
                )
                EVENT.send(
                    Type.off,
                    offTick,
                    offTime,
                    drumChannel,
                    33,
                    basicVelo, 0
                )
            }
        }
    }
}

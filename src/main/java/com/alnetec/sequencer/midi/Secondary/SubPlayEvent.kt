/*
 * Schedules bass, chord and reset events for a later tick and time by passing each one to
 * EVENT.send with a Type. A play call and its stop call form a pair: stop sends an off event with
 * velocity 0 for the same note numbers at the off tick and time. The caller therefore keeps the
 * old bass note and chord array between the two calls. allBreak sends an all-off and a pitch-bend
 * event to every channel in allChannel at one moment. Nothing here catches exceptions, so a
 * failing send reaches the caller.
 */
package com.alnetec.sequencer.midi.Secondary

import com.alnetec.sequencer.Sequencer.Companion.EVENT
import com.alnetec.sequencer.midi.FluidSynth.Companion.allChannel
import com.alnetec.sequencer.midi.FluidSynth.Companion.bassChannel
import com.alnetec.sequencer.midi.FluidSynth.Companion.keyChannel
import com.alnetec.sequencer.midi.Type
import com.alnetec.sequencer.note.PitchRange
import java.util.Random

class SubPlayEvent(){
    /**
     * Bass on velocity is 90..99 and chord velocity is 60..74, with one random draw per note.
     */
    private val bassVelo = 90
    private val bassRandom = 10
    private val keyVelo = 60
    private val keyRandom = 15
    private val random = Random()

   fun playSubBass(
        bassNum: Int,
        noteOnTick: Long,
        noteOnTime: Long
    ) {
        EVENT.send(
            Type.on,
            noteOnTick,
            noteOnTime,
            bassChannel,
            bassNum,
            bassVelo + random.nextInt(bassRandom), 0
        )
    }

    fun stopSubBass(
        oldSubBassNum: Int,
        noteOffTick: Long,
        noteOffTime: Long
    ) {
        EVENT.send(
            Type.off,
            noteOffTick,
            noteOffTime,
            bassChannel,
            oldSubBassNum,
            0, 0
        )
    }

    /**
     * Sends five separate on events at the same tick and time, one per entry of voiceNum. The
     * array needs at least five entries; entries beyond index 4 are ignored.
     */
    fun playSubKey(
        voiceNum: IntArray,
        noteOntick: Long,
        noteOntime: Long
    ) {
        EVENT.send(
            Type.on,
            noteOntick,
            noteOntime,
            keyChannel,
            voiceNum[0],
            keyVelo + random.nextInt(keyRandom), 0
        )
        EVENT.send(
            Type.on,
            noteOntick,
            noteOntime,
            keyChannel,
            voiceNum[1],
            keyVelo + random.nextInt(keyRandom), 0
        )
        EVENT.send(
            Type.on,
            noteOntick,
            noteOntime,
            keyChannel,
            voiceNum[2],
            keyVelo + random.nextInt(keyRandom), 0
        )
        EVENT.send(
            Type.on,
            noteOntick,
            noteOntime,
            keyChannel,
            voiceNum[3],
            keyVelo + random.nextInt(keyRandom), 0
        )
        EVENT.send(
            Type.on,
            noteOntick,
            noteOntime,
            keyChannel,
            voiceNum[4],
            keyVelo + random.nextInt(keyRandom), 0
        )
    }

    /**
     * Releases exactly indices 0 to 4 of oldSubChordSet, so it must get the array that playSubKey
     * used, or some chord notes stay on.
     */
    fun stopSubKey(
        oldSubChordSet: IntArray,
        noteOffTick: Long,
        noteOffTime: Long
    ) {
        EVENT.send(
            Type.off,
            noteOffTick,
            noteOffTime,
            keyChannel,
            oldSubChordSet[0],
            0, 0
        )
        EVENT.send(
            Type.off,
            noteOffTick,
            noteOffTime,
            keyChannel,
            oldSubChordSet[1],
            0, 0
        )
        EVENT.send(
            Type.off,
            noteOffTick,
            noteOffTime,
            keyChannel,
            oldSubChordSet[2],
            0, 0
        )
        EVENT.send(
            Type.off,
            noteOffTick,
            noteOffTime,
            keyChannel,
            oldSubChordSet[3],
            0, 0
        )
        EVENT.send(
            Type.off,
            noteOffTick,
            noteOffTime,
            keyChannel,
            oldSubChordSet[4],
            0, 0
        )
    }

    /**
     * Each channel gets its allOff before its pitch-bend event, and both carry the same tick and
     * time.
     */
    fun allBreak(
        noteOffTick: Long,
        noteOffTime: Long
    ) {
        for (channel in allChannel) {
            EVENT.send(
                Type.allOff,
                noteOffTick,
                noteOffTime,
                channel,
                0, 0, 0
            )
            // The pitch-bend value goes in the last argument as PitchRange.flat, with note and
            // velocity left at 0.
            EVENT.send(
                Type.pitchBand,
                noteOffTick,
                noteOffTime,
                channel, 0,
                0, PitchRange.flat
            )
        }
    }
}

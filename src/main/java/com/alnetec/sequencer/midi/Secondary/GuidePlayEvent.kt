/*
 * Plays guide notes straight away through the shared EVENT object: a single bass note on
 * bassChannel and a five-note chord on keyChannel. Each play call picks a fresh random velocity
 * per note. A note stays on until the matching stop call gets the same note number, so callers
 * must keep the numbers they played.
 */
package com.alnetec.sequencer.midi.Secondary

import com.alnetec.sequencer.Sequencer.Companion.EVENT
import com.alnetec.sequencer.midi.FluidSynth.Companion.bassChannel
import com.alnetec.sequencer.midi.FluidSynth.Companion.keyChannel
import java.util.Random

class GuidePlayEvent {
    /**
     * Bass velocity falls in 90..99, since nextInt(10) adds 0 to 9.
     */
    private val bassVelo = 90
    private val bassRandom = 10
    /**
     * Chord velocity falls in 60..74, from one nextInt(15) draw per note.
     */
    private val keyVelo = 60
    private val keyRandom = 15
    private val random: Random = Random()

    fun playGuideBass(bassNum: Int) {
        try {
            EVENT.noteOn(bassChannel, bassNum, bassVelo + random.nextInt(bassRandom))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopGuideBass(bassNum: Int) {
        try {
            EVENT.noteOff(bassChannel, bassNum)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only indices 0 to 4 are played. A shorter array throws ArrayIndexOutOfBoundsException, which
     * the NullPointerException handler does not catch.
     */
    fun playGuideKey(voiceNum: IntArray) {
        try {
            EVENT.noteOn(keyChannel, voiceNum.get(0), keyVelo + random.nextInt(keyRandom))
            EVENT.noteOn(keyChannel, voiceNum.get(1), keyVelo + random.nextInt(keyRandom))
            EVENT.noteOn(keyChannel, voiceNum.get(2), keyVelo + random.nextInt(keyRandom))
            EVENT.noteOn(keyChannel, voiceNum.get(3), keyVelo + random.nextInt(keyRandom))
            EVENT.noteOn(keyChannel, voiceNum.get(4), keyVelo + random.nextInt(keyRandom))
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    fun stopGuideKey(oldChordSet: IntArray) {
        try {
            EVENT.noteOff(keyChannel, oldChordSet.get(0))
            EVENT.noteOff(keyChannel, oldChordSet.get(1))
            EVENT.noteOff(keyChannel, oldChordSet.get(2))
            EVENT.noteOff(keyChannel, oldChordSet.get(3))
            EVENT.noteOff(keyChannel, oldChordSet.get(4))
        }catch (e:NullPointerException){
            e.printStackTrace()
        }
    }
}

/*
 * Plays a single line of notes. getKeyForInstrument turns a chord degree into a MIDI key, and
 * singleLinePlay sends note, pitch-bend and note-off events through Sequencer.EVENT. Two fields
 * carry state between calls: preBaseNote, the last key sent, which slur ends measure from, and
 * preBaseBass, the reference passed to NoteFinder and replaced by its answer. Degrees at or above
 * Degree.funcStrater are resolved against the next bar holding a plain degree, read from
 * samplePattern or fullChordList depending on factoryLine.
 */
package com.alnetec.sequencer.midi.instrument

import android.util.SparseArray
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.Degree
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.Tech
import com.alnetec.sequencer.midi.FluidSynth
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.midi.Type
import com.alnetec.sequencer.note.NoteFinder
import com.alnetec.sequencer.note.PitchRange
import java.util.HashMap
import java.util.TreeMap

class CommonPlay(
    val factoryLine: FactoryLine,
    val samplePattern: TreeMap<BarChaser, SparseArray<PlayInfor>>?,
    val fullChordList: TreeMap<BarChaser, HashMap<ChordInfor, SparseArray<PlayInfor>>>?) {

    private val noteFinder = NoteFinder()
    private var preBaseNote = 0
    /**
     * Reference note fed to NoteFinder.degreeToNote and replaced by its second result after each
     * lookup.
     */
    private var preBaseBass = 28

    fun singleLinePlay(channelInput: Int, chordDeg: Int, chordInfor: ChordInfor, velocity: Int, tech: Int, noteOnTick: Long, noteOnTime: Long, noteOffTick: Long, noteOffTime: Long, barChaser: BarChaser, octave: Int){

        val keyForInstrument = getKeyForInstrument(channelInput, barChaser, chordInfor, chordDeg, preBaseBass, octave)
        var noteNumFinal = keyForInstrument[0]
        // The second element is the updated reference, stored even when the key is then dropped
        // below.
        preBaseBass = keyForInstrument[1]
        // getKeyForInstrument answers 0 when no note is found, and 0 is below 12, so such calls
        // send nothing and leave preBaseNote unchanged.
        if (noteNumFinal < 12) { return }// l can be higher but not lower than c 0
        noteNumFinal = RhinoUtil.limitFinalNoteRange(channelInput, noteNumFinal)
        // Signed distance in semitones from the last key sent, e.g. 43 after 40 gives 3.
        val interval = noteNumFinal - preBaseNote

        // A slur start sends only the note-on; its release comes from the matching slur end.
        if (tech == Tech.SLUR_START) {

            Sequencer.EVENT.send(Type.on, noteOnTick, noteOnTime, channelInput, noteNumFinal, velocity, 0)

        } else if (tech == Tech.SLUR_END) {

            // Within an octave the sounding note is bent instead of restruck: interval 3 gives
            // PitchRange.flat + 3 * PitchRange.semitone at the on tick, then the old key is
            // released and the bend returned to flat at the off tick.
            if (Math.abs(interval) <= 12) {
                val pitch = PitchRange.flat + PitchRange.semitone * interval
                Sequencer.EVENT.send(Type.pitchBand, noteOnTick, noteOnTime, channelInput, 0, 0, pitch)
                Sequencer.EVENT.send(Type.off, noteOffTick, noteOffTime, channelInput, preBaseNote, 0, 0)
                Sequencer.EVENT.send(Type.pitchBand, noteOffTick, noteOffTime, channelInput, 0, 0, PitchRange.flat)
            } else {
                // Beyond an octave the old key is cut at the new note's on tick and the new key is
                // played as a separate note.
                Sequencer.EVENT.send(Type.off, noteOnTick, noteOnTime, channelInput, preBaseNote, 0, 0)
                Sequencer.EVENT.send(Type.on, noteOnTick, noteOnTime, channelInput, noteNumFinal, velocity, 0)
                Sequencer.EVENT.send(Type.off, noteOffTick, noteOffTime, channelInput, noteNumFinal, 0, 0)
            }

        } else {
            Sequencer.EVENT.send(Type.on, noteOnTick, noteOnTime, channelInput, noteNumFinal, velocity, 0)
            Sequencer.EVENT.send(Type.off, noteOffTick, noteOffTime, channelInput, noteNumFinal, 0, 0)
        }

        // Set on every path that reaches here, so the next slur end measures its interval from
        // this key.
        preBaseNote = noteNumFinal
    }

    /**
     * Returns [key, reference], where key 0 means no note.
     */
    fun getKeyForInstrument(channelInput: Int, barChaser: BarChaser, chordInfor: ChordInfor, chordDeg: Int, preBaseNum: Int, octave: Int): IntArray{

        val value: Int

        // Folds one degreeDivider off either sign: degreeDivider + 2 becomes 2 and -(degreeDivider
        // + 2) becomes -2; values strictly between stay as they are.
        val degree = if (chordDeg >= Degree.degreeDivider) chordDeg - Degree.degreeDivider else if (chordDeg <= -Degree.degreeDivider) chordDeg + Degree.degreeDivider else chordDeg
        var preBase = preBaseNum
        var base: Int
        // A degree this large is an offset from the next plain degree found ahead, not a note of
        // the current chord.
        if (Math.abs(degree) >= Degree.funcStrater){

            // Walks the bar keys after barChaser, at most once per entry of FluidSynth.allChannel,
            // wrapping to the first key when none is higher; a null or empty map returns [0, 28].
            var baseLine: BarChaser?
            var sparseArray: SparseArray<PlayInfor>?
            var CHASER = barChaser
            // look ahead through the following bars for the next plain degree
            for (x in FluidSynth.allChannel){

                var nextChord: ChordInfor
                if (factoryLine === FactoryLine.PLAY_SAMPLE){
                    baseLine = samplePattern?.higherKey(CHASER) ?: samplePattern?.firstKey() ?: return intArrayOf(0, 28)
                    sparseArray = samplePattern?.get(baseLine) ?: return intArrayOf(0, 28)
                    // The sample line keeps the current chord and takes only the degree and octave
                    // from the pattern.
                    nextChord = chordInfor
                }else{
                    baseLine = fullChordList?.higherKey(CHASER) ?: fullChordList?.firstKey() ?: return intArrayOf(0, 28)
                    val list = fullChordList?.get(baseLine) ?: return intArrayOf(0, 28)
                    // Takes the chord and degrees that the HashMap's iteration yields first for
                    // that bar.
                    nextChord = list.keys.iterator().next() ?: chordInfor
                    sparseArray = list.values.iterator().next() ?: return intArrayOf(0, 28)
                }
                // SparseArray keys are sorted ascending, so this is the smallest degree stored at
                // that bar.
                val nextDegree = sparseArray.keyAt(0)
                val nextOctave = sparseArray.get(nextDegree).octave
                if (Math.abs(nextDegree) < Degree.funcStrater){
                    val result = noteFinder.degreeToNote(channelInput, nextChord, nextDegree, preBase, nextOctave)
                    base = result[0]
                    preBase = result[1]
                    var freq = Math.abs(degree) - Degree.funcStrater

                    // Offsets from F_5 up to but excluding OCTA are moved down an octave, so freq
                    // F_5 + 1 becomes F_5 + 1 - OCTA and the note falls below the base.
                    if (freq >= Degree.F_5 && freq < Degree.OCTA) freq -= Degree.OCTA
                    value = base + freq
                    // Raises the result by OCTA when the requested octave is above the octave
                    // stored with the next degree.
                    return if (octave > nextOctave) intArrayOf(value + Degree.OCTA, preBase) else intArrayOf(value, preBase)
                }
                CHASER = baseLine
            }
            // No plain degree was found within the bound; key 0 makes singleLinePlay drop the
            // note.
            return intArrayOf(0, preBase)
        }
        // Plain degrees resolve directly against the current chord and octave.
        val result = noteFinder.degreeToNote(channelInput, chordInfor, degree, preBase, octave)
        return intArrayOf(result[0], result[1])
    }

    companion object {
        /**
         * Gives previous while it plays the same line over the same maps, so a slur end finds the note
         * its slur start left sounding; otherwise a new CommonPlay, with previous-note state 0
         * and 28.
         */
        fun keep(previous: CommonPlay?, factoryLine: FactoryLine, samplePattern: TreeMap<BarChaser, SparseArray<PlayInfor>>?,
                 fullChordList: TreeMap<BarChaser, HashMap<ChordInfor, SparseArray<PlayInfor>>>?): CommonPlay =
            previous?.takeIf { it.factoryLine === factoryLine && it.samplePattern === samplePattern && it.fullChordList === fullChordList }
                ?: CommonPlay(factoryLine, samplePattern, fullChordList)
    }
}

/*
 * Turns one keyboard play step into sequencer events: keyboardCorePlay routes by degree to a
 * single-line player, a full chord, a pedal press or one voice of the chord. Chord notes come from
 * KeyVoicing and are shifted by the tech. Each note passes through RhinoUtil.limitFinalNoteRange
 * before it is sent as note on and off at the given tick and time. The CommonPlay is held between
 * calls, so single-line state carries from one step to the next.
 */
package com.alnetec.sequencer.midi.instrument

import android.util.SparseArray
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.Degree
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.Tech
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.midi.Type
import com.alnetec.sequencer.note.PitchRange
import com.alnetec.sequencer.voicing.KeyVoicing
import java.util.HashMap
import java.util.Random
import java.util.TreeMap

class KeyboardPlay {
    private val keyVoicing = KeyVoicing()
    private val random = Random()
    /**
     * Null until the first single-line call, then replaced by whatever CommonPlay.keep returns.
     */
    private var commonPlay: CommonPlay? = null

    fun keyboardCorePlay(channel: Int, degree: Int, chordInfor: ChordInfor, voicing: Int, topNote: Int, velocity: Int,
                         tech: Int, noteOnTick: Long, noteOnTime: Long, noteOffTick: Long, noteOffTime: Long,
                         barChaser: BarChaser, octave: Int, factoryLine: FactoryLine, samplePattern: TreeMap<BarChaser, SparseArray<PlayInfor>>,
                         fullChordList: TreeMap<BarChaser, HashMap<ChordInfor, SparseArray<PlayInfor>>>) {
        // Degrees below CHORD are single-line notes, CHORD sounds the whole voicing and PEDAL
        // presses a pedal; every other degree is taken as one voice of the chord.
        if (degree < Degree.CHORD) {
            // As in BassPlay, the single line keeps its CommonPlay while the line and maps stay the
            // same, so a slur end finds its slur start's note.
            val commonPlay = CommonPlay.keep(this.commonPlay, factoryLine, samplePattern, fullChordList)
            this.commonPlay = commonPlay
            commonPlay.singleLinePlay(channel, degree, chordInfor, velocity, tech, noteOnTick, noteOnTime, noteOffTick, noteOffTime, barChaser, octave)
        } else {
            if (degree == Degree.CHORD) {
                chordPlay(channel, chordInfor, voicing, topNote, velocity, tech, noteOnTick, noteOnTime, noteOffTick, noteOffTime)
            } else if (degree == Degree.PEDAL) {
                // 64, 66 and 67 match the MIDI control numbers for the sustain, sostenuto and soft
                // pedals; a tech that is not a pedal one falls back to 64.
                var note = 64
                if (tech == Tech.PEDAL_SOFT) note = 67
                else if (tech == Tech.PEDAL_SOSTENUTO) note = 66
                else if (tech == Tech.PEDAL_SUSTAIN) note = 64
                // The pedal goes down with 127 at the note-on position and up with 0 at the
                // note-off position, so it is held for exactly the note's span.
                Sequencer.EVENT.send(Type.pedal, noteOnTick, noteOnTime, channel, note, 127, 0)
                Sequencer.EVENT.send(Type.pedal, noteOffTick, noteOffTime, channel, note, 0, 0)
            } else {
                arpegio(channel, degree, chordInfor, voicing, topNote, velocity, tech, noteOnTick, noteOnTime, noteOffTick, noteOffTime)
            }
        }
    }


    /**
     * Voices the chord through KeyVoicing, then shifts the whole voicing by -1, +1, -2 or +2 for
     * H_BELOW, H_ABOVE, W_BELOW and W_ABOVE; other techs leave it as voiced.
     */
    private fun keyboardTechAndVoice(chordInfor: ChordInfor, voicing: Int, topNote: Int, tech: Int): IntArray {
        var notes: IntArray = keyVoicing.dispatchVoicing(chordInfor, voicing, topNote)

        if (tech == Tech.H_BELOW) {
            notes = keyVoicing.transpose(notes, -1)
        } else if (tech == Tech.H_ABOVE) {
            notes = keyVoicing.transpose(notes, 1)
        } else if (tech == Tech.W_BELOW) {
            notes = keyVoicing.transpose(notes, -2)
        } else if (tech == Tech.W_ABOVE) {
            notes = keyVoicing.transpose(notes, 2)
        }
        return notes
    }

    fun chordPlay(channel: Int, chordInfor: ChordInfor, voicing: Int, topNote: Int, velocity: Int,
                  tech: Int, noteOnTick: Long, noteOnTime: Long, noteOffTick: Long, noteOffTime: Long) {

        for (note in keyboardTechAndVoice(chordInfor, voicing, topNote, tech)) {
            // Notes below 12 are skipped and send no event.
            if (note >= 12) {
                val newNote = RhinoUtil.limitFinalNoteRange(channel, note)
                // A slide start bends the channel and sounds the note with no off. Only a
                // slide-end call with the same chord and voicing resets the bend to flat and sends
                // the off, so the two calls must come in pairs or the note keeps sounding.
                if (tech == Tech.H_UP_SLIDE_START) {
                    Sequencer.EVENT.send(Type.pitchBand, noteOnTick, noteOnTime, channel, 0, 0, PitchRange.down_1)
                    Sequencer.EVENT.send(Type.on, noteOnTick, noteOnTime, channel, newNote, velocity, 0)
                } else if (tech == Tech.H_DOWN_SLIDE_START) {
                    Sequencer.EVENT.send(Type.pitchBand, noteOnTick, noteOnTime, channel, 0, 0, PitchRange.up_1)
                    Sequencer.EVENT.send(Type.on, noteOnTick, noteOnTime, channel, newNote, velocity, 0)
                } else if (tech == Tech.H_UP_SLIDE_END || tech == Tech.H_DOWN_SLIDE_END) {
                    Sequencer.EVENT.send(Type.pitchBand, noteOnTick, noteOnTime, channel, 0, 0, PitchRange.flat)
                    Sequencer.EVENT.send(Type.off, noteOffTick, noteOffTime, channel, newNote, 0, 0)
                } else {
                    Sequencer.EVENT.send(Type.on, noteOnTick, noteOnTime, channel, newNote, velocity, 0)
                    Sequencer.EVENT.send(Type.off, noteOffTick, noteOffTime, channel, newNote, 0, 0)
                }
            }
        }
    }


    fun arpegio(channel: Int, degree: Int, chordInfor: ChordInfor, voicing: Int, topNote: Int, velocity: Int,
                tech: Int, noteOnTick: Long, noteOnTime: Long, noteOffTick: Long, noteOffTime: Long) {

        val notes = keyboardTechAndVoice(chordInfor, voicing, topNote, tech)

        // CHORD_V1 reads notes[4] down to CHORD_V5 reading notes[0], so the voicing must hold at
        // least five notes; any other degree leaves MUTE.
        var note = KeyVoicing.MUTE
        if (degree == Degree.CHORD_V1) note = notes[4]
        else if (degree == Degree.CHORD_V2) note = notes[3]
        else if (degree == Degree.CHORD_V3) note = notes[2]
        else if (degree == Degree.CHORD_V4) note = notes[1]
        else if (degree == Degree.CHORD_V5) note = notes[0]

        // As in chordPlay, a note below 12 sends nothing.
        if (note < 12) return

        // Adds 0 to 4 at random so repeated arpeggio notes vary; for example, a velocity of 100
        // becomes 100 to 104.
        val velo = velocity + random.nextInt(5)
        val newNote = RhinoUtil.limitFinalNoteRange(channel, note)

        Sequencer.EVENT.send(Type.on, noteOnTick, noteOnTime, channel, newNote, velo, 0)
        Sequencer.EVENT.send(Type.off, noteOffTick, noteOffTime, channel, newNote, 0, 0)
    }
}

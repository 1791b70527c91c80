/*
 * Turns one guitar event into MIDI events, choosing by chordDeg between a single line, a strum and
 * one plucked string. The single line goes through a CommonPlay kept in a field. Strums and plucks
 * both start from guitarTechAndVoice, which fetches a six-string voicing and shifts it by tech.
 * checkStroke decides whether a strum runs down or up the array, and an unseeded Random varies
 * velocities, so output differs from run to run.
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
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.midi.Type
import com.alnetec.sequencer.note.NoteHandler
import com.alnetec.sequencer.note.PitchRange
import com.alnetec.sequencer.rhythm.Division
import com.alnetec.sequencer.rhythm.Duration
import com.alnetec.sequencer.rhythm.Tick
import com.alnetec.sequencer.voicing.GuitarVoicing
import java.util.HashMap
import java.util.Random
import java.util.TreeMap

class GuitarPlay {

    private val guitarVoicing = GuitarVoicing()
    private val noteHandler = NoteHandler()
    private val random = Random()
    private var commonPlay: CommonPlay? = null

    /**
     * The ranges rely on Degree ordering: below STROKE plays a single line, STROKE up to PLUCK_P
     * strums, and from PLUCK_P up plucks. As in BassPlay, the single line keeps its CommonPlay
     * while the line and maps stay the same, so a slur end finds its slur start's note.
     */
    fun guitarCorePlay(channelInput: Int, chordDeg: Int, chordInfor: ChordInfor, division: Int, measureTick: Int, voicing: Int, velocity: Int, duration: Int, tech: Int, noteOnTick: Long, noteOnTime: Long, noteOffTick: Long, noteOffTime: Long, barChaser: BarChaser, octave: Int, factoryLine: FactoryLine, samplePattern: TreeMap<BarChaser, SparseArray<PlayInfor>>, fullChordList: TreeMap<BarChaser, HashMap<ChordInfor, SparseArray<PlayInfor>>>){
        val strokeDown : Boolean = checkStroke(division, measureTick)
        if (chordDeg < Degree.STROKE) {
            val commonPlay = CommonPlay.keep(this.commonPlay, factoryLine, samplePattern, fullChordList)
            this.commonPlay = commonPlay
            commonPlay.singleLinePlay(channelInput, chordDeg, chordInfor, velocity, tech, noteOnTick, noteOnTime, noteOffTick, noteOffTime, barChaser, octave)
        } else if (chordDeg < Degree.PLUCK_P) {
            stroke(channelInput, chordDeg, chordInfor, voicing, velocity, duration, strokeDown, tech, noteOnTick, noteOnTime, noteOffTick, noteOffTime)
        } else {
            pluck(channelInput, chordDeg, chordInfor, voicing, velocity, tech, noteOnTick, noteOnTime, noteOffTick, noteOffTime)
        }
    }

    private fun guitarTechAndVoice(chordInfor: ChordInfor, voicing: Int, tech: Int): IntArray{
        // copyOf gives this call its own array, so the MUTE writes in stroke don't reach the array
        // dispatchVoicing returned.
        var notesArray = guitarVoicing.dispatchVoicing(chordInfor, voicing)?.copyOf()
        // A missing voicing becomes six MUTE strings.
        if (notesArray == null){
            notesArray = IntArray(6)
            for (i in notesArray.indices) { notesArray[i] = GuitarVoicing.MUTE }
        }

        when {
            // These four tech values shift every string by -1, +1, -2 or +2 through transpose; any
            // other tech leaves the voicing as found.
            tech == Tech.H_BELOW -> { notesArray =guitarVoicing.transpose(notesArray, -1) }
            tech == Tech.H_ABOVE -> { notesArray =guitarVoicing.transpose(notesArray, 1) }
            tech == Tech.W_BELOW -> { notesArray =guitarVoicing.transpose(notesArray, -2) }
            tech == Tech.W_ABOVE -> { notesArray = guitarVoicing.transpose(notesArray, 2) }
        }
        return notesArray
    }

    /**
     * Down strokes fall only on measureTick 0 for eighth divisions and on 0 or Tick._240 for
     * sixteenth divisions; every other position and every other division gives an up stroke.
     */
    fun checkStroke(division: Int, measureTick: Int): Boolean{
        return when (division) {
            Division.eight, Division.eight_tri -> if (measureTick == 0) true else false
            Division.sixteen, Division.sixteen_tri -> if (measureTick == 0 || measureTick == Tick._240) true else false
            else -> false
        }
    }

    fun stroke(channelInput: Int, chordDeg: Int, chordInfor: ChordInfor, voicing: Int, baseVelocity: Int, duration: Int, strokeDown: Boolean, tech: Int, noteOnTick: Long, noteOnTime: Long, noteOffTick: Long, noteOffTime: Long){
        val notesArray = guitarTechAndVoice(chordInfor, voicing, tech)

        //strum
        if (chordDeg == Degree.STROKE_HIGH) {//pick
            // STROKE_HIGH mutes s6, s5 and s4 and STROKE_LOW mutes s2 and s1, so each sounds only
            // part of the chord.
            notesArray[GuitarVoicing.s6] = GuitarVoicing.MUTE
            notesArray[GuitarVoicing.s5] = GuitarVoicing.MUTE
            notesArray[GuitarVoicing.s4] = GuitarVoicing.MUTE
        } else if (chordDeg == Degree.STROKE_LOW) {
            notesArray[GuitarVoicing.s2] = GuitarVoicing.MUTE
            notesArray[GuitarVoicing.s1] = GuitarVoicing.MUTE
        }

        var shiftScale: Int
        // Based on the duration amount, apply different voicing delays to strum the chord.
        when  {
            // The first true branch wins, giving a step from 5 for a duration above Duration._4
            // down to 1.
            duration > Duration._4 -> shiftScale = 5
            duration > Duration._8 -> shiftScale = 4
            duration > Duration._16 -> shiftScale = 3
            duration > Duration._32 -> shiftScale = 2
            else -> shiftScale = 1
        }
        var velocity = baseVelocity
        // Velocity then moves the step: above 110 drops it by one, 60 or less adds two, 61 to 89
        // adds one, 90 to 110 leaves it; e.g. step 4 at velocity 70 becomes 5.
        when  {
            velocity > 110 -> shiftScale--
            velocity <= 60 -> shiftScale += 2
            velocity > 60 && velocity < 90 -> shiftScale++
        }
        var noteOnT = noteOnTick
        var noteOnF = noteOnTime
        // Array index order sets the strum order; entries below 0 are skipped and add no delay.
        for (i in notesArray.indices) {
            val key = notesArray[i]
            if (key < 0) continue

            val voicingDelay : Int
            // A down stroke delays string i by i * shiftScale and an up stroke by (size - i - 1) *
            // shiftScale, so with six strings and step 3, index 2 gets 6 down and 9 up.
            if (strokeDown) voicingDelay = i * shiftScale else voicingDelay = (notesArray.size - i - 1) * shiftScale
            // Velocity carries over between sounding strings, so each changes it by -step to -step
            // + 4, kept within the MIDI range 1..127.
            velocity = (velocity - shiftScale + random.nextInt(5)).coerceIn(1, 127)
            val moveTick = voicingDelay.toLong()
            val timeByTick = Timing.TIME_PER_TICK * moveTick

            if (tech != Tech.H_UP_SLIDE_END && tech != Tech.H_DOWN_SLIDE_END) {  //when end slide, both note off at same time
                // Delays accumulate, so with step 3 and all six strings sounding downward the
                // onsets fall at +0, +3, +9, +18, +30 and +45 ticks, with time moved alongside by
                // TIME_PER_TICK.
                noteOnT += moveTick
                noteOnF += timeByTick
            }

            var keyLimit = RhinoUtil.limitFinalNoteRange(channelInput, key)

            when  {
                tech == Tech.H_UP_SLIDE_START -> {
                    // A slide start bends before the note-on and sends no note-off; the matching
                    // slide end flattens the bend and releases the key. MIDI pitch bend acts on
                    // the whole channel, so every string of the strum shares one bend.
                    Sequencer.EVENT.send(Type.pitchBand, noteOnT, noteOnF, channelInput, 0, 0, PitchRange.down_1)
                    Sequencer.EVENT.send(Type.on, noteOnT, noteOnF, channelInput, keyLimit, velocity, 0)
                }
                tech == Tech.H_DOWN_SLIDE_START -> {
                    Sequencer.EVENT.send(Type.pitchBand, noteOnT, noteOnF, channelInput, 0, 0, PitchRange.up_1)
                    Sequencer.EVENT.send(Type.on, noteOnT, noteOnF, channelInput, keyLimit, velocity, 0)
                }
                tech == Tech.H_UP_SLIDE_END || tech == Tech.H_DOWN_SLIDE_END  -> {
                    // A slide end sends no note-on; its bend reset goes at the unshifted on
                    // position and every release at noteOffTick.
                    Sequencer.EVENT.send(Type.pitchBand, noteOnT, noteOnF, channelInput, 0, 0, PitchRange.flat)
                    Sequencer.EVENT.send(Type.off, noteOffTick, noteOffTime, channelInput, keyLimit, 0, 0)
                }
                else -> {
                    Sequencer.EVENT.send(Type.on, noteOnT, noteOnF, channelInput, keyLimit, velocity, 0)
                    Sequencer.EVENT.send(Type.off, noteOffTick, noteOffTime, channelInput, keyLimit, 0, 0)
                }
            }
        }
    }

    fun pluck(channelInput: Int, chordDeg: Int, chordInfor: ChordInfor, voicing: Int, baseVelocity: Int, tech: Int, noteOnTick: Long, noteOnTime: Long, noteOffTick: Long, noteOffTime: Long){
        val notesArray = guitarTechAndVoice(chordInfor, voicing, tech)

        // Stays 0 when chordDeg matches none of the pluck values, and 0 still goes through
        // limitFinalNoteRange and is sent.
        var key = 0
        //plucking
        when  {
            // Starts at s6 and falls back to s5, then s4, while the key is below 0.
            chordDeg == Degree.PLUCK_P -> {
                key = notesArray[GuitarVoicing.s6]
                if (key < 0) key = notesArray[GuitarVoicing.s5]
                if (key < 0) key = notesArray[GuitarVoicing.s4]
            }
            // PLUCK_I, PLUCK_M and PLUCK_A each read their own string but move one string over
            // when s1 is below 0: s3 becomes s4, s2 becomes s3, s1 becomes s2.
            chordDeg == Degree.PLUCK_I -> {
                key = notesArray[GuitarVoicing.s3]
                if (notesArray[GuitarVoicing.s1] < 0) key = notesArray[GuitarVoicing.s4]
            }
            chordDeg == Degree.PLUCK_M -> {
                key = notesArray[GuitarVoicing.s2]
                if (notesArray[GuitarVoicing.s1] < 0) key = notesArray[GuitarVoicing.s3]
            }
            chordDeg == Degree.PLUCK_A -> {
                key = notesArray[GuitarVoicing.s1]
                if (notesArray[GuitarVoicing.s1] < 0) key = notesArray[GuitarVoicing.s2]
            }
            chordDeg == Degree.PLUCK_5 -> {
                key = noteHandler.root_num(chordInfor.root, 40)

                if (chordInfor.quality.contains("aug") || chordInfor.quality.contains("s5")) {
                    // augmented and sharp-five chords keep the root
                }
                else if (chordInfor.quality.contains("dim") || chordInfor.quality.contains("mi_7_b5") || chordInfor.quality.contains("mi_9_b5")) {
                    // Qualities containing dim, mi_7_b5 or mi_9_b5 drop 6 semitones, others 5, and
                    // anything under 40 is raised 12: with the 5 drop, 43 gives 38 then 50, while
                    // 45 gives 40 and stays.
                    key = key - 6
                    if (key < 40) key = key + 12
                } else {
                    key = key - 5
                    if (key < 40) key = key + 12
                }
            }
        }

        // Adds 0 to 4 of random variation to the velocity, at most 127.
        val velocity = (baseVelocity + random.nextInt(5)).coerceAtMost(127)
        // Range limiting comes after the string choice, so the fallbacks above test the voiced
        // keys, not the limited ones.
        key = RhinoUtil.limitFinalNoteRange(channelInput, key)

        Sequencer.EVENT.send(Type.on, noteOnTick, noteOnTime, channelInput, key, velocity, 0)
        Sequencer.EVENT.send(Type.off, noteOffTick, noteOffTime, channelInput, key, 0, 0)
    }

}

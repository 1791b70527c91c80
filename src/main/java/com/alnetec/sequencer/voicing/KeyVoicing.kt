/*
 * Turns a ChordInfor into a sorted array of note numbers, voiced in one of several styles beneath
 * a top note. dispatchVoicing maps a style id to voice_three, voice_four, voice_pad or
 * jazz_comping. The three- and four-voice paths lay the formula's intervals over the root in an
 * octave picked from topNote, fold each note under topNote with limitTopNote, sort, then move
 * chosen voices by an octave. Unused slots hold MUTE, which sorts below the notes, so the v1..v5
 * indices address voices from the top down. Every voicing path updates oldBassNum, and voice_pad
 * and jazz_comping also read and replace oldChordSet, so results depend on earlier calls on the
 * same instance.
 */
package com.alnetec.sequencer.voicing

import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.Degree
import com.alnetec.sequencer.note.NoteHandler
import com.alnetec.sequencer.note.Octave

class KeyVoicing {

    companion object {
        // all below allow using idx number to choose

        // idx number
        val VO_3_CLOSE = 0
        /**
         * Style ids accepted by dispatchVoicing and key_To_Str; code outside the class can read
         * them but cannot assign them.
         */
        var VO_3_OPEN = 1
            private set
        var VO_4_CLOSE = 5
            private set
        var VO_4_DROP_2 = 6
            private set
        var VO_4_DROP_3 = 7
            private set
        var VO_4_DROP_2_4 = 8
            private set
        var VO_5_PAD = 10
            private set
        var JAZZ_COMPING = 15
            private set

        /**
         * Any id that matches none of the style ids returns an empty string.
         */
        fun key_To_Str(voicing: Int): String {
            return if (voicing == VO_3_CLOSE) "3 Close"
            else if (voicing == VO_3_OPEN) "3 Open"
            else if (voicing == VO_4_CLOSE) "4 Close"
            else if (voicing == VO_4_DROP_2) "4 Drop2"
            else if (voicing == VO_4_DROP_3) "4 Drop3"
            else if (voicing == VO_4_DROP_2_4) "4 Drop2&4"
            else if (voicing == VO_5_PAD) "5 Pad"
            else if (voicing == JAZZ_COMPING) "Jazz"
            else ""
        }

        // for certain chord handle

        // idx number
        var OPEN = 100
            private set
        /**
         * CLOSE, OPEN and the DROP values are openClose modes for voice_three and voice_four,
         * numbered apart from the style ids so the two kinds never collide.
         */
        var CLOSE = 101
            private set
        var DROP_2 = 105
            private set
        var DROP_3 = 106
            private set
        var DROP_2_4 = 107
            private set

        /**
         * Marks an empty voice slot; transpose shifts only non-negative entries, so MUTE stays
         * MUTE.
         */
        var MUTE = -100
            private set

        /**
         * Length of the all-MUTE array that transpose returns for null input.
         */
        var COUNT = 5
            private set

        // used to handle chord
        var v1 = 4 // highest voice
            /**
             * Indices into an ascending sorted five-slot array: v1 (4) is the highest slot and v5
             * (0) the lowest, so with MUTE padding at the front the real voices sit at v1, v2,
             * v3...
             */
            private set
        var v2 = 3
            private set
        var v3 = 2
            private set
        var v4 = 1
            private set
        val v5 = 0 // lowest voice
    }

    /**
     * Carried from call to call: each voicing computes the root's number from the previous value,
     * then stores the bass's number here.
     */
    var oldBassNum: Int = 0
    /**
     * Previous pad or jazz result, handed to chord_voicing on the next such call.
     */
    var oldChordSet = intArrayOf(0, 0, 0, 0, 0)

    val chordVoicing = ChordVoicing()
    val noteHandler = NoteHandler()

    // choose voicing by num(idx)
    fun dispatchVoicing(chordInfor: ChordInfor, curVoicing: Int, topNote: Int): IntArray {
        // An unknown style id falls back to the four-voice drop-2 voicing.
        return when {
            curVoicing == VO_3_CLOSE -> voice_three(chordInfor, topNote, CLOSE)
            curVoicing == VO_3_OPEN -> voice_three(chordInfor, topNote, OPEN)
            curVoicing == VO_4_CLOSE -> voice_four(chordInfor, topNote, CLOSE)
            curVoicing == VO_4_DROP_2 -> voice_four(chordInfor, topNote, DROP_2)
            curVoicing == VO_4_DROP_3 -> voice_four(chordInfor, topNote, DROP_3)
            curVoicing == VO_4_DROP_2_4 -> voice_four(chordInfor, topNote, DROP_2_4)
            curVoicing == VO_5_PAD -> voice_pad(chordInfor, topNote)
            curVoicing == JAZZ_COMPING -> jazz_comping(chordInfor, topNote)
            else -> voice_four(chordInfor, topNote, DROP_2) //4D2
        }
    }

    fun voice_three(chordInfor: ChordInfor, topNote: Int, openClose: Int): IntArray {
        val quality = chordInfor.quality
        val bass = chordInfor.bass

        // Chord tones are built on the root; a slash chord's bass only moves oldBassNum, as in
        // voice_pad.
        val bass_num = noteHandler.bass_num(chordInfor.root, oldBassNum)
        // Must run after the root's bass_num above, which needs the value from the previous chord.
        oldBassNum = noteHandler.bass_num(bass, oldBassNum)

        // Multiplier of Degree.OCTA that lifts the intervals near topNote before limitTopNote
        // folds them below it.
        val top_octave = when {
            Octave.octRange_3.contains(topNote) -> 2 // octave 3
            Octave.octRange_4.contains(topNote) -> 3 // octave 4
            Octave.octRange_5.contains(topNote) -> 4 // octave 5
            else -> 3 // default octave 4
        }

        val formula = chordVoicing.getFormula(quality)
        // default is 5 tones
        var chord_Set = arrayListOf(MUTE, MUTE, MUTE, MUTE, MUTE)

        // single tone: stack it in octaves below
        if (formula.size == 1) {

            // first voice under the top note
            chord_Set[0] = formula[0] + Degree.OCTA * top_octave + bass_num
            // Caps the single tone at topNote; the two copies below follow it down.
            chord_Set[0] = limitTopNote(topNote, chord_Set[0])

            // one octave lower
            chord_Set[1] = chord_Set[0] - Degree.OCTA

            // two octaves lower
            chord_Set[2] = chord_Set[1] - Degree.OCTA
        }

        // 2 tones (like C6..C6/9)
        if (formula.size == 2) {
            for (i in formula.indices) {
                val tone_Intervals = formula[i] + bass_num
                chord_Set[i] = tone_Intervals + Degree.OCTA * top_octave
                chord_Set[i] = limitTopNote(topNote, chord_Set[i])
            }

            // third voice: the higher of the two, one octave lower
            if (chord_Set[0] > chord_Set[1])
                // Whichever of the two tones is higher is repeated an octave lower as the third
                // voice.
                chord_Set[2] = chord_Set[0] - Degree.OCTA
            else // chord_Set[0] <= chord_Set[1]
                chord_Set[2] = chord_Set[1] - Degree.OCTA
        }

        // 3 tones (like C7..Cmaj7)
        if (formula.size == 3) {
            for (i in formula.indices) {
                val tone_Intervals = formula[i] + bass_num
                chord_Set[i] = tone_Intervals + Degree.OCTA * top_octave
                chord_Set[i] = limitTopNote(topNote, chord_Set[i])
            }
        }

        // 4 tones
        if (formula.size == 4) {
            var i = 0
            // Three voices from four tones: formula[0] is left out.
            val tone_Intervals = listOf(formula[1], formula[2], formula[3])
            for (interval in tone_Intervals) {
                chord_Set[i] = interval + bass_num + Degree.OCTA * top_octave
                chord_Set[i] = limitTopNote(topNote, chord_Set[i])
                i++
            }
        }

        // 5 tones (like Cmaj7..C7(13))
        if (formula.size == 5) {
            var i = 0
            // Three voices from five tones: formula[0] and formula[2] are left out.
            val tone_Intervals = listOf(formula[1], formula[3], formula[4])
            for (interval in tone_Intervals) {
                chord_Set[i] = interval + bass_num + Degree.OCTA * top_octave
                chord_Set[i] = limitTopNote(topNote, chord_Set[i])
                i++
            }
        }

        // chord_Set is 5 tones but formula.size >= 6
        // not doable, so choose other voicing
        if (formula.size >= 6) {
            // 4D closed
            if (openClose == CLOSE) return voice_four(chordInfor, topNote, CLOSE)
            // 4D drop2
            if (openClose == OPEN) return voice_four(chordInfor, topNote, DROP_2)
        }

        // main part ↓
        chord_Set.sort()

        // After sorting, three real notes sit at v3, v2, v1 with MUTE below; open voicing drops
        // the middle one an octave, e.g. a<b<c becomes b-OCTA, a, c.
        if (openClose == OPEN && formula.size >= 3)
            chord_Set[v2] = chord_Set[v2] - Degree.OCTA
        else {
            // Only one semitone clash is fixed: if the top two are one apart the top drops an
            // octave, otherwise a clash between v2 and v3 lifts v3 an octave.
            if (chord_Set[v1] - chord_Set[v2] == 1)
                chord_Set[v1] = chord_Set[v1] - Degree.OCTA
            else if (chord_Set[v2] - chord_Set[v3] == 1)
                chord_Set[v3] = chord_Set[v3] + Degree.OCTA
        }

        // Octave moves can break the order, so the array is sorted again before return.
        chord_Set.sort()
        return chord_Set.toIntArray()
    }

    fun voice_four(chordInfor: ChordInfor, topNote: Int, openClose: Int): IntArray {
        val quality = chordInfor.quality
        val bass = chordInfor.bass

        // Chord tones are built on the root; a slash chord's bass only moves oldBassNum, as in
        // voice_pad.
        val bass_num = noteHandler.bass_num(chordInfor.root, oldBassNum)
        oldBassNum = noteHandler.bass_num(bass, oldBassNum)

        val top_octave = when {
            Octave.octRange_3.contains(topNote) -> 2 // octave 3
            Octave.octRange_4.contains(topNote) -> 3 // octave 4
            Octave.octRange_5.contains(topNote) -> 4 // octave 5
            else -> 3 // default octave 4
        }

        val formula = chordVoicing.getFormula(quality)
        // default is 5 tones
        val chord_Set = arrayListOf(MUTE, MUTE, MUTE, MUTE, MUTE)


        // 2 or fewer tones (like C6..C6/9)
        if (formula.size <= 2) {
            // return 3D closed
            return voice_three(chordInfor,topNote, CLOSE)
        }

        // 3 tones (like C7..Cmaj7)
        // add one note at correct interval
        if (formula.size == 3) {
            for (i in formula.indices) {
                val tone_Intervals = formula[i] + bass_num
                chord_Set[i] = tone_Intervals + Degree.OCTA * top_octave
                chord_Set[i] = limitTopNote(topNote, chord_Set[i])
            }

            // Sorting puts the three notes at v3..v1 so that v4, still MUTE, can take a copy of
            // the top note an octave lower.
            chord_Set.sort()

            // double the top voice one octave lower
            chord_Set[v4] = chord_Set[v1] - Degree.OCTA
        }

        // 4 tones (like Am7..Am7/9)
        if (formula.size == 4) {
            // Four tones fill slots 0..3; slot 4 stays MUTE and sorts to v5.
            for (i in formula.indices) {
                val tone_Intervals = formula[i] + bass_num
                chord_Set[i] = tone_Intervals + Degree.OCTA * top_octave
                chord_Set[i] = limitTopNote(topNote, chord_Set[i])
            }
        }

        // 5 tones (like Cmaj9..C7(13))
        if (formula.size == 5) {
            var i = 0
            // Four voices from five tones: formula[0] is left out.
            val tone_Intervals = listOf(formula[1], formula[2], formula[3], formula[4])
            for (interval in tone_Intervals) {
                chord_Set[i] = interval + bass_num + Degree.OCTA * top_octave
                chord_Set[i] = limitTopNote(topNote, chord_Set[i])
                i++
            }
        }

        // 6 tones (like Cmaj9/6)
        if (formula.size == 6) {
            var i = 0
            // Four voices from six tones: formula[0] and formula[2] are left out.
            val tone_Intervals = listOf(formula[1], formula[3], formula[4], formula[5])
            for (interval in tone_Intervals) {
                chord_Set[i] = interval + bass_num + Degree.OCTA * top_octave
                chord_Set[i] = limitTopNote(topNote, chord_Set[i])
                i++
            }
        }

        // 4D not doable, so choose pad voicing
        // 7 tones
        if (formula.size >= 7)
            // Checked after the slots above are filled, but returns before they are used, so seven
            // or more tones always get the pad voicing.
            return voice_pad(chordInfor, topNote)

        chord_Set.sort()

        // Voices sorted a<b<c<d sit at v4..v1; drop 2 lowers c by an octave, giving c-OCTA, a, b,
        // d after the final sort.
        if (openClose == DROP_2)
            chord_Set[v2] = chord_Set[v2] - Degree.OCTA
        else if (openClose == DROP_3) {
            chord_Set[v3] = chord_Set[v3] - Degree.OCTA
            // Drop 3 lowers b; a semitone between the two top voices then drops the top note an
            // octave.
            if (chord_Set[v1] - chord_Set[v2] == 1)
                chord_Set[v1] = chord_Set[v1] - Degree.OCTA
        } else if (openClose == DROP_2_4) {
            // Drop 2&4 lowers both c and a by an octave.
            chord_Set[v2] = chord_Set[v2] - Degree.OCTA
            chord_Set[v4] = chord_Set[v4] - Degree.OCTA
        } else { // closed voicing, only avoid the clouding of colors
            // Closed voicing fixes at most one semitone clash: top pair first, else the lowest
            // pair, where v4 moves up.
            if (chord_Set[v1] - chord_Set[v2] == 1)
                chord_Set[v1] = chord_Set[v1] - Degree.OCTA
            else if (chord_Set[v3] - chord_Set[v4] == 1)
                chord_Set[v4] = chord_Set[v4] + Degree.OCTA
        }

        chord_Set.sort()
        return chord_Set.toIntArray()
    }

    // get voicing in sequencer
    fun voice_pad(chordInfor: ChordInfor, topNote: Int): IntArray {

        val root = chordInfor.root
        // Root number is taken from the previous oldBassNum before it is replaced below.
        val bass_num = noteHandler.bass_num(root, oldBassNum)
        val quality = chordInfor.quality
        val bass = chordInfor.bass
        oldBassNum = noteHandler.bass_num(bass, oldBassNum)
        val bass_num_number = oldBassNum

        // chord_voicing receives the previous result, so each pad voicing can follow the one
        // before it.
        val sortedVoices = chordVoicing.chord_voicing(bass_num, quality, bass_num_number, oldChordSet)

        // set up Octave
        for (i in sortedVoices.indices) {
            val curNote = sortedVoices[i]
            // If topNote lies in none of the three ranges, the note is left as chord_voicing
            // returned it.
            if (Octave.octRange_3.contains(topNote))
                sortedVoices[i] = limitTopNote(topNote, curNote - Degree.OCTA)
            else if (Octave.octRange_4.contains(topNote))
                sortedVoices[i] = limitTopNote(topNote, curNote)
            else if (Octave.octRange_5.contains(topNote))
                sortedVoices[i] = limitTopNote(topNote, curNote + Degree.OCTA)
        }

        sortedVoices.sort()
        // The same array object is returned and kept as oldChordSet, so a caller that edits it
        // also changes the next call's input.
        oldChordSet = sortedVoices
        return sortedVoices
    }

    // same as above
    fun jazz_comping(chordInfor: ChordInfor, topNote: Int): IntArray {
        val root = chordInfor.root
        val bass_num = noteHandler.bass_num(root, oldBassNum)
        val quality = chordInfor.quality
        val bass = chordInfor.bass
        oldBassNum = noteHandler.bass_num(bass, oldBassNum)
        val bass_num_number = oldBassNum

        // Same steps as voice_pad, sharing oldBassNum and oldChordSet with it.
        val sortedVoices = chordVoicing.chord_voicing(bass_num, quality, bass_num_number, oldChordSet)

        // set up Octave
        for (i in sortedVoices.indices) {
            val curNote = sortedVoices[i]
            if (Octave.octRange_3.contains(topNote))
                sortedVoices[i] = limitTopNote(topNote, curNote - Degree.OCTA)
            else if (Octave.octRange_4.contains(topNote))
                sortedVoices[i] = limitTopNote(topNote, curNote)
            else if (Octave.octRange_5.contains(topNote))
                sortedVoices[i] = limitTopNote(topNote, curNote + Degree.OCTA)
        }

        sortedVoices.sort()
        oldChordSet = sortedVoices
        return sortedVoices
    }

    // set topNote limit
    fun limitTopNote(limit: Int, curNote: Int): Int {
        // Subtracts whole octaves until the note is at or under the limit; e.g. limit+OCTA+1
        // becomes limit+1, then limit+1-OCTA. A note already at or below the limit is returned
        // unchanged.
        if (curNote > limit) {
            return limitTopNote(limit, curNote - Degree.OCTA)
        }
        return curNote
    }

    // transpose
    fun transpose(origin: IntArray?, unit: Int): IntArray {
        // A null input gives COUNT voices, all MUTE.
        if (origin == null) {
            val mute = IntArray(COUNT)
            for (i in mute.indices) {
                mute[i] = MUTE
            }
            return mute
        }

        val result = origin.copyOf()
        for (i in origin.indices) {
            // Only non-negative entries move, so MUTE slots keep their value; e.g. [MUTE, n, m]
            // with unit 2 gives [MUTE, n+2, m+2].
            if (result[i] >= 0)
                result[i] = result[i] +unit
        }
        return result
    }
}

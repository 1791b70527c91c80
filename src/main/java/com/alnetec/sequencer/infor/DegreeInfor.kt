/*
 * Builds the keyboard, bass and guitar lists of Degree entries. Each entry combines a key, a short
 * label, an Octave range, a Degree constant and an on/off flag. The flag is read from the private
 * "degreeSetting" preferences through the get operator, under the same key string the entry
 * carries. Every list call builds a fresh ArrayList and rereads the preferences, so a flag saved
 * elsewhere appears on the next call. No order of calls is needed after construction.
 */
package com.alnetec.sequencer.infor

import android.content.Context
import android.content.SharedPreferences

import com.alnetec.sequencer.note.Octave

/**
 * Keeps only the preferences handle; the Context is used once, in the field initializer, and is
 * not stored.
 */
class DegreeInfor(context: Context) {
    /**
     * All three lists read their flags from this one file. Their key prefixes (k for keyboard, b
     * for bass, g for guitar) keep the flags of each instrument apart.
     */
    private val degreeSetting: SharedPreferences =
        context.getSharedPreferences("degreeSetting", Context.MODE_PRIVATE)

    /**
     * Returns the stored flag for the key, or true when nothing is stored, so every entry counts
     * as enabled until false is saved under its key. Inside apply, plain this is the ArrayList,
     * which is why callers write this@DegreeInfor[key].
     */
    private operator fun get(key: String) = degreeSetting.getBoolean(key, true)


    /**
     * Returns 35 entries in this order: five voice entries and a chord entry, then a note grid
     * from range_5 down to range_1 with each octave listed from the highest degree down, and
     * finally the pedal entry. Range_5 holds only 4th down to root and range_1 only 7th down to
     * 5th, so the grid is 4 + 7 + 7 + 7 + 3 = 28 entries. Positions follow this order, so
     * inserting a line shifts every later index.
     */
    fun keyboardDegreeList(): List<Degree> {
        return ArrayList<Degree>().apply {
            // The key is written twice on each line, once as the first argument and once as the
            // preference lookup. Both must stay identical, or the entry reads another entry's flag
            // or the default true.
            add(Degree("kc_voice_1", "Vo.1", Octave.range_2, Degree.CHORD_V1, this@DegreeInfor["kc_voice_1"]))
            add(Degree("kc_voice_2", "Vo.2", Octave.range_2, Degree.CHORD_V2, this@DegreeInfor["kc_voice_2"]))
            add(Degree("kc_voice_3", "Vo.3", Octave.range_2, Degree.CHORD_V3, this@DegreeInfor["kc_voice_3"]))
            add(Degree("kc_voice_4", "Vo.4", Octave.range_2, Degree.CHORD_V4, this@DegreeInfor["kc_voice_4"]))
            add(Degree("kc_voice_5", "Vo.5", Octave.range_2, Degree.CHORD_V5, this@DegreeInfor["kc_voice_5"]))
            add(Degree("kc_chord", "Chord", Octave.range_2, Degree.CHORD, this@DegreeInfor["kc_chord"]))
            // Degree constants repeat across octaves: P_4 appears here at range_5, range_4,
            // range_3 and range_2. An entry is therefore told apart by its key or by its Octave
            // and Degree pair, not by its Degree alone.
            add(Degree("k5_4th", "5-4", Octave.range_5, Degree.P_4, this@DegreeInfor["k5_4th"]))
            add(Degree("k5_3rd", "5-3", Octave.range_5, Degree.MA_3, this@DegreeInfor["k5_3rd"]))
            add(Degree("k5_2nd", "5-2", Octave.range_5, Degree.MA_2, this@DegreeInfor["k5_2nd"]))
            add(Degree("k5_root","5-R", Octave.range_5, Degree.ROOT, this@DegreeInfor["k5_root"]))
            add(Degree("k4_7th", "4-7", Octave.range_4, Degree.MA_7, this@DegreeInfor["k4_7th"]))
            add(Degree("k4_6th", "4-6", Octave.range_4, Degree.MA_6, this@DegreeInfor["k4_6th"]))
            add(Degree("k4_5th", "4-5", Octave.range_4, Degree.P_5, this@DegreeInfor["k4_5th"]))
            add(Degree("k4_4th", "4-4", Octave.range_4, Degree.P_4, this@DegreeInfor["k4_4th"]))
            add(Degree("k4_3rd", "4-3", Octave.range_4, Degree.MA_3, this@DegreeInfor["k4_3rd"]))
            add(Degree("k4_2nd", "4-2", Octave.range_4, Degree.MA_2, this@DegreeInfor["k4_2nd"]))
            add(Degree("k4_root","4-R", Octave.range_4, Degree.ROOT, this@DegreeInfor["k4_root"]))
            add(Degree("k3_7th", "3-7", Octave.range_3, Degree.MA_7, this@DegreeInfor["k3_7th"]))
            add(Degree("k3_6th", "3-6", Octave.range_3, Degree.MA_6, this@DegreeInfor["k3_6th"]))
            add(Degree("k3_5th", "3-5", Octave.range_3, Degree.P_5, this@DegreeInfor["k3_5th"]))
            add(Degree("k3_4th", "3-4", Octave.range_3, Degree.P_4, this@DegreeInfor["k3_4th"]))
            add(Degree("k3_3rd", "3-3", Octave.range_3, Degree.MA_3, this@DegreeInfor["k3_3rd"]))
            add(Degree("k3_2nd", "3-2", Octave.range_3, Degree.MA_2, this@DegreeInfor["k3_2nd"]))
            add(Degree("k3_root","3-R", Octave.range_3, Degree.ROOT, this@DegreeInfor["k3_root"]))
            add(Degree("k2_7th", "2-7", Octave.range_2, Degree.MA_7, this@DegreeInfor["k2_7th"]))
            add(Degree("k2_6th", "2-6", Octave.range_2, Degree.MA_6, this@DegreeInfor["k2_6th"]))
            add(Degree("k2_5th", "2-5", Octave.range_2, Degree.P_5, this@DegreeInfor["k2_5th"]))
            add(Degree("k2_4th", "2-4", Octave.range_2, Degree.P_4, this@DegreeInfor["k2_4th"]))
            add(Degree("k2_3rd", "2-3", Octave.range_2, Degree.MA_3, this@DegreeInfor["k2_3rd"]))
            add(Degree("k2_2nd", "2-2", Octave.range_2, Degree.MA_2, this@DegreeInfor["k2_2nd"]))
            add(Degree("k2_root","2-R", Octave.range_2, Degree.ROOT, this@DegreeInfor["k2_root"]))
            // Range_1 stops at the 5th; this list has no 4th, 3rd, 2nd or root for it.
            add(Degree("k1_7th", "1-7", Octave.range_1, Degree.MA_7, this@DegreeInfor["k1_7th"]))
            add(Degree("k1_6th", "1-6", Octave.range_1, Degree.MA_6, this@DegreeInfor["k1_6th"]))
            add(Degree("k1_5th", "1-5", Octave.range_1, Degree.P_5, this@DegreeInfor["k1_5th"]))
            // The pedal entry uses range_2, like the voice and chord entries at the top.
            add(Degree("kf_pedal", "Pedal", Octave.range_2, Degree.PEDAL, this@DegreeInfor["kf_pedal"]))
        }

    }

    /**
     * Returns 15 entries, highest first. These are range_2 from the 4th down to root with labels
     * prefixed H, then a full range_1 octave from 7th to root with plain labels, then range_0 from
     * 7th down to 4th prefixed L, giving 4 + 7 + 4 = 15. Unlike the other two lists, it has only
     * note-grid entries.
     */
    fun bassDegreeList(): List<Degree> {
        return ArrayList<Degree>().apply {
            add(Degree("b2_4th", "H 4th", Octave.range_2, Degree.P_4, this@DegreeInfor["b2_4th"]))
            add(Degree("b2_3rd", "H 3rd", Octave.range_2, Degree.MA_3, this@DegreeInfor["b2_3rd"]))
            add(Degree("b2_2nd", "H 2nd", Octave.range_2, Degree.MA_2, this@DegreeInfor["b2_2nd"]))
            add(Degree("b2_root", "H Root", Octave.range_2, Degree.ROOT, this@DegreeInfor["b2_root"]))
            add(Degree("b1_7th", "7th", Octave.range_1, Degree.MA_7, this@DegreeInfor["b1_7th"]))
            add(Degree("b1_6th", "6th", Octave.range_1, Degree.MA_6, this@DegreeInfor["b1_6th"]))
            add(Degree("b1_5th", "5th", Octave.range_1, Degree.P_5, this@DegreeInfor["b1_5th"]))
            add(Degree("b1_4th", "4th", Octave.range_1, Degree.P_4, this@DegreeInfor["b1_4th"]))
            add(Degree("b1_3rd", "3rd", Octave.range_1, Degree.MA_3, this@DegreeInfor["b1_3rd"]))
            add(Degree("b1_2nd", "2nd", Octave.range_1, Degree.MA_2, this@DegreeInfor["b1_2nd"]))
            add(Degree("b1_root", "Root", Octave.range_1, Degree.ROOT, this@DegreeInfor["b1_root"]))
            // Range_0 ends at the 4th, so the 3rd, 2nd and root exist only in range_1 and range_2.
            add(Degree("b0_7th", "L 7th", Octave.range_0, Degree.MA_7, this@DegreeInfor["b0_7th"]))
            add(Degree("b0_6th", "L 6th", Octave.range_0, Degree.MA_6, this@DegreeInfor["b0_6th"]))
            add(Degree("b0_5th", "L 5th", Octave.range_0, Degree.P_5, this@DegreeInfor["b0_5th"]))
            add(Degree("b0_4th", "L 4th", Octave.range_0, Degree.P_4, this@DegreeInfor["b0_4th"]))
        }
    }

    /**
     * Returns 36 entries: eight stroke and pluck entries, all at range_2, followed by the same
     * 28-note grid as the keyboard list. Each grid key uses g in place of k, so guitar flags are
     * stored apart from keyboard flags even where labels such as "5-4" match.
     */
    fun guitarDegreeList(): List<Degree> {
        return ArrayList<Degree>().apply {
            add(Degree("gc_stroke_high", "High", Octave.range_2, Degree.STROKE_HIGH, this@DegreeInfor["gc_stroke_high"]))
            add(Degree("gc_stroke", "Stroke", Octave.range_2, Degree.STROKE, this@DegreeInfor["gc_stroke"]))
            add(Degree("gc_stroke_low", "Low", Octave.range_2, Degree.STROKE_LOW, this@DegreeInfor["gc_stroke_low"]))
            add(Degree("gc_pluck_a", "A", Octave.range_2, Degree.PLUCK_A, this@DegreeInfor["gc_pluck_a"]))
            add(Degree("gc_pluck_m", "M", Octave.range_2, Degree.PLUCK_M, this@DegreeInfor["gc_pluck_m"]))
            add(Degree("gc_pluck_i", "I", Octave.range_2, Degree.PLUCK_I, this@DegreeInfor["gc_pluck_i"]))
            add(Degree("gc_pluck_p", "P", Octave.range_2, Degree.PLUCK_P, this@DegreeInfor["gc_pluck_p"]))
            add(Degree("gc_pluck_5", "P.5th", Octave.range_2, Degree.PLUCK_5, this@DegreeInfor["gc_pluck_5"]))
            // From here the lines repeat the keyboard grid's labels, ranges and Degree constants
            // line for line. A change to one grid is not carried into the other.
            add(Degree("g5_4th", "5-4", Octave.range_5, Degree.P_4, this@DegreeInfor["g5_4th"]))
            add(Degree("g5_3rd", "5-3", Octave.range_5, Degree.MA_3, this@DegreeInfor["g5_3rd"]))
            add(Degree("g5_2nd", "5-2", Octave.range_5, Degree.MA_2, this@DegreeInfor["g5_2nd"]))
            add(Degree("g5_root", "5-R", Octave.range_5, Degree.ROOT, this@DegreeInfor["g5_root"]))
            add(Degree("g4_7th", "4-7", Octave.range_4, Degree.MA_7, this@DegreeInfor["g4_7th"]))
            add(Degree("g4_6th", "4-6", Octave.range_4, Degree.MA_6, this@DegreeInfor["g4_6th"]))
            add(Degree("g4_5th", "4-5", Octave.range_4, Degree.P_5, this@DegreeInfor["g4_5th"]))
            add(Degree("g4_4th", "4-4", Octave.range_4, Degree.P_4, this@DegreeInfor["g4_4th"]))
            add(Degree("g4_3rd", "4-3", Octave.range_4, Degree.MA_3, this@DegreeInfor["g4_3rd"]))
            add(Degree("g4_2nd", "4-2", Octave.range_4, Degree.MA_2, this@DegreeInfor["g4_2nd"]))
            add(Degree("g4_root","4-R", Octave.range_4, Degree.ROOT, this@DegreeInfor["g4_root"]))
            add(Degree("g3_7th", "3-7", Octave.range_3, Degree.MA_7, this@DegreeInfor["g3_7th"]))
            add(Degree("g3_6th", "3-6", Octave.range_3, Degree.MA_6, this@DegreeInfor["g3_6th"]))
            add(Degree("g3_5th", "3-5", Octave.range_3, Degree.P_5, this@DegreeInfor["g3_5th"]))
            add(Degree("g3_4th", "3-4", Octave.range_3, Degree.P_4, this@DegreeInfor["g3_4th"]))
            add(Degree("g3_3rd", "3-3", Octave.range_3, Degree.MA_3, this@DegreeInfor["g3_3rd"]))
            add(Degree("g3_2nd", "3-2", Octave.range_3, Degree.MA_2, this@DegreeInfor["g3_2nd"]))
            add(Degree("g3_root","3-R", Octave.range_3, Degree.ROOT, this@DegreeInfor["g3_root"]))
            add(Degree("g2_7th", "2-7", Octave.range_2, Degree.MA_7, this@DegreeInfor["g2_7th"]))
            add(Degree("g2_6th", "2-6", Octave.range_2, Degree.MA_6, this@DegreeInfor["g2_6th"]))
            add(Degree("g2_5th", "2-5", Octave.range_2, Degree.P_5, this@DegreeInfor["g2_5th"]))
            add(Degree("g2_4th", "2-4", Octave.range_2, Degree.P_4, this@DegreeInfor["g2_4th"]))
            add(Degree("g2_3rd", "2-3", Octave.range_2, Degree.MA_3, this@DegreeInfor["g2_3rd"]))
            add(Degree("g2_2nd", "2-2", Octave.range_2, Degree.MA_2, this@DegreeInfor["g2_2nd"]))
            add(Degree("g2_root","2-R", Octave.range_2, Degree.ROOT, this@DegreeInfor["g2_root"]))
            add(Degree("g1_7th", "1-7", Octave.range_1, Degree.MA_7, this@DegreeInfor["g1_7th"]))
            add(Degree("g1_6th", "1-6", Octave.range_1, Degree.MA_6, this@DegreeInfor["g1_6th"]))
            add(Degree("g1_5th", "1-5", Octave.range_1, Degree.P_5, this@DegreeInfor["g1_5th"]))
        }
    }

}

/*
 * Turns a chord (root, quality, bass names) and a scale degree into a note number for one channel.
 * degreeToNote calls getDistance to find how far the root sits from a differing bass. It uses that
 * distance to rewrite the quality string. It then places and clamps the bass near the previous
 * bass, shifts the degree by substrings of the quality, and adds the octave. Both lookup maps are
 * filled once in init and only read afterwards.
 */
package com.alnetec.sequencer.note

import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.Degree
import com.alnetec.sequencer.midi.RhinoUtil

import java.util.HashMap

class NoteFinder {
    /**
     * Pitch class 0 to 11 for each name, with sharp and flat spellings sharing a value; only
     * getDistance reads it.
     */
    private val intialDist = HashMap<String, Int>()
    /**
     * Base note number for each name; a bass name missing here falls back to Note.C_1.
     */
    private val intialBaseNum = HashMap<String, Int>()

    init {
        intialDist["C"] = 0
        intialDist["C#"] = 1
        intialDist["Db"] = 1
        intialDist["D"] = 2
        intialDist["D#"] = 3
        intialDist["Eb"] = 3
        intialDist["E"] = 4
        intialDist["F"] = 5
        intialDist["F#"] = 6
        intialDist["Gb"] = 6
        intialDist["G"] = 7
        intialDist["G#"] = 8
        intialDist["Ab"] = 8
        intialDist["A"] = 9
        intialDist["A#"] = 10
        intialDist["Bb"] = 10
        intialDist["B"] = 11

        intialBaseNum["C"] = Note.C_1
        intialBaseNum["C#"] = Note.Cs_1
        intialBaseNum["Db"] = Note.Db_1
        intialBaseNum["D"] = Note.D_1
        intialBaseNum["D#"] = Note.Ds_1
        intialBaseNum["Eb"] = Note.Eb_1
        intialBaseNum["E"] = Note.E_1
        intialBaseNum["F"] = Note.F_1
        intialBaseNum["F#"] = Note.Fs_1
        intialBaseNum["Gb"] = Note.Gb_1
        intialBaseNum["G"] = Note.G_1
        intialBaseNum["G#"] = Note.Gs_1
        intialBaseNum["Ab"] = Note.Ab_1
        intialBaseNum["A"] = Note.A_1
        intialBaseNum["A#"] = Note.As_1
        intialBaseNum["Bb"] = Note.Bb_1
        intialBaseNum["B"] = Note.B_1
    }

    constructor() {

    }

    /**
     * Returns two values: the note, and the bass reference to pass as preBaseNum next time. That
     * reference is setBass only when the degree resolves to Degree.ROOT and the note is at most
     * Note.G_3; otherwise preBaseNum is passed through.
     */
    fun degreeToNote(channel: Int, chordInfor: ChordInfor, degree: Int, preBaseNum: Int, octave: Int): IntArray {
        val root = chordInfor.root
        var quality = chordInfor.quality
        val bass = chordInfor.bass

        var bassLearp = 0
        var setBass: Int

        if (root != bass) {
            // Signed distance of the root from the bass, in -6..6. For C/E: t=0, s=4, so the
            // result is -4.
            bassLearp = getDistance(root, bass)
            var onChord = false

            // "ma" is tested first, so a quality holding both "ma" and "mi" (such as "mi_ma")
            // takes this branch. Matched distances replace the quality with one read from the
            // bass, e.g. major C/E becomes "mi_7_s5".
            if (quality.contains("ma")) {
                if (bassLearp == -4) {
                    onChord = true
                    quality = "mi_7_s5"
                }
                if (bassLearp == 1) {
                    onChord = true
                    quality = "bassAlt_7to6"
                }
                if (bassLearp == 2) {
                    onChord = true
                    quality = "ma_7_s11"
                }
                if (bassLearp == 4) {
                    onChord = true
                    quality = "ma_7_s5"
                }
                if (bassLearp == 5) {
                    onChord = true
                    quality = "sus4_7to6"
                }
                if (bassLearp == -5) {
                    onChord = true
                    quality = "ma_9"
                }
                if (bassLearp == -1) {
                    onChord = true
                    quality = "mi_ma"
                }
                if (bassLearp == 3) {
                    onChord = true
                    quality = "mi_7"
                }
                if (bassLearp == -2) {
                    onChord = true
                    quality = "dom_9_s4"
                }
                if (bassLearp == -3) {
                    onChord = true
                    quality = "dom_13_b9"
                }
                if (bassLearp == 6 || bassLearp == -6) {
                    onChord = true
                    quality = "dom_7_b9b5"
                }
            } else if (quality.contains("mi")) {
                if (bassLearp == -3) {
                    onChord = true
                    quality = "7to6"
                }
                if (bassLearp == 5) {
                    onChord = true
                    quality = "sus4_s5"
                }
                if (bassLearp == 1) {
                    onChord = true
                    quality = "bassAlt_mi_ma"
                }
                if (bassLearp == 2) {
                    onChord = true
                    // Appends instead of replacing, so the original minor tags stay visible to the
                    // degree checks below.
                    quality += "_bassAlt"
                }
                if (bassLearp == 4) {
                    onChord = true
                    quality = "ma_7"
                }
                if (bassLearp == -1) {
                    onChord = true
                    quality = "ma_7_s11"
                }
                if (bassLearp == 3) {
                    onChord = true
                    quality = "mi_7_b5"
                }
                if (bassLearp == -5) {
                    onChord = true
                    quality = "dom_9_s4"
                }
                if (bassLearp == -2) {
                    onChord = true
                    quality = "dom_7_s4_b9"
                }
            } else if (quality.contains("dom")) {
                if (bassLearp == -5) {
                    onChord = true
                    quality = "ma_7_s4"
                }
            }

            // An unmatched slash chord gets "_bassAlt" whichever sign it has. A distance of 0 here
            // only happens when getDistance met an unknown name, and then no suffix is added.
            if (bassLearp == 0) {
            } else if (onChord) {
            } else if (bassLearp > 0) {
                quality += "_bassAlt"
            } else {
                quality += "_bassAlt"
            }
        }

        setBass = intialBaseNum[bass] ?: Note.C_1
        if (quality.contains("bassAlt")) {
            // Moves setBass from the bass pitch to the root pitch. The ROOT degree later adds
            // -bassLearp, landing back on the bass. For C7/E: E + (-4) gives C, then +4 gives E
            // again.
            setBass += (bassLearp)
        }

        // Shifts the bass by one Degree.OCTA toward preBaseNum when the two are 10 or more apart,
        // once only.
        var jumpWidth = preBaseNum - setBass
        if (jumpWidth >= 10) {
            setBass += Degree.OCTA
        } else if (jumpWidth <= -10) {
            setBass -= Degree.OCTA
        }

        // Clamped after the shift, so the channel range wins over staying close to the previous
        // bass.
        setBass = RhinoUtil.limitBaseBassRange(channel, setBass)

        // degree
        var degree2 = degree
        // Degrees below Degree.ROOT are negated and used without any quality check.
        if (degree < Degree.ROOT) {
            degree2 = -degree
        } else if (degree == Degree.ROOT) {
            if (quality.contains("bassAlt")) {
                degree2 = -bassLearp
            }
        } else if (degree == Degree.MA_3) {
            if (quality.contains("mi") || quality.contains("dim")) {
                degree2 = Degree.MI_3
            } else if (quality.contains("s4") || quality.contains("sus4")) {
                degree2 = Degree.P_4
            }
        } else if (degree == Degree.P_4) {
            if (quality.contains("s11")) {
                degree2 = Degree.S_4
            }
        } else if (degree == Degree.P_5) {
            if (quality.contains("b5") || quality.contains("dim")) {
                degree2 = Degree.F_5
            } else if (quality.contains("s5") || quality.contains("aug")) {
                degree2 = Degree.S_5
            } else if (quality.contains("5to4")) {
                degree2 = Degree.P_4
            }
        } else if (degree == Degree.MA_7) {
            // && binds tighter than ||, so the first test is a plain "ma" chord without a slash.
            // dim or 7to6 give MA_6, and everything else gives MI_7.
            if (quality.contains("ma") && root == bass ||
                quality.contains("ma_") ||
                quality.contains("mi_ma")) {
                degree2 = Degree.MA_7
            } else if (quality.contains("dim") || quality.contains("7to6")) {
                degree2 = Degree.MA_6
            } else {
                degree2 = Degree.MI_7
            }
        }
        // Octave 1 adds nothing, and each step above it adds one Degree.OCTA.
        var finalResult = setBass + degree2 + (octave - 1) * Degree.OCTA
        return intArrayOf(finalResult,
            if (degree2 == Degree.ROOT && (finalResult <= Note.G_3)) setBass else preBaseNum)
    }

    /**
     * @param input - the tested chord root
     * @param standard - the standard chord root
     * return bass Learp distance, like +1, -2, +3
     */
    fun getDistance(input: String, standard: String): Int {
        // An unknown name on either side gives 0, which degreeToNote treats as no slash chord.
        val s = intialDist[standard]
        if (s == null) {
            return 0
        }
        val t = intialDist[input]
        if (t == null) {
            return 0
        }

        if (t == s) {
            return 0
        }

        var learp = Math.abs(t - s)
        // Folds the gap into the nearer direction: C against B is 11, becomes -1, then is flipped
        // to +1 because t <= s.
        if (learp > 6) {
            learp -= 12
        }

        if (t <= s) {
            learp *= -1
        }
        return learp
    }
}

/*
 * Describes one degree by name, sign, octave, number and show flag; the companion holds shared
 * integer codes: small named offsets, two ranges split at 200, and function codes built from
 * multiples of 100.
 */
package com.alnetec.sequencer.infor

import kotlin.math.abs

class Degree(val name: String, val sign: String, val octave: Int, val degree: Int, val show: Boolean) {
    companion object {
        /**
         * Offsets run from 0 to 21, and several names share one value, such as F_3 and MI_3 both
         * 3, or S_11 and F_12 both 18.
         */
        val ROOT = 0
        val F_2 = 1
        val MI_2 = 1
        val MA_2 = 2
        val F_3 = 3
        val MI_3 = 3
        val MA_3 = 4
        val P_4 = 5
        val S_4 = 6
        val F_5 = 6
        val P_5 = 7
        val S_5 = 8
        val F_6 = 8
        val MI_6 = 8
        val MA_6 = 9
        val F_7 = 10
        val MI_7 = 10
        val MA_7 = 11
        val OCTA = 12
        val F_9 = 13
        val MI_9 = 13
        val MA_9 = 14
        val S_9 = 15
        val N_10 = 16
        val N_11 = 17
        val S_11 = 18
        val F_12 = 18
        val N_12 = 19
        val S_12 = 20
        val F_13 = 20
        val N_13 = 21
        
        val funcStrater = 100
        val firstDegreeRange = -199..199
        val degreeDivider = 200
        /**
         * Keeps values whose magnitude is at least 200, so the List holds -399..-200 and 200..399,
         * 400 entries, none shared with firstDegreeRange.
         */
        val secondDegreeRange = (-399..399).filter { abs(it) >= degreeDivider }
        /**
         * Codes from here start at 1000, above both ranges; for example PLUCK_I is 100*20+3 = 2003
         * and CHORD_V5 is 3005.
         */
        val STROKE = funcStrater * 10
        val STROKE_LOW = funcStrater * 11
        val STROKE_HIGH = funcStrater * 12
        val PLUCK_A = funcStrater * 20 + 1
        val PLUCK_M = funcStrater * 20 + 2
        val PLUCK_I = funcStrater * 20 + 3
        val PLUCK_P = funcStrater * 20
        val PLUCK_5 = funcStrater * 20 + 5
        val CHORD = funcStrater * 30
        val CHORD_V1 = funcStrater * 30 + 1
        val CHORD_V2 = funcStrater * 30 + 2
        val CHORD_V3 = funcStrater * 30 + 3
        val CHORD_V4 = funcStrater * 30 + 4
        val CHORD_V5 = funcStrater * 30 + 5
        val PEDAL = funcStrater * 40
    }
}

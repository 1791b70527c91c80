/*
 * Pitch-bend values around a centre of 8192 with a 12-semitone range. Here semitone is 8192/12 =
 * 682 by integer division, so up_2 is 9556.
 */
package com.alnetec.sequencer.note

object PitchRange {
    val flat                                    = 8192
    val pitchBendRange                          = 12
    val semitone                                = flat/pitchBendRange
    val up_1                                    = flat + semitone
    val up_2                                    = flat + semitone * 2
    val down_1                                  = flat - semitone
    val down_2                                  = flat - semitone * 2
}

/*
 * Octave indices 0 to 7, each with the twelve note numbers it spans, starting at 12 for index 0.
 */
package com.alnetec.sequencer.note

object Octave {
    val range_0 = 0
    val range_1 = 1
    val range_2 = 2
    val range_3 = 3
    val range_4 = 4
    val range_5 = 5
    val range_6 = 6
    val range_7 = 7
    val octRange_0 = 12..23
    val octRange_1 = 24..35
    val octRange_2 = 36..47
    val octRange_3 = 48..59
    val octRange_4 = 60..71
    val octRange_5 = 72..83
    val octRange_6 = 84..95
    val octRange_7 = 96..107
}

/*
 * Defines integer technique codes grouped by hundreds and thousands; each paired start code is two
 * below its end code.
 */
package com.alnetec.sequencer.infor

object Tech {
    val TECH_NONE = 0

    val SLUR_START = 1
    val SLUR_END = 3

    val H_BELOW = 101
    val H_ABOVE = 103
    val W_BELOW = 111
    val W_ABOVE = 113

    val H_UP_SLIDE_START = 201
    val H_UP_SLIDE_END = 203
    val H_DOWN_SLIDE_START = 205
    val H_DOWN_SLIDE_END = 207

    val PEDAL_SOFT = 300
    val PEDAL_SOSTENUTO = 301
    val PEDAL_SUSTAIN = 302

    val SYNCOPATION = 1000
    val DRUM_DOUBLE = 3000
}

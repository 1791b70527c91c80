/*
 * Holds the sharp and flat names, which only this object can set.
 */
package com.alnetec.sequencer.note

object Accidental {

    var SHARP = "sharp"
        private set

    var FLAT = "flat"
        private set


}

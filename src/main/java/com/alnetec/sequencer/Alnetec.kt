/*
 * Names the sequencer modes, such as the chord player and the loop makers, as string constants
 * that code outside this object cannot reassign.
 */
package com.alnetec.sequencer

object Alnetec {

    var CHORD_SEQ: String = "chordplayer"
        private set
    var GT_LOOP: String = "guitarloopmaker"
        private set
    var BA_LOOP: String = "bassloopmaker"
        private set
    var DR_LOOP: String = "drumloopmaker"
        private set
    var KEY_LOOP: String = "keyboardloopmaker"
        private set
    var CHORD_PROG: String = "chord"
        private set
    var BLUES_RHYTHM: String = "bluesrhythmguitar"
        private set
    var BLUES_LICK: String = "bluesguitarlick"
        private set
}

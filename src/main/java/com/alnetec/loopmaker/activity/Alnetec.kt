/*
 * Holds the app-name strings that LoopAdapter compares with Config.APP_NAME to pick which extra
 * loop field a row shows.
 */
package com.alnetec.loopmaker.activity

object Alnetec {
    val CHORD_SEQ = "chordplayer"
    val GT_LOOP = "guitarloopmaker"
    val BA_LOOP = "bassloopmaker"
    val DR_LOOP = "drumloopmaker"
    val KEY_LOOP = "keyboardloopmaker"
    val CHORD_PROG = "chord"
    val BLUES_RHYTHM = "bluesrhythmguitar"
    val BLUES_LICK = "bluesguitarlick"
}

/*
 * Four instrument-name constants that only this object can reassign.
 */
package com.alnetec.sequencer

object MainInstrument {
    var BASS: String = "bass"
        private set
    var KEYBOARD: String = "keyboard"
        private set
    var GUITAR: String = "guitar"
        private set
    var DRUM: String = "drum"
        private set
}

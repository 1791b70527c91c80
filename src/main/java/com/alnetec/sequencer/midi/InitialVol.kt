package com.alnetec.sequencer.midi

/**
 * Starting volumes per part. They are readable everywhere but cannot be set from outside.
 */
object InitialVol {
    var MasterVol = 100
        private set

    var DrumVol = 70
        private set
    var BassVol = 110
        private set
    var KeyVol = 80
        private set
    var GuitarVol = 90
        private set
}

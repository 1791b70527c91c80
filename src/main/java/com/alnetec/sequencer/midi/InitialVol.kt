/*
 * Default volumes for the master output and each instrument part.
 */
package com.alnetec.sequencer.midi

object InitialVol {
    var masterVol = 100
        private set

    var drumVol = 70
        private set
    var bassVol = 110
        private set
    var keyVol = 80
        private set
    var guitarVol = 90
        private set
}

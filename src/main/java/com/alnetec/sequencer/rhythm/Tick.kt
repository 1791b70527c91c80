/*
 * Tick offsets inside a beat, each a fraction of Timing.RESOLUTION. SubdivConvert matches note
 * ticks against these to find off-beats.
 */
package com.alnetec.sequencer.rhythm

import com.alnetec.sequencer.midi.Timing

object Tick {
    val _0 = 0
    var _120 = Timing.RESOLUTION/4
        private set
    var _160 = Timing.RESOLUTION/3
        private set
    var _240 = Timing.RESOLUTION/2
        private set
    var _320 = Timing.RESOLUTION/3*2
        private set
    var _360 = Timing.RESOLUTION/4*3
        private set
    /**
     * Division runs first, so a resolution of 480 gives 80*5 = 400.
     */
    var _400 = Timing.RESOLUTION/6*5
        private set
    var _480 = Timing.RESOLUTION
        private set
}

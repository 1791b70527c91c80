/*
 * Note lengths in ticks, each a fraction of Timing.RESOLUTION, which _4 equals. SubdivConvert adds
 * and compares these to reshape notes.
 */
package com.alnetec.sequencer.rhythm

import com.alnetec.sequencer.midi.Timing

object Duration {
    var _4 = Timing.RESOLUTION
        private set
    /**
     * Integer division runs before the multiply, so at a resolution of 480 this is 480/4*3 = 360.
     */
    var _8_dot = Timing.RESOLUTION/4*3
        private set
    var _4_tri = Timing.RESOLUTION/3*2
        private set
    var _8 = Timing.RESOLUTION/2
        private set
    var _16_dot = Timing.RESOLUTION/8*3
        private set
    var _8_tri = Timing.RESOLUTION/3
        private set
    var _16 = Timing.RESOLUTION/4
        private set
    var _16_tri = Timing.RESOLUTION/6
        private set
    var _32 = Timing.RESOLUTION/8
        private set
    var _32_tri = Timing.RESOLUTION/12
        private set
    var _64 = Timing.RESOLUTION/16
        private set
    var _64_tri = Timing.RESOLUTION/24
        private set
    var _128 = Timing.RESOLUTION/32
        private set

}

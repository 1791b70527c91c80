/*
 * Holds tick and microsecond timing values; Event uses TIME_PER_TICK to convert tick offsets into
 * microseconds.
 */
package com.alnetec.sequencer.midi

object Timing {
    var RESOLUTION = 480
        private set
    var MIN_CYCLE_TICK = 40

    /**
     * Computed once: 60000000 / 100 / 480 = 1250 microseconds per tick.
     */
    var TIME_PER_TICK = 1000000 * 60 / 100 / Timing.RESOLUTION.toLong()

    var PRE_LATENCY = 0
    var TIMING_SPACE = 500
        private set
    var VIEW_UPDATE = 100L
        private set

    /**
     * 40 ticks × 1250 = 50000 µs; the millisecond form gives 50, and delay_Millis gives 500.
     */
    fun timePerTick_Micros(): Long {
        return MIN_CYCLE_TICK.toLong() * TIME_PER_TICK
    }

    fun timePerTick_Millis(): Long {
        return MIN_CYCLE_TICK * TIME_PER_TICK / 1000
    }

    fun delay_Millis(): Long {
        return (PRE_LATENCY + TIMING_SPACE).toLong()
    }
}

/*
 * Represents a musical position as bar, beat and tick, with full value equality plus looser
 * matchers that compare only the bar, the bar and beat, or the same half of a beat; BarComparator
 * orders these positions and TableChaser converts to and from them.
 */
package com.alnetec.sequencer.chaser

import com.alnetec.sequencer.rhythm.Tick

class BarChaser(val bar: Int, val beat: Int, val tick: Int) {
    override fun toString(): String {
        return "$bar:$beat:$tick"
    }

    /**
     * Multiply-add over all three fields keeps equal positions on equal hashes; for 1:2:0 the
     * steps are 17*31+1 = 528, 528*31+2 = 16370, 16370*31+0 = 507470.
     */
    override fun hashCode(): Int {
        var hashCode: Int = 17
        hashCode = 31 * hashCode + bar
        hashCode = 31 * hashCode + beat
        hashCode = 31 * hashCode + tick
        return hashCode
    }

    override fun equals(other: Any?): Boolean {
        var mask: Boolean = false
        if (other is BarChaser) {
            val chaser: BarChaser = other
            if (chaser.bar == this.bar && chaser.beat == this.beat && chaser.tick == this.tick) {
                mask = true
            }
        }
        return mask
    }

    /**
     * Ignores beat and tick, so 3:1:0 and 3:4:120 match; a non-BarChaser argument gives false.
     */
    fun equalsBar(obj: Any): Boolean {
        var mask: Boolean = false
        if (obj is BarChaser) {
            val chaser: BarChaser = obj
            if (chaser.bar == this.bar) mask = true
        }
        return mask
    }

    /**
     * Ticks are ignored, so any two positions inside one beat of one bar match.
     */
    fun equalsBeat(obj: Any): Boolean {
        var mask: Boolean = false
        if (obj is BarChaser) {
            val chaser: BarChaser = obj
            if (chaser.bar == this.bar && chaser.beat == this.beat) {
                mask = true
            }
        }
        return mask
    }

    // true when both positions fall in the same half of the same beat (ticks below / from 240)
    fun equals8th(obj: Any): Boolean {
        var mask: Boolean = false
        if (obj is BarChaser) {
            val chaser: BarChaser = obj
            if (chaser.bar == this.bar && chaser.beat == this.beat) {
                if (this.tick < Tick._240) {
                    if (chaser.tick < Tick._240) mask = true
                } else {
                    if (chaser.tick >= Tick._240) mask = true
                }
            }
        }
        return mask
    }

}

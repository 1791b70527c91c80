/*
 * Extends a bar:beat:tick position with an integer key, so several entries can share one time slot
 * and still differ. Full equality and the hash use all four fields, while equalTime and the
 * narrower matchers ignore the key or the finer fields. The companion functions convert to
 * BarChaser by dropping the key, back by supplying one, or copy a position under another key.
 */
package com.alnetec.sequencer.chaser

import com.alnetec.sequencer.rhythm.Tick

class TableChaser(internal val bar: Int, internal val beat: Int, internal val tick: Int, val key: Int) {

    override fun toString(): String {
        return "$bar:$beat:$tick:$key"
    }

    /**
     * The key is mixed in last, so entries at one position with different keys usually hash apart,
     * matching equals, which also requires the key.
     */
    override fun hashCode(): Int {
        var hashCode = 17
        hashCode = 31 * hashCode + bar
        hashCode = 31 * hashCode + beat
        hashCode = 31 * hashCode + tick
        hashCode = 31 * hashCode + key
        return hashCode
    }

    override fun equals(other: Any?): Boolean {
        var mask = false
        if (other is TableChaser) {
            val chaser = other
            if (chaser.key == this.key &&
                chaser.bar == this.bar &&
                chaser.beat == this.beat &&
                chaser.tick == this.tick
            ) {
                mask = true
            }
        }
        return mask
    }

    /**
     * Matches on position alone, so 1:1:0 with key 0 and 1:1:0 with key 2 agree here though equals
     * rejects them.
     */
    fun equalTime(obj: Any): Boolean {
        var mask = false
        if (obj is TableChaser) {
            val chaser = obj
            if (chaser.bar == this.bar && chaser.beat == this.beat && chaser.tick == this.tick) {
                mask = true
            }
        }
        return mask
    }

    /**
     * Compares only the key, whatever the positions are; a non-TableChaser argument gives false.
     */
    internal fun equalsKey(obj: Any): Boolean {
        var mask = false
        if (obj is TableChaser) {
            val chaser = obj
            if (chaser.key == this.key) mask = true
        }
        return mask
    }

    /**
     * Compares the bar only, ignoring beat, tick and key.
     */
    internal fun equalsBar(obj: Any): Boolean {
        var mask = false
        if (obj is TableChaser) {
            val chaser = obj
            if (chaser.bar == this.bar) mask = true
        }
        return mask
    }

    internal fun equalsBeat(obj: Any): Boolean {
        var mask = false
        if (obj is TableChaser) {
            val chaser = obj
            if (chaser.bar == this.bar && chaser.beat == this.beat) {
                mask = true
            }
        }
        return mask
    }

    // true when both positions fall in the same half of the same beat (ticks below / from 240)
    internal fun equals8th(obj: Any): Boolean {
        var mask = false
        if (obj is TableChaser) {
            val chaser = obj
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

    companion object {
        /**
         * Drops the key, so converting back through barToTable needs a key supplied again.
         */
        fun tableToBar(tableChaser: TableChaser): BarChaser {
            return BarChaser(tableChaser.bar, tableChaser.beat, tableChaser.tick)
        }

        internal fun barToTable(barChaser: BarChaser, key: Int): TableChaser {
            return TableChaser(barChaser.bar, barChaser.beat, barChaser.tick, key)
        }

        // same position, key 0
        fun tableToVelo(tableChaser: TableChaser): TableChaser {
            return TableChaser(tableChaser.bar, tableChaser.beat, tableChaser.tick, 0)
        }

        // same position, key 2
        fun tableToTime(tableChaser: TableChaser): TableChaser {
            return TableChaser(tableChaser.bar, tableChaser.beat, tableChaser.tick, 2)
        }

        /**
         * Keeps the position and substitutes the given key in a new object; the argument itself is
         * left unchanged.
         */
        fun editToTable(tableChaser: TableChaser, key: Int): TableChaser {
            return TableChaser(tableChaser.bar, tableChaser.beat, tableChaser.tick, key)
        }
    }
}

/*
 * Orders BarChaser positions by bar, then beat, then tick, returning only -1, 0 or 1.
 */
package com.alnetec.sequencer.chaser

import java.util.Comparator

class BarComparator : Comparator<BarChaser> {
    override fun compare(c1: BarChaser, c2: BarChaser): Int {
        // Starts at -1 and only changes it: a greater field gives 1, and 0 needs all three fields
        // equal; for 2:1:0 against 2:3:0 the beat test fails and -1 stays.
        var result: Int = -1
        if (c1.bar > c2.bar)
            result = 1
        else
            if (c1.bar >= c2.bar) {
                if (c1.beat > c2.beat)
                    result = 1
                else
                    if (c1.beat >= c2.beat) {
                        if (c1.tick > c2.tick)
                            result = 1
                        else
                            if (c1.tick >= c2.tick)
                                result = 0
                    }
            }
        return result
    }
}

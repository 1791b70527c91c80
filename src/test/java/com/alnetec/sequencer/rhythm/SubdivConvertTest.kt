/*
 * Converts one-beat patterns between straight and triplet grids with SubdivConvert and checks
 * positions and lengths through the map's toString, including that going from 8T back to 8
 * restores the start.
 */
package com.alnetec.sequencer.rhythm

import android.util.SparseArray
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.chaser.BarComparator
import com.alnetec.sequencer.infor.PlayInfor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TreeMap

@RunWith(RobolectricTestRunner::class)
class SubdivConvertTest {
    /**
     * Each note's argument index becomes its SparseArray key, so the output shows which note moved
     * where.
     */
    private fun pattern(vararg notes: Pair<BarChaser, Int>) = TreeMap<BarChaser, SparseArray<PlayInfor>>(BarComparator()).apply {
        notes.forEachIndexed { i, (c, dur) -> put(c, SparseArray<PlayInfor>().apply { put(i, PlayInfor(100, dur, 0, 0, 0, 2)) }) }
    }

    @Test
    fun movesOffbeatsBetweenStraightAndTripletGrids() {
        // 8 -> 8T: the off-beat eighth moves to the last triplet (320) and the on-beat one reaches it
        val tri = SubdivConvert(pattern(BarChaser(1, 1, 0) to 240, BarChaser(1, 1, 240) to 240)).convert(Division.eight, Division.eight_tri)
        // The lengths still fill the beat: 320 + 160 = 480.
        assertEquals("{1:1:0={0=100:320:0:0:0:2}, 1:1:320={1=100:160:0:0:0:2}}", tri.toString())
        // Going back puts the notes 240 apart again, each 240 long. The sixteenth case below
        // likewise keeps its span, since 160 + 80 = 240.
        assertEquals("{1:1:0={0=100:240:0:0:0:2}, 1:1:240={1=100:240:0:0:0:2}}", SubdivConvert(tri).convert(Division.eight_tri, Division.eight).toString())
        // 16 -> 16T: the second sixteenth moves to 160
        assertEquals("{2:3:0={0=100:160:0:0:0:2}, 2:3:160={1=100:80:0:0:0:2}}",
            SubdivConvert(pattern(BarChaser(2, 3, 0) to 120, BarChaser(2, 3, 120) to 120)).convert(Division.sixteen, Division.sixteen_tri).toString())
    }
}

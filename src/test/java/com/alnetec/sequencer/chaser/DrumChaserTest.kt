package com.alnetec.sequencer.chaser

import org.junit.Assert.assertEquals
import org.junit.Test

class DrumChaserTest {
    @Test
    fun chasersEqualByPositionHashAlike() {
        // a renamed or resized loop keeps its place: one key in a hash set, found again in a hash map
        assertEquals(1, hashSetOf(DrumChaser(2, "", 4), DrumChaser(2, "Verse", 8)).size)
        assertEquals("loop", hashMapOf(DrumChaser(2, "", 4) to "loop")[DrumChaser(2, "Verse", 8)])
    }
}

package com.alnetec.sequencer.voicing

import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.voicing.GuitarVoicing.Companion.MUTE
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class GuitarVoicingTest {
    @Test
    fun formulaVoicingsSoundInTheChordsOwnKey() {
        val gv = GuitarVoicing()
        // m7(b5, b13) has no moveable shape, so it is laid from its formula, s6 to s1
        // D: root D3 on s5 of the C layout, D F C Bb Ab
        assertArrayEquals(intArrayOf(MUTE, 50, 53, 60, 70, 68), gv.dispatchVoicing(ChordInfor("D", "mi_7_b5b13", "D", ""), GuitarVoicing.MOVE))
        // A: root A2 on s6 of the G layout, A G C Eb F
        assertArrayEquals(intArrayOf(45, MUTE, 55, 60, 63, 77), gv.dispatchVoicing(ChordInfor("A", "mi_7_b5b13", "A", ""), GuitarVoicing.MOVE))
        // F# takes the C layout as Gb: F# A E D C
        assertArrayEquals(intArrayOf(MUTE, 42, 45, 52, 62, 60), gv.dispatchVoicing(ChordInfor("F#", "mi_7_b5b13", "F#", ""), GuitarVoicing.MOVE))
    }
}

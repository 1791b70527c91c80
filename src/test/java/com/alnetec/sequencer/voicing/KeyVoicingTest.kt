package com.alnetec.sequencer.voicing

import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.voicing.KeyVoicing.Companion.MUTE
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class KeyVoicingTest {
    @Test
    fun voicesQualitiesAndASlashChordWithSmoothLeading() {
        val kv = KeyVoicing()
        // Cm7 close under B4: C4 Eb4 G4 Bb4
        assertArrayEquals(intArrayOf(MUTE, 60, 63, 67, 70), kv.dispatchVoicing(ChordInfor("C", "mi_7", "C", ""), KeyVoicing.VO_4_CLOSE, 71))
        // G7 drop 2: close D4 F4 G4 B4, G dropped to G3
        assertArrayEquals(intArrayOf(MUTE, 55, 62, 65, 71), kv.dispatchVoicing(ChordInfor("G", "dom_7", "G", ""), KeyVoicing.VO_4_DROP_2, 71))
        // C/G pad from no previous chord: doubles C and E, not the bass G
        assertArrayEquals(intArrayOf(48, 52, 60, 64, 67), kv.dispatchVoicing(ChordInfor("C", "ma", "G", ""), KeyVoicing.VO_5_PAD, 71))
        // F next: each voice moves at most two semitones (E3->F3, E4->F4, G4->A4)
        assertArrayEquals(intArrayOf(48, 53, 60, 65, 69), kv.dispatchVoicing(ChordInfor("F", "ma", "F", ""), KeyVoicing.VO_5_PAD, 71))
    }

    @Test
    fun slashChordsAreVoicedOnTheRootAndSevenTonesGoToThePad() {
        // C/E close triad under B4: C4 E4 G4, not E G# B on the bass
        assertArrayEquals(intArrayOf(MUTE, MUTE, 60, 64, 67), KeyVoicing().dispatchVoicing(ChordInfor("C", "ma", "E", ""), KeyVoicing.VO_3_CLOSE, 71))
        // four voices: the top C doubled an octave down
        assertArrayEquals(intArrayOf(MUTE, 55, 60, 64, 67), KeyVoicing().dispatchVoicing(ChordInfor("C", "ma", "E", ""), KeyVoicing.VO_4_CLOSE, 71))
        // Dm13 has seven tones: three and four voices both sound the pad voicing
        val pad = KeyVoicing().dispatchVoicing(ChordInfor("D", "mi_13", "D", ""), KeyVoicing.VO_5_PAD, 71)
        assertFalse(MUTE in pad)
        for (voicing in listOf(KeyVoicing.VO_3_CLOSE, KeyVoicing.VO_4_DROP_2))
            assertArrayEquals(pad, KeyVoicing().dispatchVoicing(ChordInfor("D", "mi_13", "D", ""), voicing, 71))
    }
}

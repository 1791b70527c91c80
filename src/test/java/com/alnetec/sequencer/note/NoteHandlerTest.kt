/*
 * Checks NoteHandler's note names under sharp or flat spelling, and how it picks bass and root
 * numbers near a previous note.
 */
package com.alnetec.sequencer.note

import com.alnetec.sequencer.note.Accidental.FLAT
import com.alnetec.sequencer.note.Accidental.SHARP
import org.junit.Assert.assertEquals
import org.junit.Test

class NoteHandlerTest {
    private val nh = NoteHandler()

    @Test
    fun namesNotesWithSharpsOrFlats() {
        // Octave numbers change at C, so 59 is B3 while 61 is C#4; 11 yields "X".
        assertEquals(listOf("C#4", "Db4", "B3", "X"), listOf(nh.voiceToString(61, SHARP), nh.voiceToString(61, FLAT), nh.voiceToString(59, FLAT), nh.voiceToString(11, SHARP)))
        // Half steps from E and B reach F and C, whatever the spelling.
        assertEquals(listOf("F#", "Gb", "F", "C"), listOf(nh.upHalfStep("F", SHARP), nh.upHalfStep("F", FLAT), nh.upHalfStep("E", FLAT), nh.upHalfStep("B", SHARP)))
        assertEquals(listOf("G#", "Ab", "A", "B"), listOf(nh.downHalfStep("A", SHARP), nh.downHalfStep("A", FLAT), nh.downHalfStep("Bb", SHARP), nh.downHalfStep("C", FLAT)))
    }

    @Test
    fun bassStaysNearThePreviousBass() {
        // sharp and flat spellings give one number; E..G rise to 40..43 only after a bass just below
        assertEquals(listOf(37, 37, 42, 30, 28, 40), listOf(nh.bass_num("C#", 36), nh.bass_num("Db", 36), nh.bass_num("F#", 41), nh.bass_num("Gb", 36), nh.bass_num("E", 36), nh.bass_num("E", 38)))
        // root_num returns the previous number when that number already names E.
        assertEquals(52, nh.root_num("E", 52))
    }
}

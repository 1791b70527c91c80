package com.alnetec.chord

import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.activity.progression.Progression
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: the chord app from its launcher to Progression, printing its category list. */
@RunWith(RobolectricTestRunner::class)
class ChordAppStartTest {
    @Test
    fun startsToTheCategoryList() {
        val screen = Phone.start(ChordProgression::class.java) as Progression
        val shown = Phone.texts(screen.findViewById<RecyclerView>(R.id.recyclerView))
        println("Progression shows: " + shown.joinToString(" | "))
        assertEquals(listOf("Major Key I", "Minor Key"), shown)
    }
}

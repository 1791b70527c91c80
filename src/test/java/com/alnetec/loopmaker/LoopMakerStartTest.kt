/*
 * Checks that each loop maker's launcher ends on its editor with the right instrument, and that a
 * sound font copy cut short is redone. The starts helper runs the whole start through Phone.start,
 * which returns the last activity reached. It then checks three things: the activity's class, the
 * instrument left in Sequencer.mainInst, and a sound name among the screen's texts. The copy test
 * depends on order. It interrupts the copy, clears the thread's interrupt flag, then runs a normal
 * start and compares file sizes.
 */
package com.alnetec.loopmaker

import com.alnetec.bass.BassLoopMaker
import com.alnetec.chord.Phone
import com.alnetec.drum.DrumLoopMaker
import com.alnetec.guitar.GuitarLoopMaker
import com.alnetec.keyboard.KeyboardLoopMaker
import com.alnetec.loopmaker.activity.sequence.drum.DrumSequence
import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import com.alnetec.sequencer.Sequencer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.InterruptedIOException

/** The README's start for each loop maker: its launcher through Gateway to its editor, set up for its instrument. */
@RunWith(RobolectricTestRunner::class)
class LoopMakerStartTest {
    private fun starts(launcher: Class<out android.app.Activity>, editor: Class<*>, inst: String, sound: String) {
        val screen = Phone.start(launcher)
        // Blank texts are dropped so that the printed sample and the membership check only see
        // visible labels.
        val shown = Phone.texts(screen.window.decorView).filter { it.isNotBlank() }
        // Prints up to twelve labels so that a failed assertion shows which screen was reached.
        println("${launcher.simpleName} shows ${screen.javaClass.simpleName}: " + shown.take(12).joinToString(" | "))
        assertEquals(editor, screen.javaClass)
        assertEquals(inst, Sequencer.mainInst)
        assertTrue(sound in shown)
    }

    @Test fun bass() = starts(BassLoopMaker::class.java, PlayerSequence::class.java, "bass", "Finger Bass")
    @Test fun guitar() = starts(GuitarLoopMaker::class.java, PlayerSequence::class.java, "guitar", "Clean 1")
    @Test fun keyboard() = starts(KeyboardLoopMaker::class.java, PlayerSequence::class.java, "keyboard", "Rhodes EP")
    @Test fun drum() = starts(DrumLoopMaker::class.java, DrumSequence::class.java, "drum", "Standard")

    @Test
    fun aSoundFontCopyCutShortIsCopiedAgain() {
        Phone.mapDataFolder()
        val gateway = Phone.follow(Robolectric.buildActivity(BassLoopMaker::class.java).setup().get()) as Gateway
        Thread.currentThread().interrupt() // the first start's copy is cut short
        assertTrue(runCatching { gateway.startApp() }.exceptionOrNull() is InterruptedIOException)
        // Clears the interrupt flag. Without this, the second start's blocking I/O would be cut
        // short as well.
        Thread.interrupted()
        starts(BassLoopMaker::class.java, PlayerSequence::class.java, "bass", "Finger Bass")
        // A copy left short by the first start would differ in length from the asset, so equal
        // sizes show that it was written again in full.
        val size = gateway.assets.open(Config.soundFile).use { it.readBytes().size.toLong() }
        assertEquals(size, File(gateway.filesDir, Config.soundFile).length())
    }
}

/*
 * Checks, under Robolectric, that DrumInfor's drum key list follows the on/off flags in the
 * "drumSetting" preferences and that its name-to-key and key-to-name lookups agree.
 */
package com.alnetec.sequencer.infor

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DrumInforTest {
    @Test
    fun kitFollowsDrumSettingWhenListed() {
        val context = RuntimeEnvironment.getApplication()
        val drums = DrumInfor(context)
        // The flags are committed before drumKeyList is called. Turning Kick2 off leaves Snare1
        // right after Kick1, and 22 drums stay shown.
        context.getSharedPreferences("drumSetting", Context.MODE_PRIVATE).edit().putBoolean("Kick2", false).putBoolean("Snare1", true).commit()
        val list = drums.drumKeyList()
        assertEquals(listOf("Kick1", "Snare1"), list.filter { it.show }.map { it.name }.take(2))
        assertEquals(22, list.count { it.show })
        // General MIDI keys, one drum per key
        assertEquals(listOf(36, 38, 42), listOf("Kick1", "Snare1", "CloseH").map { drums.nametoKey(it) })
        assertEquals(list.map { it.name }, list.map { drums.keyToName(it.key) })
    }
}

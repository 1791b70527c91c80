/*
 * Round-trips a loop and a song through DataHandler's JSON writers and readers, comparing the
 * rebuilt maps by toString and the read-back fields one by one. The loop's JSON string is built
 * first because the song embeds it whole as its only LOOP_LIST entry.
 */
package com.alnetec.sequencer.midi

import android.util.SparseArray
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.chaser.BarComparator
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.infor.LoopInfor
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.SongInfor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TreeMap

@RunWith(RobolectricTestRunner::class)
class DataHandlerTest {
    private val dh = DataHandler()

    @Test
    fun loopAndSongJsonReadBack() {
        val pattern = TreeMap<BarChaser, SparseArray<PlayInfor>>(BarComparator())
        pattern[BarChaser(2, 1, 0)] = SparseArray<PlayInfor>().apply { put(7, PlayInfor(100, 240, 0, 0, 0, 3)) }
        pattern[BarChaser(1, 3, 240)] = SparseArray<PlayInfor>().apply { put(4, PlayInfor(80, 480, 0, 0, 0, 2)); put(0, PlayInfor(90, 120, -5, 5, 0, 2)) }
        val info = LoopInfor(2, "loop", "", "Walk", "Rhodes EP", "C:mi:C", 2, 3, 4, 96, 4, 10, 5, 6, 67)
        val loop = JSONObject().put(JsonKeys.LOOP_INFORS, dh.putLoopinfor_Json(info)).put(JsonKeys.PATTERN, dh.pattern_Map_Json(pattern)).toString()

        // Bar 2 goes in before bar 1, and index 4 before 0, yet the expected string has both
        // sorted: bar:beat:tick keys first, then SparseArray indices. Each PlayInfor prints as six
        // colon-joined values, with the -5 kept.
        assertEquals("{1:3:240={0=90:120:-5:5:0:2, 4=80:480:0:0:0:2}, 2:1:0={7=100:240:0:0:0:3}}", dh.loop_Json_pattern_Map(loop).toString())
        val l = dh.getLoopInfor(JSONObject(loop).getJSONObject(JsonKeys.LOOP_INFORS))
        assertEquals(listOf<Any>("Walk", "Rhodes EP", "C:mi:C", 2, 3, 4, 96, 4, 10, 5, 6, 67),
            listOf(l.loopName, l.soundFont, l.sampleChord, l.sampleBar, l.beatNum, l.beatVal, l.BPM, l.subDivision, l.swing, l.human, l.voicing, l.topNote))

        val chords = TreeMap<BarChaser, ChordInfor>(BarComparator())
        chords[BarChaser(2, 1, 0)] = ChordInfor("F", "dom_7", "F", "syn8")
        chords[BarChaser(1, 1, 0)] = ChordInfor("C", "ma_7", "E", "")
        // Parsing the built object's string again means the readers see only what survived
        // serialization.
        val song = JSONObject(JSONObject()
            .put(JsonKeys.SONG_INFORS, dh.putSonginfor_Json(SongInfor(2, "song", "", "Blues", "Rhodes EP", "v_8", 12, 3, 4, 140, 20, 0)))
            .put(JsonKeys.CHORD_LIST, JSONObject(chords.entries.associate { it.key.toString() to it.value.toString() }))
            .put(JsonKeys.LOOP_LIST, JSONObject().put("1:1:0", loop)).toString())
        val s = dh.getSongInfor(song.getJSONObject(JsonKeys.SONG_INFORS))
        assertEquals(listOf<Any>("Blues", "Rhodes EP", "v_8", 12, 3, 4, 140, 20, 0),
            listOf(s.title, s.soundFont, s.masterView, s.repeatBar, s.beatNum, s.beatVal, s.BPM, s.swing, s.human))
        // Chords are stored as their toString under their bar strings, so an empty last field
        // comes back as a trailing colon, as in "C:ma_7:E:".
        assertEquals("{1:1:0=C:ma_7:E:, 2:1:0=F:dom_7:F:syn8}", dh.chordList_Json_Map(song.getJSONObject(JsonKeys.CHORD_LIST)).toString())
        // The stored loop string comes back unchanged when looked up with a new BarChaser(1, 1,
        // 0).
        assertEquals(loop, dh.loopList_Json_Map(song.getJSONObject(JsonKeys.LOOP_LIST))[BarChaser(1, 1, 0)])
    }
}

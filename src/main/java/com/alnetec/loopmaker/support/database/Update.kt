/*
 * Converts a chord pattern string into the JSON layout stored in the progression table.
 * pattern_json_for_progression parses the entries into a map ordered by BarComparator and takes
 * the 0:0:0 entry as song settings. It builds the song info through DataHandler and writes the
 * remaining chords as a JSON object keyed by position. updateProgressionDB applies that conversion
 * in place to every row of another database's example table, then backupProgressionDb copies that
 * database file into Gateway.STORAGE_DIR.
 */
package com.alnetec.loopmaker.support.database

import android.database.sqlite.SQLiteDatabase
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.Gateway
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.chaser.BarComparator
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.infor.SongInfor
import com.alnetec.sequencer.midi.DataHandler
import com.alnetec.sequencer.rhythm.MasterView
import okio.Okio
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.SortedMap
import java.util.StringTokenizer
import java.util.TreeMap

class Update {
    /**
     * Orders the chord_list keys; positions the comparator treats as equal share one entry, and
     * the later one wins.
     */
    private val barComparator: Comparator<BarChaser> = BarComparator()
    private val dataHandler: DataHandler = DataHandler()

    fun  pattern_json_for_progression(pattern: String, title: String): String {
        val chord_list: SortedMap<BarChaser, ChordInfor> = TreeMap(barComparator)

        // Drops the first and last characters, then splits on exactly comma-space, e.g.
        // "{0:0:0=1:2, 1:0:0=5:0}" gives "0:0:0=1:2" and "1:0:0=5:0".
        val s = pattern.substring(1, pattern.length - 1)
        for (chord in s.split(", ")) {
            val st = StringTokenizer(chord)
            // The position text sits before the first '=' and the chord text after it, up to any
            // next '='.
            val chaser_str = st.nextToken("=")
            val infor_str = st.nextToken("=")
            val chaser_sp = chaser_str.split(":")
            val b = chaser_sp[0].trim().toInt()
            val bt = chaser_sp[1].trim().toInt()
            val tk = chaser_sp[2].trim().toInt()
            val infor_str_sp = infor_str.split(":")
            val cd = infor_str_sp[0].trim()
            val q = infor_str_sp[1].trim()
            var extra: String
            // A missing third or fourth field becomes an empty string through the index exception.
            extra = try {
                infor_str_sp[2].trim()
            } catch (e: Exception) {
                ""
            }
            var bss: String
            bss = try {
                infor_str_sp[3].trim()
            } catch (e: Exception) {
                ""
            }
            chord_list[BarChaser(b, bt, tk)] = ChordInfor(cd, q, extra, bss)
        }

        // The 0:0:0 entry carries song settings, not a chord; a pattern without it converts to an
        // empty string.
        val infor: ChordInfor? = chord_list[BarChaser(0, 0, 0)]
        if (infor == null) return "";
        // These fields must be integer strings, or parseInt throws. An absent third field (the
        // BPM) reads as 120, as an absent BPM does when a song is read back.
        val r = Integer.parseInt(infor.root)
        val q = Integer.parseInt(infor.quality)
        val b = if (infor.bass.isEmpty()) 120 else Integer.parseInt(infor.bass)
        // Removed so the settings entry is not written out as a chord.
        chord_list.remove(BarChaser(0, 0, 0));

        // Only the title, root, quality and tempo come from the input; the other arguments are the
        // same for every converted song.
        val songInfor: SongInfor = SongInfor(JsonKeys.CUR_PROTOCOL, "song" , Config.mainInst,
                title, "Rhodes EP" , MasterView.V_1, r, q, 4, b, 0, 0);

        val songJson = dataHandler.putSonginfor_Json(songInfor);
        val chordListJson = JSONObject()
        for (chord in chord_list.entries) {
            val bbt = chord.key.toString()
            val i = chord.value.toString()
            try {
                chordListJson.put(bbt, i)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        val progressionJson = JSONObject()
        try {
            progressionJson.put(JsonKeys.SONG_INFORS, songJson);
            progressionJson.put(JsonKeys.CHORD_LIST, chordListJson);
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return progressionJson.toString();
    }
    private fun updateProgressionDB() {
        val pathToDatabase = "data/data/com.alnetec.chord/databases/" + "chordprog.db";
        val db = SQLiteDatabase.openDatabase(pathToDatabase, null,
                SQLiteDatabase.OPEN_READWRITE);
        // Get cursor
        val selectQuery = "SELECT * FROM `example` ORDER BY `_id` ASC;"
        val cursor = db.rawQuery(selectQuery, null)
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val id = cursor.getString(cursor.getColumnIndex("_id"))
            val pattern = cursor.getString(cursor.getColumnIndex("pattern"))
            val update = "UPDATE `example` SET `pattern` = ? WHERE `_id` = ?; "
            // Each row's pattern is replaced in place with its JSON form, using an empty title.
            db.execSQL(update, arrayOf<Any?>(pattern_json_for_progression(pattern, ""), id))
            cursor.moveToNext()
        }
        cursor.close()
        db.close()
        backupProgressionDb()
    }
    private fun backupProgressionDb() {
        try {
            val sourceDb = File("data/data/com.alnetec.chord/databases/" + "chordprog.db")
            val backupDb = File(Gateway.STORAGE_DIR, "chordprog.db")
            // Runs after db.close() and copies the whole file over any existing backup; an
            // IOException is only printed.
            Okio.source(sourceDb).use { source -> Okio.buffer(Okio.sink(backupDb)).use { sink -> sink.writeAll(source) } }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}

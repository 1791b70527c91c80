/*
 * Shows each row of a Cursor of saved progressions as a list item with song title, bar count, beat
 * count, tempo and chord sequence. onBindViewHolder moves the cursor to the row and wraps it in a
 * ListItem, which copies out the id and progression JSON strings. The ViewHolder then parses that
 * JSON through DataHandler and fills its text views. The chord line is built by makeChord, which
 * asks NoteHandler for each chord's text, and clicks go to listener objects given the holder and
 * the item.
 */
package com.alnetec.loopmaker.activity.progression

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alnetec.loopmaker.R
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.midi.DataHandler
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.note.NoteHandler

import java.util.TreeMap

import org.json.JSONException
import org.json.JSONObject

class UserAdapter(context: Context, internal var mCursor: Cursor) : RecyclerView.Adapter<UserAdapter.ViewHolder>() {
    internal val activity: UserActivity
    private val dataHandler: DataHandler
    private val noteHandler: NoteHandler

    init {
        // The context must be a UserActivity; any other Context fails this cast with a
        // ClassCastException when the adapter is built.
        this.activity = context as UserActivity
        this.dataHandler = DataHandler()
        this.noteHandler = NoteHandler()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(this.activity).inflate(R.layout.list_progression, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // ListItem reads the cursor's current row, so the move has to come first; without it every
        // item would show whatever row the cursor was last left on.
        this.mCursor.moveToPosition(position)
        holder.setListItem(ListItem(this.mCursor))
    }

    override fun getItemCount(): Int {
        // Read from the cursor on each call, so it follows whichever cursor mCursor currently
        // holds.
        return this.mCursor.count
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val userList: LinearLayout
        val data_name: TextView
        val data_bar: TextView
        val data_beat: TextView
        val data_tempo: TextView
        val data_pattern: TextView

        init {
            this.userList = itemView.findViewById<View>(R.id.userList) as LinearLayout
            this.data_name = itemView.findViewById<View>(R.id.data_name) as TextView
            this.data_bar = itemView.findViewById<View>(R.id.data_bar) as TextView
            this.data_beat = itemView.findViewById<View>(R.id.data_beat) as TextView
            this.data_tempo = itemView.findViewById<View>(R.id.data_tempo) as TextView
            this.data_pattern = itemView.findViewById<View>(R.id.data_pattern) as TextView
        }

        internal fun setListItem(item: ListItem) {
            // Both listeners are set again on every bind, so a recycled holder acts on the item it
            // now shows and not on the one it showed before.
            userList.setOnClickListener(ListItemClickListener(this, item))
            userList.setOnLongClickListener(ListItemLongClickListener(this, item))

            try {
                // song information
                val progressionJson = JSONObject(item.progression)
                // optJSONObject returns null for a missing or non-object key, so absent song or
                // chord data skips its block instead of throwing; only malformed progression text
                // reaches the catch.
                val songJson = progressionJson.optJSONObject(JsonKeys.SONG_INFORS)
                if (songJson != null) {
                    val songInfor = dataHandler.getSongInfor(songJson)
                    val song_title = songInfor.title
                    data_name.text = song_title

                    val song_bar = songInfor.repeatBar
                    data_bar.text = song_bar.toString()

                    val song_beat = songInfor.beatNum
                    data_beat.text = song_beat.toString()

                    val song_bpm = songInfor.BPM
                    data_tempo.text = song_bpm.toString()
                }
                // chord progression
                val progJson = progressionJson.optJSONObject(JsonKeys.CHORD_LIST)
                if (progJson != null) {
                    val progression = dataHandler.chordList_Json_Map(progJson)
                    // makeChord walks the TreeMap in key order, so chords are listed in BarChaser
                    // order.
                    val pattern = makeChord(progression)
                    data_pattern.text = RhinoUtil.fromHtml(pattern)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    private fun makeChord(chordList: TreeMap<BarChaser, ChordInfor>): String {
        val chordNameBld = StringBuilder()
        // Each chord string is followed by " - ", so chords C and G give "C - G - " before
        // trimming.
        for ((_, infor) in chordList) {
            val root = infor.root
            val quality = infor.quality
            val inverted = infor.bass
            val rhythm = infor.rhythm

            chordNameBld.append(this.noteHandler.getStringForChord(root, quality, inverted, rhythm))
            chordNameBld.append(" - ")
        }
        var chordName = chordNameBld.toString()
        try {
            val cutStartIdx = 0
            // Dropping the last two characters cuts the "- " of the final separator, turning "C -
            // G - " into "C - G ". With no chords the string is empty, the end index is -2,
            // substring throws and the catch returns "none".
            val cutEndIdx = chordName.length - 2
            chordName = chordName.substring(cutStartIdx, cutEndIdx)
        } catch (e: Exception) {
            chordName = "none"
        }

        return chordName
    }

    class ListItem(cursor: Cursor) {

        val idStr: String?
        val progression: String?

        init {
            // Both columns must exist in the cursor; the values are copied out, so the item keeps
            // them after the cursor moves on.
            idStr = cursor.getString(cursor.getColumnIndex("_id"))
            progression = cursor.getString(cursor.getColumnIndex("progression"))
        }
    }


}

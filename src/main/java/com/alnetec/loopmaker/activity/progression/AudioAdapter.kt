/*
 * Shows a chord progression's examples from a cursor under one title row, and plays them. Each
 * example row turns its pattern's chord list into buttons, and can play the pattern in place
 * through a PlayerSong that is not shown as a screen, or open it in a PlayerSong screen with
 * action "exercise". The fields player, playPos and playBtn describe the one example that is
 * playing, and play calls stopTable first, so starting a row stops the previous one. The title
 * row's long press gets favId, which is looked up once when the adapter is built.
 */
package com.alnetec.loopmaker.activity.progression

import android.content.Intent
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.midi.DataHandler
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.note.NoteHandler
import org.json.JSONObject

/**
 * Row 0 is the progression's title, then one row per example of the cursor. An example plays
 * through a PlayerSong in progression-player mode, one at a time.
 */
class AudioAdapter(activity: Progression, private val mCursor: Cursor, private val progName: String) :
    RecyclerView.Adapter<AudioAdapter.ViewHolder>() {

    /**
     * Dereferenced with !! while binding and in the open click, so it must be set whenever rows
     * are bound or clicked.
     */
    var activity: Progression? = activity
    private val dataHandler = DataHandler()
    private val noteHandler = NoteHandler()
    /**
     * player, playPos and playBtn change together: play sets all three and stopTable clears them,
     * with playPos at -1 while nothing plays.
     */
    private var player: PlayerSong? = null
    private var playBtn: ImageButton? = null
    private var playPos = -1
    // `_id` of the progression row: the favourite's key
    private val favId = activity.database.rawQuery(
        "SELECT `_id` FROM `progression` WHERE `prog_id` = ? LIMIT 1;", arrayOf(Progression.PROG_ID)
    ).use { it.moveToFirst(); it.getInt(0) }

    /**
     * adapter is set to the owning adapter in onCreateViewHolder.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var adapter: AudioAdapter? = null
        val title: TextView = itemView.findViewById(R.id.audio_title)
        val chords: LinearLayout = itemView.findViewById(R.id.audio_chords)
        val play: ImageButton = itemView.findViewById(R.id.audio_play)
        val open: ImageButton = itemView.findViewById(R.id.audio_open)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(activity).inflate(R.layout.list_audio, parent, false))
        holder.adapter = this
        return holder
    }

    /**
     * The count is one more than the cursor's rows, for the title at position 0, so an empty
     * cursor still shows the title.
     */
    override fun getItemCount() = mCursor.count + 1

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val isTitle = position == 0
        // A recycled holder may last have shown either kind of row, so every visibility is set
        // again on each bind.
        holder.title.visibility = if (isTitle) View.VISIBLE else View.GONE
        for (v in arrayOf(holder.chords, holder.play, holder.open)) v.visibility = if (isTitle) View.GONE else View.VISIBLE
        if (isTitle) {
            holder.title.text = progName
            holder.title.setOnLongClickListener(AudioItemLongClickListener(holder, favId, progName))
        } else {
            // Position 0 is the title, so row 3 reads cursor row 2.
            mCursor.moveToPosition(position - 1)
            val pattern = mCursor.getString(mCursor.getColumnIndex("pattern"))
            // A recycled holder still holds the previous example's buttons.
            holder.chords.removeAllViews()
            // When the pattern has no chord list, the row gets no chord buttons.
            val chordJson = JSONObject(pattern).optJSONObject(JsonKeys.CHORD_LIST)
            if (chordJson != null) for ((chaser, infor) in dataHandler.chordList_Json_Map(chordJson)) {
                val btn = Button(activity)
                btn.setBackgroundResource(R.drawable.btn_quality)
                btn.isAllCaps = false
                btn.text = RhinoUtil.fromHtml(noteHandler.getStringForChord(infor.root, infor.quality, infor.bass, infor.rhythm))
                // The tag is the chord's bar at beat 1, tick 0, whatever beat the chord starts on.
                btn.tag = BarChaser(chaser.bar, 1, 0)
                holder.chords.addView(btn)
            }
            holder.play.setImageResource(if (position == playPos) R.drawable.ic_stop else R.drawable.ic_play)
            // Rebinding the playing row moves playBtn to the new holder, so stopTable resets the
            // button that is on screen.
            if (position == playPos) playBtn = holder.play
            holder.play.setOnClickListener {
                // position is captured at bind time, so a second press on the playing row stops
                // it.
                if (position == playPos) stopTable() else play(holder, position, pattern)
            }
            holder.open.setOnClickListener {
                val intent = Intent(activity, PlayerSong::class.java)
                intent.action = "exercise"
                intent.putExtra("exercise", pattern)
                intent.putExtra("title", progName)
                activity!!.startActivity(intent)
            }
        }
        activity!!.setFadeAnimation(holder.itemView)
    }

    private fun play(holder: ViewHolder, position: Int, pattern: String) {
        // Stops the previous example and resets its icon before the new PlayerSong starts.
        stopTable()
        // A PlayerSong that is not started as a screen: it plays the example and highlights the
        // bar's button in the row through indicateRwcpProg.
        val song = PlayerSong()
        // Progression mode and the row's chord layout are set before loadData and playTable run.
        song.setFromProg(true)
        song.setProgLayout(holder.chords)
        song.loadData(pattern)
        song.playTable()
        player = song
        playPos = position
        playBtn = holder.play
        holder.play.setImageResource(R.drawable.ic_stop)
    }

    fun stopTable() {
        // With nothing playing, player and playBtn are null and only playPos is reset.
        player?.let {
            it.stopTable()
            it.indicateRwcpProg(999)
        }
        player = null
        playPos = -1
        playBtn?.setImageResource(R.drawable.ic_play)
        playBtn = null
    }
}

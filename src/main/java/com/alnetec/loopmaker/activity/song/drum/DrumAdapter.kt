/*
 * Shows each entry of a TreeMap from DrumChaser to loop JSON as one list row, giving the key's
 * section and total next to the loop's name and sample bar count. On each bind a ListItem finds
 * the key for the row position in sorted order and parses the loop JSON, and the ViewHolder writes
 * those values into the row. Taps on a row write the selection state kept on DrumSong (checkedPos,
 * previewPos, startPos) and then redraw every row, so each row compares its own position with the
 * new values. Edits to section and total are passed to the activity with the row position.
 */
package com.alnetec.loopmaker.activity.song.drum

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alnetec.loopmaker.R
import com.alnetec.sequencer.chaser.DrumChaser
import com.alnetec.sequencer.infor.JsonKeys

import java.util.TreeMap

import org.json.JSONException
import org.json.JSONObject

/**
 * The map is held by reference, so the rows show its contents as of the latest bind.
 */
class DrumAdapter(private val activity: DrumSong, private val drumLoopList: TreeMap<DrumChaser, String>)
    : RecyclerView.Adapter<DrumAdapter.ViewHolder>() {

    /**
     * The keys read at each use, so position n is the nth key in sorted order, with any section or
     * total changed since.
     */
    private val drumChasers get() = ArrayList(drumLoopList.keys)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.list_drum_loop, parent, false)
        return ViewHolder(view)
    }

    /**
     * A new ListItem is built on every bind, so the loop JSON is parsed again each time a row is
     * bound.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.setListItem(ListItem(position), position)
    }

    /**
     * This equals the size of drumChasers, so every position from 0 to size-1 maps to a key.
     */
    override fun getItemCount(): Int {
        return drumLoopList.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var checkBox: ImageButton = view.findViewById(R.id.checkBox)
        var listen: ImageView = view.findViewById(R.id.listen)
        var section: TextView = view.findViewById(R.id.section)
        var drumLoop: TextView = view.findViewById(R.id.drumLoop)
        var bars: TextView = view.findViewById(R.id.bars)
        var total: TextView = view.findViewById(R.id.total)

        /**
         * The click listeners capture this bind-time position and act on that row until the next
         * bind replaces them.
         */
        internal fun setListItem(item: ListItem, position: Int) {
            section.text = item.drumChaser.section
            drumLoop.text = item.loopName
            bars.text = item.sampleBar.toString()
            total.text = item.drumChaser.total.toString()

            // checkedPos holds one position, or -1 for none, so at most one row shows as checked.
            if (activity.checkedPos == position) {
                checkBox.setImageResource(R.drawable.btn_check_on_focused_holo_light)
            } else {
                checkBox.setImageResource(R.drawable.btn_check_off_holo_light)
            }

            // With checkedPos 2, a tap on row 4 sets it to 4 and a second tap sets it to -1. The
            // full redraw is needed because the row that was checked before must also clear its
            // mark.
            checkBox.setOnClickListener {
                if (activity.checkedPos == position) {
                    activity.checkedPos = -1
                } else {
                    activity.checkedPos = position
                }
                notifyDataSetChanged()
            }

            // While IS_RUNNING is true, the listen icon is not updated on bind.
            if (!activity.IS_RUNNING) {
                if (activity.previewPos == position) {
                    listen.setImageResource(R.drawable.ic_listen_on)
                } else {
                    listen.setImageResource(R.drawable.ic_listen_off)
                }
            }

            listen.setOnClickListener {
                if (!activity.IS_RUNNING) {
                    // Toggles the preview row the same way as the check box, then calls
                    // drumPreview so it acts on the new previewPos before the list redraws.
                    if (activity.previewPos == position) activity.previewPos = -1 else activity.previewPos = position
                    activity.drumPreview.previewControl()
                    notifyDataSetChanged()
                }
            }

            section.setOnClickListener { activity.changeSection(position, it as TextView) }

            // Only the row at startPos shows its loop name in the highlight color; every other row
            // shows it in black.
            if (activity.startPos == position) {
                drumLoop.setTextColor(Color.parseColor("#DC1248"))
            } else {
                drumLoop.setTextColor(Color.parseColor("#000000"))
            }

            // Start can move only while nothing is running, and it does not toggle: tapping the
            // start row again keeps it as start.
            drumLoop.setOnClickListener {
                if (!activity.IS_RUNNING) {
                    activity.startPos = position
                    notifyDataSetChanged()
                }
            }

            total.setOnClickListener { activity.changeTotal(position, it as TextView) }
        }
    }

    /**
     * Gets the key and loop JSON for a position and reads the fields that the row displays.
     */
    inner class ListItem(position: Int) {
        val drumChaser: DrumChaser = drumChasers[position]
        val loop: String? = drumLoopList[drumChaser]
        val loopJson: JSONObject = JSONObject(loop)
        lateinit var inforJson: JSONObject
        var loopName = ""
        var sampleBar = 1

        /**
         * If a read fails, the exception is logged. Fields read before the failure keep their
         * values, and the rest keep their defaults of an empty name and a sample bar of 1.
         */
        init {
            try {
                inforJson = loopJson.getJSONObject(JsonKeys.LOOP_INFORS)
                loopName = inforJson.getString(JsonKeys.LOOP_NAME)
                sampleBar = inforJson.getInt(JsonKeys.SAMPLE_BAR)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}

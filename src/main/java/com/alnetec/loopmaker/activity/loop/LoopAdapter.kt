/*
 * Shows one RecyclerView row for each cursor row, where each row carries a loop stored as a JSON
 * string. onBindViewHolder moves the cursor to the position and wraps that row in a new ListItem
 * whose fields start at defaults. setListItem then parses the loop JSON, replaces those defaults
 * from the LoopInfor that DataHandler builds, and fills the row's text views, adding one extra
 * field chosen by Config.APP_NAME. The play button hands the loop to LoopActivity.playHandle, and
 * tapping the info area returns the loop to the caller through setResult and closes the activity.
 */
package com.alnetec.loopmaker.activity.loop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Alnetec
import com.alnetec.loopmaker.support.util.Action
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.infor.LoopInfor
import com.alnetec.sequencer.midi.DataHandler
import com.alnetec.sequencer.note.NoteHandler
import com.alnetec.sequencer.rhythm.Division
import com.alnetec.sequencer.voicing.GuitarVoicing
import com.alnetec.sequencer.voicing.KeyVoicing

import org.json.JSONException
import org.json.JSONObject

/**
 * The adapter only reads the cursor by position and does not close it; the row count and contents
 * follow whatever the cursor holds.
 */
internal class LoopAdapter(context: Context, private val mCursor: Cursor) : RecyclerView.Adapter<LoopAdapter.ViewHolder>() {
    private val dataHandler: DataHandler
    private val noteHandler: NoteHandler
    private val activity: LoopActivity

    /**
     * Only _id and loop come from the cursor columns of those names; every other field is a
     * default that setListItem overwrites once the loop JSON parses.
     */
    inner class ListItem(cursor: Cursor) {
        val _id: String?
        val loop: String?
        var protocol: Int
        var type: String
        var instrument: String
        var loopName: String
        var soundFont: String
        var sampleChord: String
        var sampleBar: Int
        var beatNum: Int
        var BPM: Int
        var subDivision: Int
        var swing: Int = 0
        var human: Int = 0
        var voicing: Int = 0

        init {
            _id = cursor.getString(cursor.getColumnIndex("_id"))
            loop = cursor.getString(cursor.getColumnIndex("loop"))
            protocol = JsonKeys.CUR_PROTOCOL
            type = "loop"
            instrument = Config.mainInst
            loopName = ""
            soundFont = Config.soundFont
            // The sample chord is three colon-separated parts, so "C:ma:C" splits into C, ma and
            // C; a default with fewer parts would make the indexing in setListItem throw.
            sampleChord = "C:ma:C"
            sampleBar = 1
            beatNum = 4
            BPM = 120
            subDivision = Division.sixteen
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkBox: CheckBox
        val listen: ImageButton
        val data_name: TextView
        val data_font: TextView
        val data_bar: TextView
        val data_beat: TextView
        val data_tempo: TextView
        val data_div: TextView
        val data_swing: TextView
        val data_human: TextView
        val data_voicing: TextView
        val loopInfor: LinearLayout
        val data_chord: TextView

        init {
            loopInfor = view.findViewById(R.id.loopInfor)
            checkBox = view.findViewById(R.id.checkBox)
            listen = view.findViewById(R.id.listen)
            data_name = view.findViewById(R.id.data_name)
            data_font = view.findViewById(R.id.data_font)
            data_chord = view.findViewById(R.id.data_chord)
            data_voicing = view.findViewById(R.id.data_voicing)
            data_bar = view.findViewById(R.id.data_bar)
            data_beat = view.findViewById(R.id.data_beat)
            data_tempo = view.findViewById(R.id.data_tempo)
            data_div = view.findViewById(R.id.data_div)
            data_swing = view.findViewById(R.id.data_swing)
            data_human = view.findViewById(R.id.data_human)
        }

        internal fun setListItem(item: ListItem) {
            // Puts the row's _id on the checkbox tag, so code holding the checkbox can tell which
            // database row it belongs to.
            checkBox.tag = item._id

            // The listener is set again on every bind, so a recycled holder plays the loop of the
            // item it now shows; a null loop column makes the !! throw on tap.
            listen.setOnClickListener { view ->
                val button = view as ImageButton
                val loop = item.loop!!
                activity.playHandle(button, loop)
            }

            // If parsing throws JSONException, nothing has been assigned yet, so the row keeps the
            // ListItem defaults, such as tempo 120, four beats and one bar.
            try {
                val loopsDataObj = JSONObject(item.loop)
                val obj = loopsDataObj.getJSONObject(JsonKeys.LOOP_INFORS)
                val loopInfor = dataHandler.getLoopInfor(obj)
                item.protocol = loopInfor.protocol
                item.type = loopInfor.type
                item.instrument = loopInfor.instrument
                item.loopName = loopInfor.loopName
                item.soundFont = loopInfor.soundFont
                item.sampleChord = loopInfor.sampleChord
                item.sampleBar = loopInfor.sampleBar
                item.beatNum = loopInfor.beatNum
                item.BPM = loopInfor.BPM
                item.subDivision = loopInfor.subDivision
                item.swing = loopInfor.swing
                item.human = loopInfor.human
                item.voicing = loopInfor.voicing
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            data_name.text = item.loopName
            data_font.text = item.soundFont
            data_bar.text = item.sampleBar.toString()
            data_beat.text = item.beatNum.toString()
            data_tempo.text = item.BPM.toString()
            data_div.text = Division.subDivToString(item.subDivision)
            data_swing.text = item.swing.toString()

            // Visibility is only ever set to VISIBLE here, so the optional views that are not
            // chosen keep whatever visibility the layout gives them.
            val app_NAME = Config.APP_NAME
            if (app_NAME == Alnetec.DR_LOOP) {
                data_human.visibility = View.VISIBLE
                data_human.text = item.human.toString()
            } else if (app_NAME == Alnetec.BA_LOOP) {
                data_chord.visibility = View.VISIBLE
                val chords = item.sampleChord.split(":")
                // For "C:ma:C" this passes "C", "ma" and "C" as the three chord parts, with an
                // empty string as the fourth argument.
                val chordName = noteHandler.getHtmlForChord(chords[0], chords[1], chords[2], "")
                data_chord.text = chordName
            } else if (app_NAME == Alnetec.KEY_LOOP) {
                data_voicing.visibility = View.VISIBLE
                val voicingName = KeyVoicing.key_To_Str(item.voicing)
                data_voicing.text = voicingName
            } else if (app_NAME == Alnetec.GT_LOOP) {
                data_voicing.visibility = View.VISIBLE
                val voicingName = GuitarVoicing.gt_To_Str(item.voicing)
                data_voicing.text = voicingName
            }


            // Sends back the loop name, its JSON and its bar count; a position is added only when
            // the activity was launched with the exchange or insert action.
            loopInfor.setOnClickListener(View.OnClickListener {
                val leftIntent = Intent()
                leftIntent.putExtra("name", item.loopName)
                leftIntent.putExtra("loop", item.loop)
                leftIntent.putExtra("bar", item.sampleBar)

                if (activity.intent.action != null && activity.intent.action == Action.exchange) {
                    // The position defaults to 0 when the launching intent has no position extra.
                    activity.posiotion = activity.intent.getIntExtra("position", 0)
                    leftIntent.putExtra("position", activity.posiotion)
                } else if (activity.intent.action != null && activity.intent.action == Action.insert) {
                    activity.posiotion = activity.intent.getIntExtra("position", 0)
                    leftIntent.putExtra("position", activity.posiotion)
                }
                // The result is set before finish, so the caller receives it when the activity
                // closes.
                activity.setResult(Activity.RESULT_OK, leftIntent)
                activity.finish()
            })
        }
    }

    init {
        // The context must be a LoopActivity, since the rows call its playHandle, intent,
        // setResult and finish; any other Context makes this cast throw ClassCastException.
        activity = context as LoopActivity
        this.dataHandler = DataHandler()
        this.noteHandler = NoteHandler()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflating with the parent and false gives the view its layout params without attaching
        // it, so RecyclerView can add it later.
        val view = LayoutInflater.from(activity).inflate(R.layout.list_loop_data, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The adapter position maps directly to the cursor row, and a fresh ListItem is built on
        // each bind, so the loop JSON is parsed again every time a row is shown.
        mCursor.moveToPosition(position)
        viewHolder.setListItem(ListItem(mCursor))
    }

    override fun getItemCount(): Int {
        // An empty cursor gives an empty list.
        return mCursor.count
    }
}

/*
 * Runs a screen that edits and plays a song made of drum loops. The song is a TreeMap from a
 * DrumChaser key (position, section label, total bars) to the loop's JSON text. Intents from other
 * screens add, insert or modify loops, popups change a row's section or total, and each change
 * rebuilds the RecyclerView adapter through setupActivity. For playback, playTable sets IS_RUNNING
 * and calls processLoop.playLoop; getLoopfromList loads one loop's timing and pattern into
 * inherited fields, and indicatorRoll highlights the matching row after a delay. song_map_json
 * writes the song as JSON, loadData reads it back, and exportToMid plays the song into a track
 * instead of to the buttons.
 */
package com.alnetec.loopmaker.activity.song.drum

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.song.SongActivity
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.chaser.DrumChaser
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.midi.BankProgram
import com.alnetec.sequencer.midi.FluidSynth
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.midi.Timing
import com.pdrogfer.mididroid.event.ProgramChange

import java.util.TreeMap

import org.json.JSONException
import org.json.JSONObject

class DrumSong : SongActivity() {

    lateinit var drumAdapter: DrumAdapter
    internal lateinit var drumControl: DrumControl
    internal lateinit var drumPreview: DrumPreview

    lateinit var loopTableView: RecyclerView
    /**
     * Row views that the last indicatorRoll highlighted, kept so the next call can restore their
     * text and unselect them; stopTable sets them to null.
     */
    internal var preNameSlot: TextView? = null
    internal var preSampleBar: TextView? = null
    internal var preTotalBar: TextView? = null

    internal lateinit var inforPop: LinearLayout // popup
    internal lateinit var sectionPop: LinearLayout // popup
    internal lateinit var totalPop: LinearLayout // popup

    /**
     * Snapshot of the map's keys taken by getLoopfromList, so a position can be used as a list
     * index.
     */
    internal lateinit var drumChasers: List<DrumChaser>
    var drumLoopList = TreeMap<DrumChaser, String>()
    var startPos: Int = 0
    var loopPosition: Int = 0
    var lastLoopPos: Int = 0
    var totalBarNum = 0
    /**
     * A value of -1 means no row is checked; delete only removes a loop when this is 0 or more.
     */
    var checkedPos = -1
    var previewPos = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_song_drum)
        this.loopTableView = findViewById<RecyclerView>(R.id.loopTableView)
        // The popups start hidden; onBackPressed reads inforPop's visibility to decide whether to
        // stop the preview.
        this.inforPop = findViewById<LinearLayout>(R.id.inforPop)
        inforPop.visibility = View.GONE
        this.sectionPop = findViewById<LinearLayout>(R.id.sectionPop)
        sectionPop.visibility = View.GONE
        this.totalPop = findViewById<LinearLayout>(R.id.totalPop)
        totalPop.visibility = View.GONE
        // Built after the views are found and before setupActivity, which binds the adapter to the
        // loop table.
        drumControl = DrumControl(this)
        drumPreview = DrumPreview(this)
        setupActivity()
    }

    override fun addLoop(data: Intent) {
        val loop = data.getStringExtra("loop")
        // LoopAdapter puts "bar" as an Int; a missing one becomes 4 bars.
        val loopbar = data.getIntExtra("bar", 4)
        // The current size becomes the new key's position, so a song with positions 0, 1 and 2
        // gets its new loop at 3.
        var size = drumLoopList.size
        val key = DrumChaser(size, "", loopbar)
        drumLoopList[key] = loop
        setupActivity()
    }

    override fun insertLoop(data: Intent) {
        val loop = data.getStringExtra("loop")
        val position = data.getIntExtra("position", 0)
        val chasers = ArrayList(drumLoopList.keys)
        // Walks from the last index down to the insert point, moving each key to position + 1, so
        // a moved key never lands on a key that has not moved yet. With 3 loops and position 1,
        // the loop at 2 moves to 3, then the loop at 1 moves to 2, freeing 1. If position equals
        // the size, the range is empty and nothing shifts.
        for (i in drumLoopList.size - 1 downTo position) {
            val oldKey = chasers[i]
            val old_loop = drumLoopList[oldKey]
            val newKey = DrumChaser(oldKey.position + 1, oldKey.section, oldKey.total)
            drumLoopList.remove(oldKey)
            old_loop?.let { drumLoopList[newKey] = it }
            if (i == position) break
        }
        // Put the new loop at the position freed by shifting the others //
        val samplebar = dataHandler.getIntInforFromLoop(loop, JsonKeys.SAMPLE_BAR)
        val newkey = DrumChaser(position, "", samplebar)
        drumLoopList[newkey] = loop
        setupActivity()
    }

    override fun modifyLoop(data: Intent) {
        val loop = data.getStringExtra("loop")
        val position = data.getIntExtra("position", 0)
        val chasers = ArrayList(drumLoopList.keys)
        try {
            // A position outside the list throws here; the catch logs it, and finally still
            // rebuilds the table.
            val key = chasers[position]
            drumLoopList.remove(key)
            // The key keeps its position, section and total, and only the loop JSON is replaced.
            drumLoopList[key] = loop
            setupActivity()
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        } finally {
            setupActivity()
        }
    }

    override fun delete() {
        /**
         * Remove (Delete) loop from the list.
         */
        if (checkedPos >= 0) {
            val chasers = ArrayList(drumLoopList.keys)
            val key = chasers[checkedPos]
            // After removal the remaining positions can have a gap, for example 0 and 2 after
            // deleting 1; the next line numbers them 0 and 1 in key order.
            drumLoopList.remove(key)
            // Renumbered so positions stay 0 until size and a later add or insert takes a free one.
            drumLoopList = TreeMap(drumLoopList.keys.withIndex().associate { (i, k) -> DrumChaser(i, k.section, k.total) to drumLoopList[k]!! })
            checkedPos = -1
            setupActivity()
        } else {
            val msg = "Nothing Checked"
            RhinoToast.rhinoToast(this, RToast.WARNING, msg)
        }
    }

    override fun loadData(data: String): Boolean {
        var changed = false
        // A running song is stopped before parsing and restarted afterwards, both when the file
        // loads and when it fails to parse.
        if (IS_RUNNING) {
            stopTable()
            changed = true
        }
        try {
            val songFile = JSONObject(data)
            /** Load New Song Map, once the file has parsed, so a bad file keeps the current song */
            drumLoopList.clear()
            val songInforJson = songFile.optJSONObject(JsonKeys.SONG_INFORS)
            val loopListJson = songFile.optJSONObject(JsonKeys.LOOP_LIST)
            if (songInforJson != null) {
                songInfor = dataHandler.getSongInfor(songInforJson)
                getSongInformation(songInfor)
            }
            if (loopListJson != null) {
                // If the file has no loop list, the song stays empty after the clear above.
                drumLoopList = dataHandler.drumLoopList_Json_Map(loopListJson)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            if (changed) playTable()
            return false
        }
        setupActivity()
        // The controls are recreated once the song fields have been loaded, and startPos is reset
        // so playback begins at the first loop.
        drumControl = DrumControl(this)
        startPos = 0
        if (changed) {
            playTable()
        }
        return true
    }

    override fun legacy_loadData(songMapStr: String) {
        /** Load old song map */
        val start = songMapStr.indexOf("#")
        val end = songMapStr.lastIndexOf("#")
        val str = songMapStr.substring(start + 1, end)
        /** title:font:swing:human:bpm: */
        val list = str.split(":")
        title = dataHandler.filterData(list[0])
        soundFont = dataHandler.filterData(list[1])
        // Check soundfont //
        soundFont = RhinoUtil.checkSoundFont(soundFont)
        // These conversions sit outside the try, so a non-numeric field throws before the loop map
        // is read.
        swing = dataHandler.filterData(list[2]).toInt()
        human = dataHandler.filterData(list[3]).toInt()
        BPM = dataHandler.filterData(list[4]).toInt()
        try {
            drumLoopList = dataHandler.stringToSongMap(songMapStr)
            setupActivity()
        } catch (e: Exception) {
            // Any failure while parsing the map leaves an empty song rather than a partial one.
            drumLoopList.clear()
            setupActivity()
        }
        drumControl = DrumControl(this)
    }

    override fun setupActivity() {
        /** Set up for view */
        loopTableView.layoutManager = LinearLayoutManager(this)
        drumAdapter = DrumAdapter(this, drumLoopList)
        loopTableView.adapter = drumAdapter
    }

    override fun rebuildTable() {
        setupActivity()
    }

    override fun playTable() {
        // An empty song does nothing, so IS_RUNNING stays false.
        if (drumLoopList.size == 0) return
        // During export the play and stop buttons are left unchanged.
        if (!Sequencer.EVENT.EXPORT) {
            drumControl.seq_play?.visibility = View.GONE
            drumControl.seq_stop?.visibility = View.VISIBLE
        }
        IS_RUNNING = true
        processLoop.playLoop()
    }

    override fun stopTable() {
        super.stopTable()
        drumControl.seq_stop?.visibility = View.GONE
        drumControl.seq_play?.visibility = View.VISIBLE
        // Redrawing all rows clears the bar counters that indicatorRoll wrote, and the stored row
        // references are dropped so a later roll does not restore stale views.
        drumAdapter.notifyDataSetChanged()
        preNameSlot?.isSelected = false
        preNameSlot = null
        preTotalBar = null
        preSampleBar = null
    }

    override fun reset() {
        stopTable()
        startPos = 0
        title = ""
        // Throws if DrumControl has not set titleTv.
        drumControl.titleTv!!.text = ""
        drumLoopList.clear()
        setupActivity()
        // Defaults for a new song: soundfont Standard, no swing or humanize, and 120 BPM.
        soundFont = "Standard"
        swing = 0
        human = 0
        BPM = 120
        drumControl = DrumControl(this)
    }

    /**
     * Shows the section popup and wires each TextView inside its rows, and the shared EditText, to
     * apply the trimmed text to this row. The listeners are set again on every call, so they
     * always hold the current position and view. Every direct child of sectionPop must be a
     * LinearLayout, or the cast throws.
     */
    fun changeSection(position: Int, loopView: TextView) {
        sectionPop.visibility = View.VISIBLE
        val childCount = sectionPop.childCount
        // For Buttons
        run {
            var i = 0
            while (i < childCount) {
                val child = sectionPop.getChildAt(i) as LinearLayout
                var a = 0
                val childCount2 = child.childCount
                while (a < childCount2) {
                    val v = child.getChildAt(a)
                    if (v is TextView) {
                        val btn = v
                        btn.setOnClickListener { v ->
                            val text = (v as TextView).text.toString()
                            val compressText = text.trim()
                            sectionChange(position, loopView, compressText)
                        }
                    }
                    a++
                }
                i++
            }
        }
        val sectionEt = findViewById<View>(R.id.sectionEt) as EditText
        sectionEt.setOnEditorActionListener({ v, keyCode, event ->
            if (keyCode != EditorInfo.IME_ACTION_DONE) {
                if (event?.keyCode != KeyEvent.KEYCODE_ENTER) {
                    // If it is not assigned as Done/Enter key just escape
                    return@setOnEditorActionListener false
                }
            }
            val compressText = v.text.toString().trim()
            sectionChange(position, loopView, compressText)
            false
        })
    }

    private fun sectionChange(position: Int, loopView: TextView, str: String) {
        // The label changes even when the position is invalid, while the map change and hiding the
        // popup happen only on success.
        loopView.text = str
        val chasers = ArrayList(drumLoopList.keys)
        try {
            val key = chasers[position]
            val loop = drumLoopList[key]
            drumLoopList.remove(key)
            // A new key with the same position and total but the new section replaces the old one.
            val new_key = DrumChaser(key.position, str, key.total)
            loop?.let { drumLoopList[new_key] = it }
            sectionPop.visibility = View.GONE
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    fun changeTotal(position: Int, loopView: TextView) {
        totalPop.visibility = View.VISIBLE
        val childCount = totalPop.childCount
        // For Buttons
        run {
            var i = 0
            while (i < childCount) {
                val child = totalPop.getChildAt(i) as LinearLayout
                var a = 0
                val childCount2 = child.childCount
                while (a < childCount2) {
                    val v = child.getChildAt(a)
                    if (v is TextView) {
                        val btn = v
                        btn.setOnClickListener { v ->
                            val text = (v as TextView).text.toString()
                            val compressText = text.trim()
                            totalChange(position, loopView, compressText)
                        }
                    }
                    a++
                }
                i++
            }
        }
        // Uses the same sectionEt field as changeSection, so whichever popup was opened last owns
        // its listener.
        val sectionEt = findViewById<View>(R.id.sectionEt) as EditText
        sectionEt.setOnEditorActionListener({ v, keyCode, event ->
            if (keyCode != EditorInfo.IME_ACTION_DONE) {
                if (event?.keyCode != KeyEvent.KEYCODE_ENTER) {
                    // If it is not assigned as Done/Enter key just escape
                    return@setOnEditorActionListener false
                }
            }
            val compressText = v.text.toString().trim()
            totalChange(position, loopView, compressText)
            false
        })
    }

    private fun totalChange(position: Int, loopView: TextView, str: String) {
        loopView.text = str
        // Text that is not numeric sets a total of 1, while the row still shows the text as typed:
        // "8" gives 8, and "x" gives 1.
        var total = 1
        if (RhinoUtil.isNumeric(str)) {
            total = str.toInt()
        }
        val chasers = ArrayList(drumLoopList.keys)
        try {
            val key = chasers[position]
            val loop = drumLoopList[key]
            drumLoopList.remove(key)
            val new_key = DrumChaser(key.position, key.section, total)
            loop?.let { drumLoopList[new_key] = it }
            totalPop.visibility = View.GONE
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    /**
     * Playback asks for each position in turn. An invalid position stops playback, while a valid
     * one fills sampleBar, beatNum, subDivision and samplePattern from the loop's JSON.
     */
    fun getLoopfromList(position: Int) {
        drumChasers = ArrayList(drumLoopList.keys)
        try {
            totalBarNum = drumChasers[position].total
        } catch (e: Exception) {
            e.printStackTrace()
            stopTable()
            return
        }
        val n_val = drumLoopList[drumChasers[position]]
        try {
            /** variables to get loop informations */
            val loopData = JSONObject(n_val)
            val loopInfors = loopData.getJSONObject(JsonKeys.LOOP_INFORS)
            val n_pattern = loopData.getJSONObject(JsonKeys.PATTERN)
            sampleBar = loopInfors.getInt(JsonKeys.SAMPLE_BAR)
            beatNum = loopInfors.getInt(JsonKeys.BEAT_NUM)
            subDivision = loopInfors.getInt(JsonKeys.SUBDIVISION)
            // Integer division; a subDivision of 0 would throw an ArithmeticException, which this
            // JSONException catch does not handle.
            Timing.MIN_CYCLE_TICK = Timing.RESOLUTION / subDivision
            // Records the last index so the caller can tell when the song's final loop is reached.
            lastLoopPos = drumLoopList.size - 1
            samplePattern = dataHandler.pattern_Json_Map(n_pattern)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun indicatorRoll(position: Int, totalBarCount: Int, totalBarNum: Int, seqBar: Int, tableBar: Int) {
        // Handler() binds to the calling thread's Looper, so this must be called on a thread that
        // has one. The body runs only if the song is still playing when the delay ends.
        Handler().postDelayed({
            if (IS_RUNNING) {
                var preAdpt_Pos = 0
                val preLoop = preNameSlot
                if (preLoop != null) {
                    preLoop.isSelected = false
                    // The name TextView's parent must be the row LinearLayout that the
                    // RecyclerView holds, so the adapter position can be found.
                    val parent = preLoop.parent as LinearLayout
                    preAdpt_Pos = loopTableView.getChildAdapterPosition(parent)
                    if (preSampleBar != null && preTotalBar != null) {
                        try {
                            val chasers = ArrayList(drumLoopList.keys)
                            val chaser = chasers[preAdpt_Pos]
                            val loopdata = drumLoopList[chaser] ?: ""
                            val bar = dataHandler.getIntInforFromLoop(
                                    loopdata, JsonKeys.SAMPLE_BAR)
                            // Restores the previous row to its resting values: the loop's sample
                            // bar and the key's total.
                            preSampleBar?.text = "" + bar
                            val total = chaser.total
                            preTotalBar?.text = "" + total
                        } catch (e: IndexOutOfBoundsException) {
                            e.printStackTrace()
                        }
                    }
                }
                var loop: TextView? = null
                var total: TextView? = null
                var bars: TextView? = null
                try {
                    // The view holder is null when the row is off screen; then nothing is
                    // highlighted, and the previous row stays restored.
                    loop = loopTableView.findViewHolderForAdapterPosition(position)
                            ?.itemView?.findViewById<View>(R.id.drumLoop) as TextView?
                    total = loopTableView.findViewHolderForAdapterPosition(position)
                            ?.itemView?.findViewById<View>(R.id.total) as TextView?
                    bars = loopTableView.findViewHolderForAdapterPosition(position)
                            ?.itemView?.findViewById<View>(R.id.bars) as TextView?
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                /** set value */
                if (loop != null && bars != null) {
                    loop.isSelected = true
                    preNameSlot = loop
                    // Shows progress within the loop, for example "2/4".
                    bars.text = "" + seqBar + "/" + tableBar
                    preSampleBar = bars
                    // A negative totalBarCount leaves the total column unchanged; otherwise it
                    // reads, for example, "3/8".
                    if (totalBarCount >= 0) {
                        if (total != null) {
                            total.text = "$totalBarCount/$totalBarNum"
                            preTotalBar = total
                        }
                    }
                }
            }
        }, Timing.delay_Millis().toLong()) // set time here to refresh textView
    }

    override fun song_map_json(): String {
        val songInforJson = dataHandler.putSonginfor_Json(songInfor)
        val loopListJson = JSONObject()
        for ((key, value) in drumLoopList) {
            // Each key's toString is its JSON name, and loadData reads the object back through
            // dataHandler.drumLoopList_Json_Map. If two keys gave the same string, the later put
            // would replace the earlier one.
            val k = key.toString()
            try {
                loopListJson.put(k, value)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        val songFile = JSONObject()
        try {
            songFile.put(JsonKeys.SONG_INFORS, songInforJson)
            songFile.put(JsonKeys.LOOP_LIST, loopListJson)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return songFile.toString()
    }

    override fun exportToMid(data: Intent) {
        midFileName = data.getStringExtra("name")
        // An empty song warns and returns before the export flag is set.
        if (drumLoopList.size == 0) {
            RhinoToast.rhinoToast(this, RToast.WARNING, "No date to export.")
            return
        }
        Sequencer.EVENT.EXPORT = true
        Sequencer.EVENT.makeNewTracks()
        val track = Sequencer.EVENT.drumTrack
        val bankProg = BankProgram(Config.APP_NAME).getBankProg(soundFont)
        // Throws if no bank and program are found for the soundfont; element 1 is used as the
        // program number.
        val program = bankProg!![1]
        // The program change sits at tick 0 on the drum channel, before any note from the playback
        // that follows.
        track.insertEvent(ProgramChange(0, FluidSynth.drumChannel, program))
        // With EXPORT set, playTable skips the button changes and plays the song into the new
        // tracks.
        playTable()
    }

    public override fun onResume() {
        super.onResume()
        drumControl.soundFont()
    }

    override fun onBackPressed() {
        // The preview is stopped on back only while the info popup is hidden.
        if (drumPreview.IS_RUNNING) {
            if (inforPop.visibility == View.GONE) {
                drumPreview.stopTable()
            }
        }
        super.onBackPressed()
    }

}

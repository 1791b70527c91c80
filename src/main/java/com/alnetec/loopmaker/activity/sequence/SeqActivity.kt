/*
 * Runs the loop sequencer screen on top of Rhino, starting either empty or with a loop passed in
 * for editing. With the "modify" action it sets MODI_MODE and parses the "loop" extra into
 * loopInfor and samplePattern, and only then is the screen built. Saving goes through
 * NameActivity, whose result reaches saveData, which serializes the loop with loop_Map_Json and
 * either overwrites a row or inserts one in the loop table. Playback swaps the play and stop
 * buttons around processLoop, and a back press closes any open controller before it leaves the
 * screen.
 */
package com.alnetec.loopmaker.activity.sequence

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Rhino
import com.alnetec.loopmaker.activity.loop.LoopActivity
import com.alnetec.loopmaker.support.util.Code
import com.alnetec.loopmaker.support.util.NameActivity
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoDialog
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.Degree
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.infor.PlayInfor

import org.json.JSONException
import org.json.JSONObject

open class SeqActivity : Rhino() {

    lateinit var seqControl: SeqControl
    var MODI_MODE = false
    lateinit var intentFromSong: Intent
    /**
     * Placeholder selection of a BarChaser, an Int and a PlayInfor, all built from zeros; seleNote
     * starts as this same array instance.
     */
    val dummyNote: Array<Any?> = arrayOf(BarChaser(0, 0, 0), 0, PlayInfor(0, 0, 0, 0, 0, 0))
    var seleNote = dummyNote

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        adHelper.initAdSequence(this)

        intentFromSong = intent
        // With the "modify" action, setupActivity is reached through loadData after parsing, so
        // the screen is built from the loaded loop.
        if (intentFromSong.action != null) {
            if (intentFromSong.action == "modify") {
                MODI_MODE = true
                val data = intentFromSong.getStringExtra("loop")
                loadData(data)
            }
        } else {
            setupActivity()
        }
    }

    override fun loadData(data: String): Boolean {
        // A parse failure is only logged: loopInfor and samplePattern keep whatever they held,
        // setupActivity still runs, and the method returns true in every case.
        try {
            val loopJson = JSONObject(data)
            val loopinforJson = loopJson.optJSONObject(JsonKeys.LOOP_INFORS)
            if (loopinforJson != null) {
                loopInfor = dataHandler.getLoopInfor(loopinforJson)
                // Runs after loopInfor is set because it is passed the loopInfor just set.
                getLoopInformation(loopInfor)
            }
            val patternJson = loopJson.optJSONObject(JsonKeys.PATTERN)
            if (patternJson != null) {
                samplePattern = dataHandler.pattern_Json_Map(patternJson)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        setupActivity()

        return true
    }

    override fun startOpen() {
        val intent = Intent(this, LoopActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // CLEAR_TOP closes the activities above an existing LoopActivity in the task instead of
        // adding another one; the choice comes back under request code Code.LOOP.
        startActivityForResult(intent, Code.LOOP)
    }

    override fun startSave() {
        val intent = Intent(this, NameActivity::class.java)
        // The current title_2 is passed as the starting name, and the reply arrives under request
        // code Code.SAVE.
        intent.putExtra("name", title_2)
        intent.action = "loopSave"
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intent, Code.SAVE)
    }

    override fun saveData(data: Intent) {
        val newName = data.getStringExtra("name")
        setTitle(newName)
        val col_type = data.getStringExtra("type")
        // The name is put into loopInfor before loop_Map_Json runs, so the stored JSON carries it;
        // songInfor gets the same name.
        loopInfor.loopName = title_2
        songInfor.title = loopInfor.loopName
        seqControl.titleTv?.text = title_2

        val loopInformation = loop_Map_Json()

        // A type of "over" replaces the loop column of the row whose _id came back from
        // NameActivity; any other type inserts a new row. The JSON and the id are bind arguments,
        // while the table name is placed into the SQL text.
        if (col_type == "over") {
            val overLp_id = data.getStringExtra("_id")
            val overUpdate = "UPDATE `$loopTable` SET `loop`=? WHERE `_id` = ? ;"
            loopDb.execSQL(overUpdate, arrayOf<Any?>(loopInformation, overLp_id))
        } else {
            val saveStr = "INSERT INTO `$loopTable` (`loop`) VALUES " + "(?);"
            loopDb.execSQL(saveStr, arrayOf<Any?>(loopInformation))
        }

        val msg = title_2 + " is Saved."
        RhinoToast.rhinoToast(this, RToast.NORMAL, msg)

        // The interstitial is shown only once loaded.
        if (adHelper.adSeqInter.isLoaded) {
            adHelper.adSeqInter.show()
        }
    }

    override fun playTable() {
        seqControl.seq_play?.visibility = View.GONE
        seqControl.seq_stop?.visibility = View.VISIBLE

        // IS_RUNNING is set before playLoop starts.
        IS_RUNNING = true
        processLoop.playLoop()
    }

    override fun stopTable() {
        // super.stopTable runs first, then the buttons swap back.
        super.stopTable()
        seqControl.seq_stop?.visibility = View.GONE
        seqControl.seq_play?.visibility = View.VISIBLE
    }

    override fun reset() {
        // The pattern and title are cleared before setupActivity, so the rebuilt screen starts
        // empty.
        samplePattern.clear()
        setTitle("")
        seqControl.titleTv?.text = ""
        setupActivity()
    }


    fun generalizeDegreeOctave(degree: Int, octave: Int): IntArray {
        // Returns an array of degree then octave, with the sign dropped and minor or flattened
        // intervals folded onto their major or perfect neighbours. For example -312 becomes 12
        // before the interval mapping, while values of 400 and above keep their hundreds.
        var int_degree = Math.abs(degree)
        var int_octave = octave

        // strip the hundreds offset (100-399) from the degree
        if (300 <= int_degree && int_degree <= 399) {
            int_degree -= 300
        } else if (200 <= int_degree && int_degree <= 299) {
            int_degree -= 200
        } else if (100 <= int_degree && int_degree <= 199) {
            int_degree -= 100
        }

        if (int_degree == Degree.MI_2) {
            int_degree = Degree.MA_2
        } else if (int_degree == Degree.MI_3) {
            int_degree = Degree.MA_3
        } else if (int_degree == Degree.F_5) {
            int_degree = Degree.P_5
        } else if (int_degree == Degree.MI_6) {
            int_degree = Degree.MA_6
        } else if (int_degree == Degree.MI_7) {
            int_degree = Degree.MA_7
        } else if (int_degree == Degree.OCTA) {
            // An octave interval becomes the root one octave higher, so OCTA with octave 4 returns
            // ROOT and 5.
            int_degree = Degree.ROOT
            int_octave++
        }

        return intArrayOf(int_degree, int_octave)
    }

    /**
     * Builds the stored loop JSON from loopInfor and the pattern under LOOP_INFORS and PATTERN.
     */
    fun loop_Map_Json(): String {
        val loopinforJosn = dataHandler.putLoopinfor_Json(loopInfor)
        val patternJson = dataHandler.pattern_Map_Json(samplePattern)

        val loopJson = JSONObject()
        try {
            loopJson.put(JsonKeys.LOOP_INFORS, loopinforJosn)
            loopJson.put(JsonKeys.PATTERN, patternJson)
        } catch (e: JSONException) {
            // If a put fails, the error is logged and the object is still serialized with whatever
            // keys were added.
            e.printStackTrace()
        }

        return loopJson.toString()
    }

    override fun backToSongWithout() {
        MODI_MODE = false
        finish()
    }

    override fun onBackPressed() {
        // Sequencer has many controllers
        // make sure to close them first before executing back event
        var is_close_contr = false

        val poplayout: LinearLayout = findViewById(R.id.popupMain)
        for (i in 0 until poplayout.childCount) {
            // Every child of popupMain must be a LinearLayout, and all the visible ones are hidden
            // by the same press.
            val popCtr = poplayout.getChildAt(i) as LinearLayout
            if (popCtr.visibility == View.VISIBLE) {
                popCtr.visibility = View.GONE
                is_close_contr = true
            }
        }
        if (is_close_contr == false) {
            val chordEditCtr = findViewById<View>(R.id.editorLayout)
            if (chordEditCtr.visibility == View.VISIBLE) {
                val editCloseBtn = findViewById<Button>(R.id.editorClose)
                // Clicking the editor's close button runs that button's own handler instead of
                // just hiding the layout.
                editCloseBtn.performClick()
                is_close_contr = true
            }
        }
        if (is_close_contr == false) {
            val moreCtr = findViewById<View>(R.id.moreCtr)
            if (moreCtr.visibility == View.VISIBLE) {
                moreCtr.visibility = View.GONE
                is_close_contr = true
            }
        }
        // if no controller is open
        if (is_close_contr == false) {
            // The press leaves only when nothing was closed: in modify mode a dialog asks before
            // going back to the song without saving, and otherwise backPressHandler handles it.
            if (MODI_MODE) {
                val dialog = RhinoDialog()
                dialog.popDialog(this, "Back to song without saving?", "Back")
            } else {
                backPressHandler.onBackPressed()
            }
        }
    }

} // end of class

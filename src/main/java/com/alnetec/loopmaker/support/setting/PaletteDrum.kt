/*
 * Lets the user pick which drum sounds are selected. Each choice is stored as a boolean in the
 * "drumSetting" preferences, keyed by the button's resource entry name. onCreate opens the
 * preference stores, then setButtons labels and colors every drum button and attaches a touch
 * handler that plays the sound and toggles the flag. quickSet then wires the preset buttons, which
 * load or save JSON snapshots in degreeSetDb. setDefault and callDefault copy every boolean
 * between the "drumSetting" and "userDrum" stores, and callDefault then repaints the buttons.
 */
package com.alnetec.loopmaker.support.setting

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.RColor
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.infor.Drum
import com.alnetec.sequencer.infor.DrumInfor
import com.alnetec.sequencer.midi.FluidSynth
import com.alnetec.sequencer.midi.Timing
import org.json.JSONException
import org.json.JSONObject

class PaletteDrum : Setting() {
    /**
     * Drum selection flags keyed by drum name. A key that was never written reads as selected,
     * because every read defaults to true.
     */
    internal lateinit var drumSetting: SharedPreferences
    internal lateinit var drumEditor: SharedPreferences.Editor
    /**
     * Supplies the drum list and the name-to-note lookup. callDefault rebuilds it after restoring
     * flags.
     */
    internal lateinit var drumInfor: DrumInfor

    /**
     * The editors are opened once, kept as fields and flushed later with apply(), which is why
     * this lint check is suppressed.
     */
    @SuppressLint("CommitPrefEdits")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_palette_drum)

        //initial values
        this.drumInfor = DrumInfor(this)
        // The stores must exist before setButtons reads them.
        this.drumSetting = this.getSharedPreferences("drumSetting", Context.MODE_PRIVATE)
        this.drumEditor = this.drumSetting.edit()
        this.userSetting = this.getSharedPreferences("userDrum", Context.MODE_PRIVATE)
        this.userEditor = this.userSetting.edit()

        // setButtons runs first because it sets the button tags that quickModeSet later finds with
        // findViewWithTag.
        this.setButtons()
        this.setNCall()
        this.quickSet()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun setButtons() {
        val drumView = this.findViewById<LinearLayout>(R.id.drumView)
        val rowNum = drumView.childCount
        // Only LinearLayout rows directly under drumView are scanned, and only Button children
        // inside them. Other views are skipped.
        for (i in 0..rowNum - 1) {
            val lView: View = drumView.getChildAt(i)
            if (lView is LinearLayout) {
                val pNum = lView.childCount
                for (ii in 0..pNum - 1) {
                    val jView: View = lView.getChildAt(ii)
                    if (jView is Button) {
                        jView.setBackgroundResource(R.drawable.btn_quality)
                        val id = jView.getId()
                        // The id's entry name serves as the label, the tag, the preference key and
                        // the name passed to nametoKey, so layout ids must match drum names.
                        val idStr = this.getResources().getResourceEntryName(id)
                        val btn = this.findViewById<View>(id) as Button
                        btn.setText(idStr)
                        btn.tag = idStr
                        btn.setTextColor(RColor.unSeleColor)
                        // With the default of true, a drum that was never toggled is painted as
                        // selected.
                        if (this.drumSetting.getBoolean(idStr, true)) {
                            btn.setTextColor(RColor.seleColor)
                        }
                        btn.setOnTouchListener(object : View.OnTouchListener {
                            override fun onTouch(view: View, event: MotionEvent): Boolean {
                                if (event.action == MotionEvent.ACTION_DOWN) {
                                    // Press plays a preview and release toggles, so a cancelled
                                    // gesture sounds the drum without changing its flag.
                                    val drumNumber = this@PaletteDrum.drumInfor.nametoKey(idStr)
                                    try {
                                        // A failure is printed and swallowed, so the note-off
                                        // below is still scheduled.
                                        Sequencer.EVENT.noteOn(FluidSynth.drumChannel, drumNumber, 90)//vol
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    // stop the preview note after a short delay
                                    val offDelay = 40 * Timing.TIME_PER_TICK / 1000 // ms
                                    // Touch events arrive on the main thread, so this Handler
                                    // posts the note-off back to that thread's looper.
                                    Handler().postDelayed(object : Runnable {
                                        override fun run() {
                                            try {
                                                Sequencer.EVENT.noteOff(FluidSynth.drumChannel, drumNumber)
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }

                                        }
                                    }, offDelay)
                                }

                                // Toggling happens on release. Selected is written as false and
                                // repainted unSeleColor, and the reverse for an unselected drum.
                                if (event.action == MotionEvent.ACTION_UP) {
                                    val vid = view.id
                                    val vName = view.resources.getResourceEntryName(vid)
                                    // Reads with the same default of true, so the first release on
                                    // a fresh drum stores false.
                                    if (this@PaletteDrum.drumSetting.getBoolean(vName, true)) {
                                        this@PaletteDrum.drumEditor.putBoolean(vName, false)
                                        this@PaletteDrum.drumEditor.apply()
                                        this@PaletteDrum.findViewById<Button>(vid).setTextColor(RColor.unSeleColor)
                                    } else {
                                        this@PaletteDrum.drumEditor.putBoolean(vName, true)
                                        this@PaletteDrum.drumEditor.apply()
                                        this@PaletteDrum.findViewById<Button>(vid).setTextColor(RColor.seleColor)
                                    }
                                }

                                // Not consuming the event lets the Button's own touch handling
                                // run. Because the button is clickable, it keeps receiving the
                                // gesture up to ACTION_UP.
                                return false
                            }
                        })

                    }
                }
            }
        }

    }


    /**
     * Copies every drumSetting entry into userDrum, turning any non-boolean value into false. Keys
     * that exist only in userDrum are left unchanged.
     */
    override fun setDefault() {
        val getAll = this.drumSetting.all
        for ((key, value) in getAll) {
            this.userEditor.putBoolean(key, value as? Boolean ?: false)
        }
        this.userEditor.apply()
    }

    /**
     * The reverse copy. Rebuilding drumInfor and re-running setButtons repaints colors from the
     * restored flags, and setOnTouchListener replaces the earlier listeners rather than adding to
     * them.
     */
    override fun callDefault() {
        val getAll = this.userSetting.all
        for ((key, value) in getAll) {
            this.drumEditor.putBoolean(key, value as? Boolean ?: false)
        }
        this.drumEditor.apply()
        this.drumInfor = DrumInfor(this)
        this.setButtons()
    }

    override fun quickModeSet(modeList: List<String>) {
        // Every listed drum is written explicitly: true if its name is in modeList, otherwise
        // false. Drums missing from the list are therefore cleared.
        val allKey = this.drumInfor.drumKeyList()
        for (drum in allKey) {
            val drumView = this.findViewById<LinearLayout>(R.id.drumView)
            // Relies on the tag that setButtons set to the drum name.
            val evb = drumView.findViewWithTag<View>(drum.name) as Button

            if (modeList.contains(drum.name)) {
                this.drumEditor.putBoolean(drum.name, true)
                this.drumEditor.apply()
                evb.setTextColor(RColor.seleColor)
            } else {
                this.drumEditor.putBoolean(drum.name, false)
                this.drumEditor.apply()
                evb.setTextColor(RColor.unSeleColor)
            }
        }
    }


    override fun quickSet() {
        val quickSetLayout = this.findViewById<LinearLayout>(R.id.quickSetLayout)
        val rowNum = quickSetLayout.childCount
        for (i in 0..rowNum - 1) {
            // Only direct Button children of quickSetLayout become preset buttons.
            val child: View = (this.findViewById<View>(R.id.quickSetLayout) as LinearLayout).getChildAt(i)
            if (child is Button) {
                child.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val allKey = this@PaletteDrum.drumInfor.drumKeyList()

                        // Each preset button's tag must be an integer string naming a row _id.
                        // toInt throws on anything else.
                        val db_id = child.tag.toString().toInt()
                        var c: Cursor = this@PaletteDrum.degreeSetDb.rawQuery("SELECT * FROM `" + Config.APP_NAME + "` WHERE `_id` = " + db_id + " LIMIT 1;", null)
                        c.moveToFirst()
                        val jsonS = c.getString(c.getColumnIndex("set"))
                        // Skips near-empty values. For example, "{}" has length 2 and leaves the
                        // selection untouched.
                        if (jsonS.length > 3) {
                            try {
                                val json = JSONObject(jsonS)

                                val modeList = ArrayList<String>()
                                for (drum in allKey) {
                                    val oName = drum.name
                                    // Drums missing from the JSON, or stored as false, end up
                                    // unselected.
                                    if (json.optBoolean(oName, false)) {
                                        modeList.add(oName)
                                    }
                                }
                                this@PaletteDrum.quickModeSet(modeList)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                        }

                        // Closes the cursor whether or not the JSON was applied.
                        c.close()
                    }
                })

                // Long press stores a snapshot that maps each drum name to drum.show. The JSON and
                // the id are passed as bound arguments to execSQL.
                child.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(view: View): Boolean {
                        val allKey = this@PaletteDrum.drumInfor.drumKeyList()
                        val json = JSONObject();
                        for (drum in allKey) {
                            try {
                                json.put(drum.name, drum.show);
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                        }
                        val jsonS = json.toString()
                        val db_id = child.tag.toString().toInt()
                        this@PaletteDrum.degreeSetDb.execSQL("UPDATE `" + Config.APP_NAME + "` SET `set` = ? WHERE `_id` = ? ;", arrayOf<Any>(jsonS, db_id))
                        val toastMessage = "Quick set " + db_id + " is saved"
                        RhinoToast.rhinoToast(this@PaletteDrum, RToast.NORMAL, toastMessage);
                        // Returning false leaves the long press unconsumed, so Android still
                        // performs the click on release, which reloads the set just saved.
                        return false
                    }
                })
            }
        }
    }

}

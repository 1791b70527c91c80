/*
 * Builds a settings screen of toggle buttons, one for each degree of the current app's instrument,
 * laid out in rows. Each button's selected state is a Boolean stored under the degree's name in
 * the "degreeSetting" preferences. onCreate picks the chord-mode and note-mode preset names and
 * the row grouping from Config.APP_NAME, then wires the degree buttons, the two mode presets, the
 * quick-set slots and set/call. Quick-set slots keep JSON maps of degree name to Boolean in a
 * database table named after the app. Presets find buttons by their tag, so setButtons must build
 * the rows before any preset or slot is applied.
 */
package com.alnetec.loopmaker.support.setting

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Demension
import com.alnetec.loopmaker.activity.Alnetec
import com.alnetec.loopmaker.activity.RColor
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.sequencer.infor.Degree
import com.alnetec.sequencer.infor.DegreeInfor
import org.json.JSONException
import org.json.JSONObject

//設定可以觀察的和弦跟按鈕
class PaletteDegree : Setting() {
    /**
     * Supplies the instrument's full degree list; the same list is read again each time a preset
     * or slot is applied.
     */
    internal lateinit var degreeInfor: DegreeInfor
    internal lateinit var degreeSetting: SharedPreferences
    internal lateinit var degreeEditor: SharedPreferences.Editor
    /**
     * Holds one inner list for each row of buttons, top row first; it is assigned only in
     * onCreate's three app branches.
     */
    lateinit var degreeLists: List<List<Degree>>
    /**
     * Holds the degree names that the chord mode button turns on; every other degree is turned
     * off.
     */
    var chordModeList: MutableList<String> = ArrayList()
    var noteModeList: MutableList<String> = ArrayList()


    /**
     * The editors are created once and kept in fields, and every write in this class ends with
     * apply().
     */
    @SuppressLint("CommitPrefEdits")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_palette_degree)

        degreeInfor = DegreeInfor(this)
        degreeSetting = getSharedPreferences("degreeSetting", Context.MODE_PRIVATE)
        degreeEditor = degreeSetting.edit()

        // userSetting and userEditor are not declared here, so they belong to Setting; they hold
        // the snapshot used by setDefault and callDefault.
        userSetting = getSharedPreferences("userDegree", Context.MODE_PRIVATE)
        userEditor = userSetting.edit()


        // There is no else branch, so for any other app name degreeLists stays unassigned and
        // setButtons would fail reading it.
        when (Config.APP_NAME) {
            Alnetec.BA_LOOP -> {
                chordModeList.add("b2_3rd")
                chordModeList.add("b2_root")
                chordModeList.add("b1_7th")
                chordModeList.add("b1_5th")
                chordModeList.add("b1_3rd")
                chordModeList.add("b1_root")
                chordModeList.add("b0_5th")
                chordModeList.add("b0_7th")
                noteModeList.addAll(degreeInfor.bassDegreeList().map { it.name })

                // The filters match the prefix anywhere in the name, and their order sets the row
                // order: b2 first, then b1, then b0.
                val list = degreeInfor.bassDegreeList().filter { it.name.contains("b2_") }
                val list1 = degreeInfor.bassDegreeList().filter { it.name.contains("b1_") }
                val list2 = degreeInfor.bassDegreeList().filter { it.name.contains("b0_") }
                degreeLists = listOf(list, list1, list2)
            }
            Alnetec.KEY_LOOP -> {
                // mapTo appends into the existing chordModeList and returns that same list, so the
                // two k2 names added next follow the kc_ names.
                chordModeList = degreeInfor.keyboardDegreeList().filter { it.name.contains("kc_") }.mapTo(chordModeList) { it.name }
                chordModeList.add("k2_5th")
                chordModeList.add("k2_root")
                noteModeList.add("k4_7th")
                noteModeList.add("k4_5th")
                noteModeList.add("k4_3rd")
                noteModeList.add("k4_root")
                noteModeList.add("k3_5th")
                noteModeList.add("k3_3rd")
                noteModeList.add("k3_root")
                noteModeList.add("k2_5th")
                noteModeList.add("k2_root")
                val list = degreeInfor.keyboardDegreeList().filter { it.name.contains("kc_") }
                // k5 and k4 degrees share one row, and k2, k1 and kf share the bottom row.
                val list1 = degreeInfor.keyboardDegreeList().filter { it.name.contains("k5_") || it.name.contains("k4_") }
                val list2 = degreeInfor.keyboardDegreeList().filter { it.name.contains("k3_") }
                val list3 = degreeInfor.keyboardDegreeList().filter { it.name.contains("k2_") || it.name.contains("k1_") || it.name.contains("kf_") }
                degreeLists = listOf(list, list1, list2, list3)

            }
            Alnetec.GT_LOOP -> {
                chordModeList = degreeInfor.guitarDegreeList().filter { it.name.contains("gc_") }.mapTo(chordModeList) { it.name }
                noteModeList.add("g4_7th")
                noteModeList.add("g4_5th")
                noteModeList.add("g4_3rd")
                noteModeList.add("g4_root")
                noteModeList.add("g3_5th")
                noteModeList.add("g3_3rd")
                noteModeList.add("g3_root")
                noteModeList.add("g2_5th")
                noteModeList.add("g2_root")
                val list = degreeInfor.guitarDegreeList().filter { it.name.contains("gc_") }
                val list1 = degreeInfor.guitarDegreeList().filter { it.name.contains("g5_") || it.name.contains("g4_") }
                val list2 = degreeInfor.guitarDegreeList().filter { it.name.contains("g3_") }
                val list3 = degreeInfor.guitarDegreeList().filter { it.name.contains("g2_") || it.name.contains("g1_") }
                degreeLists = listOf(list, list1, list2, list3)

            }
        }

        // setButtons must run before setModeChoice and quickSet, because their handlers look up
        // the buttons it tags.
        setButtons()
        setModeChoice()
        quickSet()
        setNCall()

    }

    /**
     * Clears and rebuilds every row, so it is safe to call again after the stored state changes,
     * as callDefault does.
     */
    override fun setButtons() {
        findViewById<LinearLayout>(R.id.degreeLayout).removeAllViews()

        for (doList in degreeLists) {
            val degreeLayout = LinearLayout(this)
            findViewById<LinearLayout>(R.id.degreeLayout).addView(degreeLayout)
            // layoutParams exists only after addView, which is why the sizes and margin are set
            // after the row is added.
            degreeLayout.layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
            degreeLayout.gravity = Gravity.CENTER
            (degreeLayout.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 20

            // Each row is drawn in reverse list order, so a row [a, b, c] shows as c b a.
            for (degree in doList.asReversed()) {
                val btn = Button(this)
                btn.setBackgroundResource(R.drawable.btn_degree)
                btn.textSize = Demension.degreeText.toFloat()
                btn.isAllCaps = false
                btn.setTextColor(Color.BLACK)
                btn.typeface = Typeface.DEFAULT_BOLD
                degreeLayout.addView(btn)
                // Buttons are square, one twelfth of Gateway.WIDTH; for example, a width of 1080
                // gives 90 px buttons.
                btn.layoutParams.height = Gateway.WIDTH / 12
                btn.layoutParams.width = Gateway.WIDTH / 12

                // The degree name in the tag is the preference key that both the click handler and
                // quickModeSet use.
                btn.tag = degree.name
                btn.text = degree.sign

                if (degreeSetting.getBoolean(degree.name, false)) btn.setTextColor(RColor.seleColor) else btn.setTextColor(RColor.unSeleColor)

                // The colour depends on the octave: octaves 0 to 5 each get their own tint, and
                // any other value stays white.
                val color = when (degree.octave) {
                    0 -> "#FFE0B2"
                    1 -> "#F0F4C3"
                    2 -> "#B2DFDB"
                    3 -> "#BBDEFB"
                    4 -> "#D1C4E9"
                    5 -> "#FFF9C4"
                    else -> "#FFFFFF"
                }

                // mutate() gives this button its own drawable state, so the tint does not spread
                // to other buttons using the same background.
                btn.background.mutate().setColorFilter(Color.parseColor(color), PorterDuff.Mode.MULTIPLY)

                btn.setOnClickListener { view ->
                    val theBtn = view as Button
                    val tag = theBtn.tag as String

                    // A missing key reads as false here, as it does when the button is drawn, so
                    // the first click on a never-set degree selects it.
                    if (degreeSetting.getBoolean(tag, false)) {
                        degreeEditor.putBoolean(tag, false)
                        degreeEditor.apply()
                        theBtn.setTextColor(RColor.unSeleColor)
                    } else {
                        degreeEditor.putBoolean(tag, true)
                        degreeEditor.apply()
                        theBtn.setTextColor(RColor.seleColor)
                    }
                }
            }
        }
    }

    fun setModeChoice() {
        findViewById<Button>(R.id.chordMode).setOnClickListener {
            quickModeSet(chordModeList)
        }
        findViewById<Button>(R.id.noteMode).setOnClickListener {
            quickModeSet(noteModeList)
        }
    }

    // Set keeps the shown degrees in "userDegree"; Call brings them back.
    override fun setDefault() {
        // Only keys present in degreeSetting are copied; a value that is not a Boolean is saved as
        // false, and other keys already in userDegree are kept.
        for ((key, value) in degreeSetting.all) userEditor.putBoolean(key, value as? Boolean ?: false)
        userEditor.apply()
    }

    override fun callDefault() {
        // Keys in degreeSetting with no saved counterpart keep their current value; the rows are
        // then rebuilt to show the restored state.
        for ((key, value) in userSetting.all) degreeEditor.putBoolean(key, value as? Boolean ?: false)
        degreeEditor.apply()
        setButtons()
    }

    /**
     * Writes every degree of the instrument: true if its name is in modeList, false otherwise. A
     * preset therefore replaces the whole selection instead of adding to it.
     */
    override fun quickModeSet(modeList: List<String>) {
        var list = listOf<Degree>()
        when (Config.APP_NAME) {
            Alnetec.BA_LOOP -> {
                list = degreeInfor.bassDegreeList()
            }
            Alnetec.KEY_LOOP -> {
                list = degreeInfor.keyboardDegreeList()

            }
            Alnetec.GT_LOOP -> {
                list = degreeInfor.guitarDegreeList()
            }
        }
        list.forEach {
            // A degree that has no button with its tag in degreeLayout gives a null here.
            val btn = (findViewById<LinearLayout>(R.id.degreeLayout)).findViewWithTag<Button>(it.name)
            if (modeList.contains(it.name)) {
                degreeEditor.putBoolean(it.name, true)
                degreeEditor.apply()
                btn.setTextColor(RColor.seleColor)
            } else {
                degreeEditor.putBoolean(it.name, false)
                degreeEditor.apply()
                btn.setTextColor(RColor.unSeleColor)
            }
        }
    }

    override fun quickSet() {
        // Each Button child of quickSetLayout is one slot, and its tag must be the slot's numeric
        // _id as text.
        for (i in 0 until (findViewById<LinearLayout>(R.id.quickSetLayout)).childCount) {
            val view = (findViewById<LinearLayout>(R.id.quickSetLayout)).getChildAt(i)
            if (view is Button) {
                view.setOnClickListener {
                    var list = listOf<Degree>()
                    when (Config.APP_NAME) {
                        Alnetec.BA_LOOP -> {
                            list = degreeInfor.bassDegreeList()
                        }
                        Alnetec.KEY_LOOP -> {
                            list = degreeInfor.keyboardDegreeList()

                        }
                        Alnetec.GT_LOOP -> {
                            list = degreeInfor.guitarDegreeList()
                        }
                    }
                    val tag = view.tag.toString().toInt()
                    // The table name comes from Config.APP_NAME, so each app keeps its own slots.
                    val cursor = degreeSetDb.rawQuery("SELECT * FROM `${Config.APP_NAME}` WHERE `_id` = $tag LIMIT 1;", null)
                    cursor.moveToFirst()

                    val set = cursor.getString(cursor.getColumnIndex("set"))
                    // Short values such as "{}" are skipped, which leaves the current selection
                    // unchanged.
                    if (set.length > 3) {
                        try {
                            val joSet = JSONObject(set)

                            val degreeList: MutableList<String> = mutableListOf()
                            list.forEach {
                                // Names missing from the stored JSON count as unselected.
                                if (joSet.optBoolean(it.name, false)) degreeList.add(it.name)
                            }

                            quickModeSet(degreeList)

                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }

                    cursor.close()
                }

                // A long press saves the slot instead of loading it. It stores each degree's show
                // value under its name and overwrites the slot's set column.
                view.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(view: View): Boolean {
                        var list = listOf<Degree>()
                        when (Config.APP_NAME) {
                            Alnetec.BA_LOOP -> {
                                list = degreeInfor.bassDegreeList()
                            }
                            Alnetec.KEY_LOOP -> {
                                list = degreeInfor.keyboardDegreeList()

                            }
                            Alnetec.GT_LOOP -> {
                                list = degreeInfor.guitarDegreeList()
                            }
                        }

                        val joSet = JSONObject()

                        list.forEach {
                            try {
                                joSet.put(it.name, it.show)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                        val set = joSet.toString()

                        val tag = (view as Button).tag.toString().toInt()
                        degreeSetDb.execSQL("UPDATE `${Config.APP_NAME}` SET `set` = ? WHERE `_id` = $tag ;", arrayOf<Any>(set))

                        RhinoToast.rhinoToast(this@PaletteDegree, RToast.NORMAL, "Quick set ${tag} is saved")
                        // Returning false leaves the long press unconsumed, so the click handler
                        // above also runs and loads the slot that was just saved.
                        return false
                    }
                })
            }
        }
    }

}

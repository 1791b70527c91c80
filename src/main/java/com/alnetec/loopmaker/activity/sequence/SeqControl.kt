/*
 * Sets up the control bar of the sequencer screen hosted by SeqActivity: the extra control row,
 * the song button, the loop bar count, the subdivision with optional pattern conversion, latency
 * sync, and the sample chord, voicing and top note pickers. The init block runs each setup once.
 * Each change handler writes the new value into a field on the activity, copies it into
 * activity.loopInfor, and saves it to the "optionSetting" preferences through one shared editor.
 * Bar and subdivision changes also call activity.rebuildTable; chord, voicing, top note and
 * latency changes do not. Popups are LinearLayouts that their button toggles between GONE and
 * VISIBLE.
 */
package com.alnetec.loopmaker.activity.sequence

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Control
import com.alnetec.loopmaker.activity.Alnetec
import com.alnetec.loopmaker.activity.RColor
import com.alnetec.loopmaker.activity.song.drum.DrumSong
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.note.Octave
import com.alnetec.sequencer.rhythm.Division
import com.alnetec.sequencer.rhythm.SubdivConvert
import com.alnetec.sequencer.voicing.GuitarVoicing
import com.alnetec.sequencer.voicing.KeyVoicing

/**
 * The context must be a SeqActivity, because init casts it and a different Context throws
 * ClassCastException.
 */
class SeqControl(context: Context) : Control(context) {

    internal val activity: SeqActivity
    val optionSetting: SharedPreferences
    /**
     * One editor is created once and reused. Every save does a put followed by apply, so each
     * change is written right away.
     */
    val optionEditor: SharedPreferences.Editor


    /**
     * The setup steps read the activity's current sampleBar, subDivision, sampleChord, voicing and
     * topNote. Those fields must already hold their loaded values when this object is built, or
     * the controls start out showing the wrong state.
     */
    init {

        activity = context as SeqActivity
        optionSetting = activity.getSharedPreferences("optionSetting", Context.MODE_PRIVATE)
        optionEditor = optionSetting.edit()

        this.setSize()
        this.more()
        this.song()

        this.bar()
        this.division()

        this.latency()

        this.sampleChord()
    }

    private fun setSize() {
        // Both rows get one seventh of Gateway.HEIGHT with integer division. For example, a height
        // of 1400 gives 200, and 1000 gives 142.
        val height = Gateway.HEIGHT / 7
        activity.findViewById<View>(R.id.moreCtr).layoutParams.height = height
        activity.findViewById<View>(R.id.mainCtr).layoutParams.height = height
    }

    private fun more() {

        // toggles the extra control row
        activity.findViewById<ImageButton>(R.id.moreImgBtn).setOnClickListener {
            if (activity.findViewById<View>(R.id.moreCtr).visibility == View.GONE) {
                activity.findViewById<View>(R.id.moreCtr).visibility = View.VISIBLE
            } else {
                activity.findViewById<View>(R.id.moreCtr).visibility = View.GONE
            }
        }
        // The extra row starts hidden, so the first tap on moreImgBtn shows it.
        activity.findViewById<View>(R.id.moreCtr).visibility = View.GONE
    }

    private fun song() {

        // A red song icon marks modify mode, where the song button returns the edited loop instead
        // of opening a song screen.
        if (activity.MODI_MODE) {
            activity.findViewById<ImageButton>(R.id.song)
                .setImageResource(R.drawable.ic_song_red)
        }
        activity.findViewById<ImageButton>(R.id.song)
            .setOnClickListener {

                // Playback is stopped before leaving this screen in both branches.
                activity.stopTable()

                if (activity.MODI_MODE) {

                    backToSongWith()

                } else {

                    // DR_LOOP opens DrumSong and every other app name opens PlayerSong.
                    // REORDER_TO_FRONT brings an existing instance of that activity forward
                    // instead of stacking a new one.
                    val intentToSong =
                        if (Config.APP_NAME == Alnetec.DR_LOOP) {
                            Intent(activity, DrumSong::class.java)
                        } else {
                            Intent(activity, PlayerSong::class.java)
                        }
                    intentToSong.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    activity.startActivity(intentToSong)
                }
            }
    }

    /**
     * Ends modify mode by returning the loop as JSON under "loop" with RESULT_OK, then finishes
     * the activity. The caller reads the result.
     */
    internal fun backToSongWith() {

        activity.MODI_MODE = false

        val loopMapJson = activity.loop_Map_Json()
        val intentBack = Intent()
        intentBack.putExtra("loop", loopMapJson)

        if (Config.APP_NAME == Alnetec.DR_LOOP) {
            // Only DR_LOOP sends the song position back. If the launching intent had no
            // "position", this defaults to 0.
            val songPosition = activity.intentFromSong.getIntExtra("position", 0)
            intentBack.putExtra("position", songPosition)
        }

        activity.setResult(Activity.RESULT_OK, intentBack)
        activity.finish()
    }

    private fun bar() {

        activity.findViewById<Button>(R.id.barView)
            .text = activity.sampleBar.toString()
        activity.findViewById<Button>(R.id.barView).setOnClickListener {
            if (activity.findViewById<LinearLayout>(R.id.loopBarPop).visibility == View.GONE) {
                activity.findViewById<LinearLayout>(R.id.loopBarPop).visibility = View.VISIBLE
                // The radios are refreshed each time the popup opens, so they match sampleBar even
                // if it changed elsewhere.
                setBarRadio()
            } else {
                activity.findViewById<LinearLayout>(R.id.loopBarPop).visibility = View.GONE
            }
        }
        activity.findViewById<LinearLayout>(R.id.loopBarPop).visibility = View.GONE
    }

     internal fun setBarRadio() {

         // Both listeners are removed before the controls are set from code. Otherwise checking a
         // radio here would run saveBar and rebuild the table just from opening the popup.
         activity.findViewById<EditText>(R.id.barEt).setOnEditorActionListener(null)
         activity.findViewById<RadioGroup>(R.id.barGroup).setOnCheckedChangeListener(null)

         // Radios are matched by a tag string equal to the bar count. If sampleBar is 4 and a
         // radio is tagged "4", that radio is checked and the text box is cleared. If no radio
         // matches, say for 3, the number goes into the text box and no radio is checked.
         val optionalRadio =
             activity.findViewById<RadioGroup>(R.id.barGroup)
                 .findViewWithTag<RadioButton>(activity.sampleBar.toString())
         if (optionalRadio != null) {
             optionalRadio.isChecked = true
             activity.findViewById<EditText>(R.id.barEt).setText("")
         } else {
             activity.findViewById<EditText>(R.id.barEt).setText(activity.sampleBar.toString())
             activity.findViewById<RadioGroup>(R.id.barGroup).clearCheck()
         }

         activity.findViewById<RadioGroup>(R.id.barGroup)
             .setOnCheckedChangeListener { group, checkedId ->
                 val checkedRadio = group.findViewById<RadioButton>(checkedId)
                 // A null result from the lookup is skipped. Each radio tag must be an integer
                 // string, because it is parsed with toInt.
                 if (checkedRadio != null) {
                     activity.sampleBar = checkedRadio.tag.toString().toInt()
                     saveBar()
                 }
             }

         activity.findViewById<EditText>(R.id.barEt)
             .setOnEditorActionListener { textView, actionId, event ->
                 val typedBar = textView.text.toString().toIntOrNull()
                 if (typedBar != null) {
                     activity.sampleBar = typedBar
                     saveBar()
                 }
                 false
             }
     }

    /**
     * Shared by the radio and text paths. It closes the popup, updates the label, and copies the
     * count into loopInfor before rebuildTable runs. Then it saves the count under "sampleBar".
     */
    internal fun saveBar() {

        activity.findViewById<LinearLayout>(R.id.loopBarPop).visibility = View.GONE
        activity.findViewById<Button>(R.id.barView).text = activity.sampleBar.toString()
        activity.loopInfor.sampleBar = activity.sampleBar
        activity.rebuildTable()

        optionEditor.putInt("sampleBar", activity.sampleBar)
        optionEditor.apply()
    }

    private fun division() {

        activity.findViewById<Button>(R.id.divView).text =
            Division.subDivToString(activity.subDivision)

        activity.findViewById<Button>(R.id.divView)
            .setOnClickListener {
                if (activity.findViewById<LinearLayout>(R.id.divPop).visibility == View.GONE) {
                    activity.findViewById<LinearLayout>(R.id.divPop).visibility = View.VISIBLE
                } else {
                    activity.findViewById<LinearLayout>(R.id.divPop).visibility = View.GONE
                }
            }

        // The radio id is looked up by the name "div_" plus the subDivision value. subDivision
        // must therefore be a value for which a div_ id exists in the layout, because divButton is
        // used without a null check.
        val divId = activity.resources.getIdentifier(
            "div_" + activity.subDivision,
            "id",
            activity.packageName)
        val divButton =
            activity.findViewById<RadioGroup>(R.id.divGroup).findViewById<RadioButton>(divId)

        // The group listener is removed before the current radio is checked, so restoring the
        // state does not run the conversion, rebuild or save below.
        activity.findViewById<RadioGroup>(R.id.divGroup).setOnCheckedChangeListener(null)
        divButton.isChecked = true

        // convert switch
        val converter = activity.findViewById<Switch>(R.id.converter)
        // The switch only stores the flag under "convert". It takes effect the next time the
        // subdivision changes.
        converter.isChecked = activity.CONVERT_FLAG
        converter.setOnCheckedChangeListener { buttonView, isChecked ->

            activity.CONVERT_FLAG = isChecked
            optionEditor.putBoolean("convert", activity.CONVERT_FLAG)
            optionEditor.apply()
        }

        activity.findViewById<RadioGroup>(R.id.divGroup).setOnCheckedChangeListener { group, checkedId ->

            val previous_sub = activity.subDivision

            // previous_sub is kept so the converter knows both the old and new grid. The two
            // triplet choices also reset swing to 0, while the straight choices keep the current
            // swing. An id not listed here leaves subDivision unchanged.
            when (checkedId) {
                R.id.div_2 -> activity.subDivision = Division.eight
                R.id.div_3 -> {
                    activity.subDivision = Division.eight_tri
                    activity.swing = 0
                }
                R.id.div_4 -> activity.subDivision = Division.sixteen
                R.id.div_6 -> {
                    activity.subDivision = Division.sixteen_tri
                    activity.swing = 0
                }
            }

            // rhythm Convert
            if (activity.CONVERT_FLAG) {
                // When conversion is on, the pattern is remapped from the old subdivision to the
                // new one. When it is off, the pattern is kept exactly as it is on the new grid.
                activity.samplePattern =
                    SubdivConvert(activity.samplePattern)
                        .convert(previous_sub, activity.subDivision)
            }

            // The swing label is refreshed as well, because picking a triplet may have just set
            // swing to 0.
            activity.findViewById<Button>(R.id.divView).text =
                Division.subDivToString(activity.subDivision)

            //swingView
            activity.findViewById<Button>(R.id.swingView).text =
                activity.swing.toString() + "%"

            // Subdivision and swing are copied into loopInfor before the table is rebuilt, then
            // the subdivision is saved and the popup closes.
            activity.loopInfor.subDivision = activity.subDivision
            activity.loopInfor.swing = activity.swing
            activity.rebuildTable()

            optionEditor.putInt("subDivision", activity.subDivision)
            optionEditor.apply()

            activity.findViewById<LinearLayout>(R.id.divPop).visibility = View.GONE
        }

        activity.findViewById<LinearLayout>(R.id.divPop).visibility = View.GONE
    }


    private fun sampleChord() {

        // Drum loops have no chord, so the chord button is hidden and none of the chord, voicing
        // or top note controls are wired.
        if (Config.APP_NAME == Alnetec.DR_LOOP) {

            activity.findViewById<Button>(R.id.chordView).visibility = View.GONE

        } else {

            activity.findViewById<Button>(R.id.chordView).text =
                sampleChord(activity.sampleChord)

            activity.findViewById<Button>(R.id.chordView).setOnClickListener {
                if (activity.findViewById<LinearLayout>(R.id.chordPop).visibility == View.GONE) {

                    activity.findViewById<LinearLayout>(R.id.chordPop).visibility = View.VISIBLE

                    // Opening the chord popup also shows the voicing picker for GT_LOOP, and both
                    // the voicing and top note pickers for KEY_LOOP. Closing hides all three
                    // whatever the app.
                    if (Config.APP_NAME == Alnetec.GT_LOOP) {

                        activity.findViewById<LinearLayout>(R.id.voicePop).visibility = View.VISIBLE

                    } else if (Config.APP_NAME == Alnetec.KEY_LOOP) {

                        activity.findViewById<LinearLayout>(R.id.voicePop).visibility = View.VISIBLE

                        activity.findViewById<LinearLayout>(R.id.topNotePop).visibility = View.VISIBLE
                    }
                } else {

                    activity.findViewById<LinearLayout>(R.id.chordPop).visibility = View.GONE
                    activity.findViewById<LinearLayout>(R.id.voicePop).visibility = View.GONE
                    activity.findViewById<LinearLayout>(R.id.topNotePop).visibility = View.GONE
                }
            }

            // The listener is removed before the saved chord's radio is checked, so restoring it
            // does not save it again.
            activity.findViewById<RadioGroup>(R.id.chordGroup).setOnCheckedChangeListener(null)

            val seleChord = activity.findViewById<RadioButton>(getChordId(activity.sampleChord))
            seleChord.isChecked = true

            // Each radio maps to a chord code in C. Any other id falls back to "C:dom_7:C". A
            // chord change updates the label, loopInfor and preferences, but does not rebuild the
            // table.
            activity.findViewById<RadioGroup>(R.id.chordGroup).setOnCheckedChangeListener { group, checkedId ->
                activity.sampleChord =
                    when (checkedId) {

                        R.id.chord_ma -> "C:ma:C"
                        R.id.chord_mi -> "C:mi:C"
                        R.id.chord_dom_7 -> "C:dom_7:C"
                        else -> "C:dom_7:C"
                    }


                activity.findViewById<Button>(R.id.chordView)
                    .text = sampleChord(activity.sampleChord)
                activity.loopInfor.sampleChord = activity.sampleChord

                optionEditor.putString("sampleChord", activity.sampleChord)
                optionEditor.apply()
            }

            activity.findViewById<LinearLayout>(R.id.chordPop).visibility = View.GONE
            // Only GT_LOOP builds the voicing grid. KEY_LOOP builds both the voicing grid and the
            // top note picker.
            if (Config.APP_NAME == Alnetec.GT_LOOP) {

                this.voicing()

            } else if (Config.APP_NAME == Alnetec.KEY_LOOP) {

                this.voicing()

                this.topNote()
            }
        }
    }


    /**
     * Builds one button per voicing, using the voicing number as the tag and its name as the text.
     * For an app name other than GT_LOOP or KEY_LOOP the map stays empty.
     */
    fun voicing() {

        // A LinkedHashMap keeps insertion order, so buttons appear in the order the entries are
        // added below.
        val voiceMap = LinkedHashMap<Int, String>()

        if (Config.APP_NAME == Alnetec.GT_LOOP) {

            voiceMap[GuitarVoicing.OPEN] = GuitarVoicing.gt_To_Str(GuitarVoicing.OPEN)
            voiceMap[GuitarVoicing.POWER] = GuitarVoicing.gt_To_Str(GuitarVoicing.POWER)
            voiceMap[GuitarVoicing.MOVE] = GuitarVoicing.gt_To_Str(GuitarVoicing.MOVE)
            voiceMap[GuitarVoicing.TOP4] = GuitarVoicing.gt_To_Str(GuitarVoicing.TOP4)
            voiceMap[GuitarVoicing.MID4] = GuitarVoicing.gt_To_Str(GuitarVoicing.MID4)
            voiceMap[GuitarVoicing.BIG] = GuitarVoicing.gt_To_Str(GuitarVoicing.BIG)

        } else if (Config.APP_NAME == Alnetec.KEY_LOOP) {

            voiceMap[KeyVoicing.VO_3_CLOSE] = KeyVoicing.key_To_Str(KeyVoicing.VO_3_CLOSE)
            voiceMap[KeyVoicing.VO_3_OPEN] = KeyVoicing.key_To_Str(KeyVoicing.VO_3_OPEN)
            voiceMap[KeyVoicing.VO_4_CLOSE] = KeyVoicing.key_To_Str(KeyVoicing.VO_4_CLOSE)
            voiceMap[KeyVoicing.VO_4_DROP_2] = KeyVoicing.key_To_Str(KeyVoicing.VO_4_DROP_2)
            voiceMap[KeyVoicing.VO_4_DROP_2_4] = KeyVoicing.key_To_Str(KeyVoicing.VO_4_DROP_2_4)
            voiceMap[KeyVoicing.VO_5_PAD] = KeyVoicing.key_To_Str(KeyVoicing.VO_5_PAD)
        }

        // Index 1 of voicePop holds the grid from an earlier call. It is removed first so calling
        // this again replaces the grid instead of adding a second one.
        if (activity.findViewById<LinearLayout>(R.id.voicePop).getChildAt(1) != null) {

            activity.findViewById<LinearLayout>(R.id.voicePop).removeViewAt(1)
        }

        // The grid is inflated against voicePop to get its layout params, but not attached. It is
        // then inserted at index 1, the slot cleared above.
        val voicingCtr = activity.layoutInflater.inflate(
            R.layout.layout_voice_radiobutton,
            activity.findViewById<LinearLayout>(R.id.voicePop),
            false) as GridLayout
        activity.findViewById<LinearLayout>(R.id.voicePop).addView(voicingCtr, 1)


        for (voice in voiceMap) {


            // The buttons sit in a GridLayout rather than a RadioGroup. Only one button is checked
            // at a time because the listener below enforces it by hand.
            val voiceBtn =
                activity.layoutInflater
                    .inflate(R.layout.slot_radiobutton, voicingCtr, false) as RadioButton


            voiceBtn.tag = voice.key
            voiceBtn.text = voice.value

            voicingCtr.addView(voiceBtn)

            voiceBtn.setOnCheckedChangeListener { buttonView, isChecked ->

                if (isChecked) {

                    for (voiceNubWord in voiceMap) {

                        // The tags are the Int keys set above. When one button is checked, every
                        // other entry's button is unchecked and the matching entry is stored. For
                        // example, checking MOVE unchecks the other five and saves MOVE as the
                        // voicing.
                        if (buttonView.tag !is Int || voiceNubWord.key != buttonView.tag) {

                            // Unchecking here runs the same listener with isChecked = false, and
                            // that call does nothing.
                            voicingCtr.findViewWithTag<RadioButton>(voiceNubWord.key).isChecked = false

                        } else {

                            activity.voicing = voiceNubWord.key

                            // The chord button label is replaced by the voicing name, so it shows
                            // whichever of chord or voicing was changed last.
                            activity.findViewById<Button>(R.id.chordView).text = voiceNubWord.value

                            activity.loopInfor.voicing = activity.voicing

                            optionEditor.putInt("voicing", activity.voicing)
                            optionEditor.apply()
                        }
                    }
                }
            }
        }

        // activity.voicing must be one of this map's keys, or the lookup finds no button. Checking
        // it runs the listener above, which saves the current voicing again.
        val seleButton = voicingCtr.findViewWithTag<RadioButton>(activity.voicing)
        seleButton.isChecked = true
    }


    /**
     * Splits activity.topNote into an octave range of 3, 4 or 5 and a degree added to base 48, 60
     * or 72. For example, if 64 falls in octRange_4, the range is 4 and the degree is 64 - 60 = 4.
     * If topNote is in none of the three ranges, the defaults of range 4 and degree 7 are used.
     */
    fun topNote() {

        activity.findViewById<TextView>(R.id.voicingTv).text = activity.getString(R.string.voicing_top_note)

        // These locals are captured by the click listeners of both button rows. A range tap keeps
        // the last degree and a degree tap keeps the last range.
        var topNoteRange = 4
        var TopNoteDegree = 7
        var topNoteStandard = 60

        if (Octave.octRange_3.contains(activity.topNote)) {

            topNoteRange = 3
            TopNoteDegree = activity.topNote - 48

            activity.findViewById<Button>(R.id.range_3).setTextColor(RColor.seleColor)
            activity.findViewById<Button>(R.id.range_4).setTextColor(Color.BLACK)
            activity.findViewById<Button>(R.id.range_5).setTextColor(Color.BLACK)

        } else if (Octave.octRange_4.contains(activity.topNote)) {

            topNoteRange = 4
            TopNoteDegree = activity.topNote - 60

            activity.findViewById<Button>(R.id.range_3).setTextColor(Color.BLACK)
            activity.findViewById<Button>(R.id.range_4).setTextColor(RColor.seleColor)
            activity.findViewById<Button>(R.id.range_5).setTextColor(Color.BLACK)

        } else if (Octave.octRange_5.contains(activity.topNote)) {

            topNoteRange = 5
            TopNoteDegree = activity.topNote - 72

            activity.findViewById<Button>(R.id.range_3).setTextColor(Color.BLACK)
            activity.findViewById<Button>(R.id.range_4).setTextColor(Color.BLACK)
            activity.findViewById<Button>(R.id.range_5).setTextColor(RColor.seleColor)
        }

        // All degree buttons are reset to black, then the one whose tag string equals the degree
        // is highlighted. A degree with no matching tagged button leaves that lookup without a
        // result.
        for (i in 0 until activity.findViewById<LinearLayout>(R.id.topNoteLine2).childCount) {

            (activity.findViewById<LinearLayout>(R.id.topNoteLine2).getChildAt(i) as Button).setTextColor(Color.BLACK)
        }

        activity.findViewById<LinearLayout>(R.id.topNoteLine2)
            .findViewWithTag<Button>(TopNoteDegree.toString()).setTextColor(RColor.seleColor)

        // Range buttons carry tags 3, 4 or 5. topNoteStandard starts at 60 whatever the current
        // range, but each handler sets it before use. A tag outside 3 to 5 leaves it at its last
        // value.
        for (i in 0 until activity.findViewById<LinearLayout>(R.id.topNoteLine1).childCount) {

            (activity.findViewById<LinearLayout>(R.id.topNoteLine1).getChildAt(i) as Button).setOnClickListener { v ->

                topNoteRange = v.tag.toString().toInt()

                when (topNoteRange) {

                    3 -> {
                        topNoteStandard = 48

                        activity.findViewById<Button>(R.id.range_3).setTextColor(RColor.seleColor)
                        activity.findViewById<Button>(R.id.range_4).setTextColor(Color.BLACK)
                        activity.findViewById<Button>(R.id.range_5).setTextColor(Color.BLACK)
                    }

                    4 -> {
                        topNoteStandard = 60

                        activity.findViewById<Button>(R.id.range_3).setTextColor(Color.BLACK)
                        activity.findViewById<Button>(R.id.range_4).setTextColor(RColor.seleColor)
                        activity.findViewById<Button>(R.id.range_5).setTextColor(Color.BLACK)
                    }

                    5 -> {
                        topNoteStandard = 72

                        activity.findViewById<Button>(R.id.range_3).setTextColor(Color.BLACK)
                        activity.findViewById<Button>(R.id.range_4).setTextColor(Color.BLACK)
                        activity.findViewById<Button>(R.id.range_5).setTextColor(RColor.seleColor)
                    }
                }

                // The new note keeps the current degree. For example, with degree 4, tapping range
                // 5 gives 72 + 4 = 76.
                activity.topNote = topNoteStandard + TopNoteDegree

                activity.loopInfor.topNote = activity.topNote

                optionEditor.putInt("topNote", activity.topNote)
                optionEditor.apply()
            }
        }

        // Degree buttons carry their offset as a tag. The base comes from the remembered range, so
        // with range 3, tapping the button tagged "7" gives 48 + 7 = 55.
        for (i in 0 until activity.findViewById<LinearLayout>(R.id.topNoteLine2).childCount) {

            (activity.findViewById<LinearLayout>(R.id.topNoteLine2).getChildAt(i) as Button).setOnClickListener { v ->

                TopNoteDegree = v.tag.toString().toInt()

                when (topNoteRange) {

                    3 -> topNoteStandard = 48
                    4 -> topNoteStandard = 60
                    5 -> topNoteStandard = 72
                }

                activity.topNote = topNoteStandard + TopNoteDegree

                activity.loopInfor.topNote = activity.topNote

                optionEditor.putInt("topNote", activity.topNote)
                optionEditor.apply()


                // The highlight moves to the tapped degree. Range button colors are left alone
                // because the range did not change.
                for (i in 0 until activity.findViewById<LinearLayout>(R.id.topNoteLine2).childCount) {

                    (activity.findViewById<LinearLayout>(R.id.topNoteLine2).getChildAt(i) as Button).setTextColor(Color.BLACK)
                }

                activity.findViewById<LinearLayout>(R.id.topNoteLine2)
                    .findViewWithTag<Button>(TopNoteDegree.toString()).setTextColor(RColor.seleColor)
            }
        }
    }


    /**
     * Finds the radio id for a chord code by resource name. Any unknown code maps to the
     * chord_dom_7 radio, the same fallback the group listener uses.
     */
    private fun getChordId(codeChord: String): Int {

        return when (codeChord) {

            "C:ma:C" -> activity.resources.getIdentifier("chord_ma", "id", activity.packageName)
            "C:mi:C" -> activity.resources.getIdentifier("chord_mi", "id", activity.packageName)
            "C:dom_7:C" -> activity.resources.getIdentifier("chord_dom_7", "id", activity.packageName)
            else -> activity.resources.getIdentifier("chord_dom_7", "id", activity.packageName)
        }
    }

    /**
     * Turns a chord code into its button label, for example "C:mi:C" into "Cm". Unknown codes show
     * "C7", matching the fallback in getChordId.
     */
    internal fun sampleChord(code: String): String {

        return when (code) {

            "C:ma:C" -> "C"
            "C:mi:C" -> "Cm"
            "C:dom_7:C" -> "C7"
            else -> "C7"
        }
    }

    private fun latency() {

        activity.findViewById<LinearLayout>(R.id.adjPop).visibility = View.GONE

        // While the popup is open the button shows the current offset, which is PRE_LATENCY
        // negated. When it closes the label goes back to "Sync".
        activity.findViewById<Button>(R.id.adjView).setOnClickListener {

            if (activity.findViewById<LinearLayout>(R.id.adjPop).visibility == View.GONE) {

                activity.findViewById<LinearLayout>(R.id.adjPop).visibility = View.VISIBLE
                activity.findViewById<Button>(R.id.adjView).text = (-Timing.PRE_LATENCY).toString()

            } else {

                activity.findViewById<LinearLayout>(R.id.adjPop).visibility = View.GONE
                activity.findViewById<Button>(R.id.adjView).text = "Sync"
            }
        }

        // Progress 50 means zero offset, and each step is 10 units. For example, a PRE_LATENCY of
        // -120 gives 12 + 50 = 62, and progress 62 maps back to -(62 - 50) * 10 = -120. Integer
        // division drops the remainder, so -125 also lands on 62.
        val latencyProgress = -Timing.PRE_LATENCY / 10 + 50
        // The progress is set before the listener is attached, so this first value does not write
        // to PRE_LATENCY.
        activity.findViewById<SeekBar>(R.id.adjSeekBar).progress = latencyProgress
        activity.findViewById<SeekBar>(R.id.adjSeekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                // Timing.PRE_LATENCY is changed on every progress change, whether or not it came
                // from the user, so the new offset applies during the drag.
                Timing.PRE_LATENCY = -(progress - 50) * 10
                activity.findViewById<Button>(R.id.adjView)
                    .text = (-Timing.PRE_LATENCY).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // The offset is saved under "latency" only when a touch drag ends, not on each
            // intermediate step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {

                optionEditor.putInt("latency", Timing.PRE_LATENCY)
                optionEditor.apply()
            }
        })
    }
}

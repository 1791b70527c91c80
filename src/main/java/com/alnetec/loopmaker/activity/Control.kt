/*
 * Wires the shared toolbar of a Rhino screen: it finds each control, attaches its listeners and
 * sets its initial look from the activity's current settings. Each setup method returns early when
 * the current layout lacks its anchor view, so one class serves several screen layouts. Sound
 * font, tempo, swing, humanize and time signature are written to the activity's own fields and
 * then copied into both loopInfor and songInfor, so the two always carry the same values. Sound
 * font, tempo and time signature are also saved through prefsHandler.optionEditor. The remaining
 * buttons call activity methods or start other screens, some of them with request codes.
 */
package com.alnetec.loopmaker.activity

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.loop.LoopActivity
import com.alnetec.loopmaker.activity.sequence.SeqActivity
import com.alnetec.loopmaker.activity.song.SongActivity
import com.alnetec.loopmaker.support.setting.InstruActivity
import com.alnetec.loopmaker.support.setting.PaletteChord
import com.alnetec.loopmaker.support.setting.PaletteDegree
import com.alnetec.loopmaker.support.setting.PaletteDrum
import com.alnetec.loopmaker.support.util.Code
import com.alnetec.loopmaker.support.util.DescActivity
import com.alnetec.loopmaker.support.util.NameActivity
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoDialog
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.midi.BankProgram
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.rhythm.Division

open class Control(context: Context) {

    /**
     * The cast throws ClassCastException when the context is not a Rhino; every method reads and
     * writes its settings through this reference.
     */
    private val activity: Rhino = context as Rhino

    /**
     * Assigned only by title(); it stays null when the layout has no titleTv view.
     */
    var titleTv: TextView? = null

    /**
     * Assigned only by swing(); because the elvis return happens before the assignment, a layout
     * without swingView leaves this null.
     */
    var swingView: TextView? = null

    /**
     * Both are assigned by playStop(); if seq_play is missing neither is assigned, and if only
     * seq_stop is missing, seq_play is set but its visibility and listener are not.
     */
    var seq_play: ImageButton? = null
    var seq_stop: ImageButton? = null

    /**
     * Builds the sound font picker: tapping the label opens or closes a popup holding a spinner of
     * instrument names, and picking a different name reloads the synth font and stores the choice.
     */
    fun soundFont() {

        // Once instView exists, instPop and fontSpinner are assumed to exist in the same layout.
        val instView = activity.findViewById<TextView>(R.id.instView) ?: return
        val instPop = activity.findViewById<LinearLayout>(R.id.instPop)
        // Entries of this list are matched to activity.soundFont by string equality, both when the
        // spinner is preselected and when a pick is compared.
        val instList = BankProgram(Config.APP_NAME).instrumentList
        val fontSpinner = activity.findViewById<Spinner>(R.id.fontSpinner) as Spinner

        instPop.visibility = View.GONE

        instView.text = activity.soundFont
        instView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                if (instPop.visibility == View.GONE) {
                    instPop.visibility = View.VISIBLE
                } else {
                    instPop.visibility = View.GONE
                }
            }
        })

        fontSpinner.adapter = ArrayAdapter(activity, R.layout.list_inst, instList)

        // The listener is removed before the preselection so that setSelection does not run the
        // change logic with the old handler.
        fontSpinner.onItemSelectedListener = null
        // Stops at the first entry equal to the current font; if no entry matches, the spinner
        // keeps its default position.
        for (i in 0 until instList.size) {
            if (instList[i] == activity.soundFont) {
                fontSpinner.setSelection(i)
                break
            }
        }

        fontSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                val instrument = instList[position]

                instView.text = instrument

                // Only a real change reloads the font and writes preferences; reselecting the
                // current font, including an initial selection that reaches this listener, only
                // refreshes the label.
                if (instrument != activity.soundFont) {
                    activity.soundFont = instrument
                    // The synth loads the new font on Config.MAIN_CHAN before the name is recorded
                    // in the two info objects.
                    Sequencer.FLUID_SYNTH.changeFont(Config.APP_NAME, Config.MAIN_CHAN, activity.soundFont)

                    activity.loopInfor.soundFont = activity.soundFont
                    activity.songInfor.soundFont = activity.loopInfor.soundFont

                    activity.prefsHandler.optionEditor.putString("soundFont", activity.soundFont)
                    activity.prefsHandler.optionEditor.apply()
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

    }

    /**
     * Sets up the tempo control; the seek bar holds the tempo minus 40, so a progress of 0 stands
     * for 40 BPM.
     */
    fun bpm() {
        val bpmView = activity.findViewById<TextView>(R.id.bpmView) ?: return
        val bpmPop = activity.findViewById<LinearLayout>(R.id.bpmPop)
        val bpmSeekBar = activity.findViewById<SeekBar>(R.id.bpmSeekBar) as SeekBar

        // Example: BPM 120 gives progress 80.
        val bpmProgress = activity.BPM - 40

        bpmPop.visibility = View.GONE

        bpmView.text = activity.BPM.toString()
        bpmView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                if (bpmPop.visibility == View.GONE) {
                    bpmPop.visibility = View.VISIBLE
                    // The progress is read again on each open, so the bar shows any tempo that
                    // changed after setup.
                    val bpmProgress = activity.BPM - 40
                    bpmSeekBar.progress = bpmProgress
                } else {
                    bpmPop.visibility = View.GONE
                }
            }
        })

        bpmSeekBar.progress = bpmProgress
        // With max 180 and the offset of 40, the bar covers 40 to 220 BPM; progress 180 gives 220.
        bpmSeekBar.max = 180
        bpmSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                // Setting progress from code, as the popup's onClick does, also calls this with
                // fromUser false, so those calls do not write back into the settings.
                if (fromUser) {
                    activity.BPM = progress + 40

                    // Keeps BPM inside 40..220, the same bounds the bar's range produces.
                    if (activity.BPM < 40) {
                        activity.BPM = 40
                    } else if (activity.BPM > 220) {
                        activity.BPM = 220
                    }

                    bpmView.text = activity.BPM.toString()

                    activity.loopInfor.BPM = activity.BPM
                    activity.songInfor.BPM = activity.loopInfor.BPM
                }

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // The tempo preference is saved once, when the drag ends, not on each step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {

                activity.prefsHandler.optionEditor.putInt("BPM", activity.BPM)
                activity.prefsHandler.optionEditor.apply()
            }
        })

    }

    /**
     * Sets up the swing control, shown as a percentage in steps of ten; the Alnetec.CHORD_PROG app
     * hides it entirely.
     */
    fun swing() {
        swingView = activity.findViewById<TextView>(R.id.swingView) ?: return

        // In this case the popup and seek bar are never looked up or wired, and swingView is left
        // hidden.
        if (Config.APP_NAME == Alnetec.CHORD_PROG) {
            swingView?.visibility = View.GONE
            return
        }

        val swingPop = activity.findViewById<LinearLayout>(R.id.swingPop)
        val swingSeekBar = activity.findViewById<SeekBar>(R.id.swingSeekBar) as SeekBar

        // Triplet subdivisions force swing to 0 before it is displayed; with sixteen_tri the label
        // reads "0%".
        if (activity.subDivision == Division.eight_tri || activity.subDivision == Division.sixteen_tri) {
            activity.swing = 0
        }

        swingPop.visibility = View.GONE

        val swingTxt = activity.swing.toString() + "%"
        swingView?.text = swingTxt
        swingView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (swingPop.visibility == View.GONE) {
                    swingPop.visibility = View.VISIBLE
                    swingSeekBar.progress = activity.swing
                } else {
                    swingPop.visibility = View.GONE
                }
            }
        })

        // Keyboard steps of 10 match the rounding in onProgressChanged, so each key press moves by
        // one shown step.
        swingSeekBar.keyProgressIncrement = 10

        swingSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                if (fromUser) {
                    // Integer division rounds down to a multiple of ten: progress 47 gives 40, and
                    // 9 gives 0.
                    activity.swing = progress / 10 * 10

                    val swingTxt = activity.swing.toString() + "%"
                    swingView?.text = swingTxt

                    activity.loopInfor.swing = activity.swing
                    activity.songInfor.swing = activity.loopInfor.swing
                }

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

                // On release, a triplet subdivision undoes any non-zero swing picked during the
                // drag and shows a warning; since the drag already copied the value into both
                // infos, the lines below write the corrected value back.
                if (activity.subDivision == Division.eight_tri || activity.subDivision == Division.sixteen_tri) {
                    if (activity.swing != 0) {
                        activity.swing = 0

                        RhinoToast.rhinoToast(activity, RToast.WARNING, "Available only on straight beats")
                    }
                }

                val swingTxt = activity.swing.toString() + "%"
                swingView?.text = swingTxt

                activity.loopInfor.swing = activity.swing
                activity.songInfor.swing = activity.loopInfor.swing
            }
        })

    }

    /**
     * Sets up the humanize control, with values 0 to 10 shown with an "H" prefix (for example
     * "H3"); this method saves no preference for it.
     */
    fun human() {
        val humanView = activity.findViewById<TextView>(R.id.humanView) ?: return

        if (Config.APP_NAME == Alnetec.CHORD_PROG) {
            humanView.visibility = View.GONE
            return
        }

        val humanPop = activity.findViewById<LinearLayout>(R.id.humanPop)
        val humanSeekBar = activity.findViewById<SeekBar>(R.id.humanSeekBar) as SeekBar

        humanPop.visibility = View.GONE

        humanView.text = "H" + activity.human.toString()
        humanView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                if (humanPop.visibility == View.GONE) {
                    humanPop.visibility = View.VISIBLE
                    humanSeekBar.progress = activity.human
                } else {
                    humanPop.visibility = View.GONE
                }
            }
        })

        // Bar range 0..10 maps one to one onto activity.human, with no offset.
        humanSeekBar.max = 10
        humanSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                if (fromUser) {
                    activity.human = progress

                    humanView.text = "H" + activity.human.toString()

                    activity.loopInfor.human = activity.human
                    activity.songInfor.human = activity.loopInfor.human
                }

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

    }

    /**
     * Shows the time signature as "beatNum/beatVal" on the toggle button (for example "7/8") and
     * opens or closes its popup.
     */
    fun timeSignature() {
        activity.findViewById<Button>(R.id.beatToggle) ?: return

        val beatSig = activity.beatNum.toString() + "/" + activity.beatVal.toString()
        activity.findViewById<Button>(R.id.beatToggle).text = beatSig
        activity.findViewById<Button>(R.id.beatToggle)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {

                    if (activity.findViewById<LinearLayout>(R.id.timeSigPop).visibility == View.GONE) {
                        activity.findViewById<LinearLayout>(R.id.timeSigPop).visibility = View.VISIBLE

                        // The popup's controls are synced to the current signature each time it
                        // opens, not only once.
                        setTimeSignature()
                    } else {
                        activity.findViewById<LinearLayout>(R.id.timeSigPop).visibility = View.GONE
                    }
                }
            })

        activity.findViewById<LinearLayout>(R.id.timeSigPop).visibility = View.GONE
    }

    /**
     * Syncs the radio groups and the custom-count field with the activity's signature, then
     * attaches the change handlers.
     */
    fun setTimeSignature() {
        // Listeners are removed first because checking a radio button or setting text below would
        // otherwise call saveTimeSig during the sync.
        activity.findViewById<EditText>(R.id.beatNumEt).setOnEditorActionListener(null)
        activity.findViewById<RadioGroup>(R.id.beatNumGroup).setOnCheckedChangeListener(null)
        activity.findViewById<RadioGroup>(R.id.beatValGroup).setOnCheckedChangeListener(null)

        // Radio buttons are matched by a tag equal to the number as text; beatNum 4 finds the
        // button tagged "4". A count with no button, such as 11, goes into the edit field and the
        // group is cleared.
        val beatNumBtn = activity.findViewById<RadioGroup>(R.id.beatNumGroup)
            .findViewWithTag<RadioButton>(activity.beatNum.toString())

        if (beatNumBtn != null) {
            beatNumBtn.isChecked = true
            activity.findViewById<EditText>(R.id.beatNumEt).setText("")
        } else {
            activity.findViewById<EditText>(R.id.beatNumEt).setText(activity.beatNum.toString())
            activity.findViewById<RadioGroup>(R.id.beatNumGroup).clearCheck()
        }

        val beatValBtn = activity.findViewById<RadioGroup>(R.id.beatValGroup)
            .findViewWithTag<RadioButton>(activity.beatVal.toString())

        // There is no fallback for the note value: if no button's tag matches, the group keeps
        // whatever was checked before.
        if (beatValBtn != null) {
            beatValBtn.isChecked = true
        }

        activity.findViewById<RadioGroup>(R.id.beatNumGroup)
            .setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                    // Picking a preset count empties the custom field, so only one source shows
                    // the count.
                    activity.findViewById<EditText>(R.id.beatNumEt).setText("")

                    val checkedType = group.findViewById<RadioButton>(checkedId)
                    // The tag is parsed with toInt, so every button in this group needs a numeric
                    // tag.
                    activity.beatNum = checkedType.tag.toString().toInt()

                    saveTimeSig()
                }
            })

        activity.findViewById<EditText>(R.id.beatNumEt)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    // Accepts either the IME Done action or an Enter key event; event is null for
                    // plain IME actions, so the safe call is needed.
                    if (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER) {

                        if (activity.findViewById<EditText>(R.id.beatNumEt).text != null) {
                            val text = activity.findViewById<EditText>(R.id.beatNumEt).text.toString()

                            // Text that fails RhinoUtil.isNumeric is ignored and the previous
                            // beatNum stays.
                            if (RhinoUtil.isNumeric(text)) {
                                activity.beatNum = text.toInt()
                                saveTimeSig()
                            }
                        }

                    }

                    // Returns false, reporting the event as not consumed, so the editor's default
                    // handling still runs.
                    return false
                }
            })

        activity.findViewById<RadioGroup>(R.id.beatValGroup)
            .setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                    // Picking a note value also empties the custom count field, while beatNum
                    // keeps its current value.
                    activity.findViewById<EditText>(R.id.beatNumEt).setText("")

                    val checkedType = group.findViewById<RadioButton>(checkedId)
                    activity.beatVal = checkedType.tag.toString().toInt()

                    saveTimeSig()
                }
            })

    }

    /**
     * Applies a changed time signature: updates the label, copies the values into both infos,
     * rebuilds the table and then stores the preferences.
     */
    fun saveTimeSig() {
        val beatSig = activity.beatNum.toString() + "/" + activity.beatVal.toString()
        activity.findViewById<Button>(R.id.beatToggle).text = beatSig

        activity.loopInfor.beatNum = activity.beatNum
        activity.loopInfor.beatVal = activity.beatVal

        activity.songInfor.beatNum = activity.beatNum
        activity.songInfor.beatVal = activity.beatVal

        // rebuildTable runs after both infos hold the new signature.
        activity.rebuildTable()

        activity.prefsHandler.optionEditor.putInt("beatNum", activity.beatNum)
        activity.prefsHandler.optionEditor.putInt("beatVal", activity.beatVal)
        activity.prefsHandler.optionEditor.apply()

    }

    /**
     * Shows the stored title if one exists; otherwise the layout's own text stays. A tap opens the
     * name editor for a new title.
     */
    private fun title() {
        titleTv = activity.findViewById<TextView>(R.id.titleTv) ?: return

        if (activity.title_2.isNotEmpty()) {
            titleTv?.text = activity.title_2
        }

        titleTv?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(activity, NameActivity::class.java)
                intent.putExtra("name", activity.title_2)
                // The action "getTitle" and Code.TITLE set this request apart from export(), which
                // opens the same NameActivity with "songExport" and Code.EXPORT.
                intent.action = "getTitle"
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing instance of the target in the task is
                // brought forward and the activities above it are finished.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivityForResult(intent, Code.TITLE)
            }
        })

    }

    private fun volume() {
        activity.findViewById<ImageButton>(R.id.volCtrl) ?: return

        activity.findViewById<ImageButton>(R.id.volCtrl).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(activity, InstruActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(intent)
            }
        })

    }

    /**
     * Shows exactly one of play and stop, chosen from IS_RUNNING when this runs; the clicks here
     * only call playTable or stopTable and do not swap the buttons.
     */
    private fun playStop() {
        seq_play = activity.findViewById<ImageButton>(R.id.seq_play) ?: return
        seq_stop = activity.findViewById<ImageButton>(R.id.seq_stop) ?: return

        if (activity.IS_RUNNING) {
            seq_play?.let {
                it.visibility = View.GONE
            }
            seq_stop?.let {
                it.visibility = View.VISIBLE
            }
        } else {
            seq_play?.let {
                it.visibility = View.VISIBLE
            }
            seq_stop?.let {
                it.visibility = View.GONE
            }
        }

        seq_play?.let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    activity.playTable()
                }
            })
        }

        seq_stop?.let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    activity.stopTable()
                }
            })
        }

    }

    /**
     * Chooses the palette screen in this order: the Alnetec.DR_LOOP app always gets the drum
     * palette, a SeqActivity gets the degree palette and everything else gets the chord palette.
     */
    private fun palette() {
        activity.findViewById<ImageButton>(R.id.palette) ?: return

        activity.findViewById<ImageButton>(R.id.palette)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val intent =
                        when {
                            Config.APP_NAME == Alnetec.DR_LOOP -> {
                                // Only the drum palette gets the current sound font as an extra.
                                Intent(activity, PaletteDrum::class.java).apply {
                                    putExtra("soundfont", activity.soundFont)
                                }
                            }
                            activity is SeqActivity -> {
                                Intent(activity, PaletteDegree::class.java)
                            }
                            else -> {
                                Intent(activity, PaletteChord::class.java)
                            }
                        }

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    activity.startActivityForResult(intent, Code.PALETTE)
                }
            })

    }

    /**
     * Asks for confirmation through RhinoDialog with the "Reset" action label; delete() uses the
     * same dialog with "Delete".
     */
    private fun reset() {
        activity.findViewById<ImageButton>(R.id.refresh) ?: return

        activity.findViewById<ImageButton>(R.id.refresh)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    RhinoDialog().popDialog(activity, "Reset All?", "Reset")
                }
            })

    }

    /**
     * Both buttons must exist; if either is missing, neither one is wired.
     */
    private fun database() {
        activity.findViewById<ImageButton>(R.id.open_db) ?: return
        activity.findViewById<ImageButton>(R.id.save_db) ?: return

        activity.findViewById<ImageButton>(R.id.open_db)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    activity.startOpen()
                }
            })

        activity.findViewById<ImageButton>(R.id.save_db)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    activity.startSave()
                }
            })

    }

    private fun export() {
        activity.findViewById<ImageButton>(R.id.export) ?: return

        activity.findViewById<ImageButton>(R.id.export)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val intent = Intent(activity, NameActivity::class.java)
                    intent.putExtra("name", activity.title_2)
                    intent.action = "songExport"
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    activity.startActivityForResult(intent, Code.EXPORT)
                }
            })

    }

    /**
     * Sets up the demo song popup, which the Alnetec.CHORD_PROG app hides; the list is rebuilt
     * from the database each time the popup opens.
     */
    private fun demo() {
        activity.findViewById<Button>(R.id.demos) ?: return

        if (Config.APP_NAME == Alnetec.CHORD_PROG) {
            activity.findViewById<Button>(R.id.demos).visibility = View.GONE
            return
        }

        val demoPop = activity.findViewById<LinearLayout>(R.id.demoPop)

        activity.findViewById<Button>(R.id.demos)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (demoPop.visibility == View.GONE) {
                        setDemo(demoPop)
                        demoPop.visibility = View.VISIBLE
                    } else {
                        demoPop.visibility = View.GONE
                    }
                }
            })

        demoPop.visibility = View.GONE

    }

    /**
     * Loads every name from the demosong table into the spinner and, when one is picked, loads
     * that song's data into the activity.
     */
    private fun setDemo(demoPop: LinearLayout) {
        val query = activity.database.rawQuery(" SELECT * FROM `demosong`; ", null)
        // slot 0 is a placeholder entry so no demo is selected initially
        val demoArray = arrayOfNulls<String>(query.count + 1)
        demoArray[0] = "-----"
        query.moveToFirst()

        // Index j holds cursor row j-1 because slot 0 is taken; an empty table leaves only the
        // placeholder.
        for (j in 1 until query.count + 1) {
            demoArray[j] = query.getString(query.getColumnIndex("name"))

            query.moveToNext()
        }

        query.close()

        val demoAdapter = ArrayAdapter<Any?>(activity, R.layout.list_inst, demoArray)
        val spinner = activity.findViewById<Spinner>(R.id.demoSpinner)
        spinner.adapter = demoAdapter

        // A new listener is attached on every open; position 0, the placeholder, does nothing.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (position > 0) {
                    val selectSongName = demoArray[position]

                    // The name is bound as a query argument; LIMIT 1 means that if two demos share
                    // a name, only the first row found is loaded.
                    val query = activity.database
                        .rawQuery(
                            " SELECT * FROM `demosong` WHERE `name` = ? LIMIT 1 ; ",
                            arrayOf(selectSongName)
                        )
                    query.moveToFirst()
                    val song = query.getString(query.getColumnIndex("song"))
                    query.close()

                    demoPop.visibility = View.GONE

                    // loadData reports success as a Boolean: true shows "is opened", and false
                    // shows an "is empty" warning.
                    if (activity.loadData(song)) {
                        val str = "$selectSongName is opened."
                        RhinoToast.rhinoToast(activity, RToast.NORMAL, str)
                    } else {
                        val str = "$selectSongName is empty."
                        RhinoToast.rhinoToast(activity, RToast.WARNING, str)
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

    }

    /**
     * Uses the same confirmation dialog as reset(), here with the "Delete" action label.
     */
    private fun delete() {
        activity.findViewById<ImageButton>(R.id.delete) ?: return

        activity.findViewById<ImageButton>(R.id.delete)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    RhinoDialog().popDialog(activity, "Delete?", "Delete")
                }
            })

    }

    /**
     * Makes the checkAll box check or uncheck every row in the loopList RecyclerView.
     */
    private fun checkAll() {
        activity.findViewById<CheckBox>(R.id.checkAll) ?: return

        activity.findViewById<CheckBox>(R.id.checkAll)
            .setOnCheckedChangeListener(object :
                CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, checked: Boolean) {
                    // The rows currently attached as RecyclerView children are changed here; rows
                    // attached later take their state from the loop list's checkedIds.
                    for (i in 0 until activity.findViewById<RecyclerView>(R.id.loopList).childCount) {
                        val row = activity.findViewById<RecyclerView>(R.id.loopList)
                            .getChildAt(i) as LinearLayout

                        val checkBox = row
                            .findViewById<CheckBox>(R.id.checkBox)

                        if (checked) {
                            checkBox.isChecked = true
                        } else {
                            checkBox.isChecked = false
                        }
                    }
                    // The loop list keeps the checked rows' _ids, so the rows off the screen change too.
                    (activity as? LoopActivity)?.run {
                        checkedIds.clear()
                        if (checked) {
                            cursor.moveToPosition(-1)
                            while (cursor.moveToNext())
                                checkedIds.add(cursor.getString(cursor.getColumnIndex("_id")))
                        }
                    }

                }
            })

    }

    /**
     * Opens the Config.howto description; in a SongActivity the button is hidden unless the app is
     * Alnetec.CHORD_PROG.
     */
    private fun howto() {
        val howtoButton = activity.findViewById<Button>(R.id.howto) ?: return

        if (activity is SongActivity) {
            if (Config.APP_NAME != Alnetec.CHORD_PROG) {
                howtoButton.visibility = View.GONE
                return
            }
        }

        howtoButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(activity, DescActivity::class.java)
                intent.putExtra("file", Config.howto)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(intent)
            }
        })

    }

    /**
     * Runs every setup once when the object is built; each one stands alone and does nothing when
     * its views are missing, and the public ones can be called again later to refresh their
     * controls.
     */
    init {
        title()
        soundFont()
        timeSignature()
        bpm()
        swing()
        human()
        playStop()
        volume()
        palette()
        reset()
        database()
        export()
        demo()
        delete()
        checkAll()
        howto()
    }

}

/*
 * Shows chord qualities as toggle buttons, one right-aligned row per group from
 * noteHandler.chordDisplay(), and keeps each chord's on/off state as a boolean in the
 * "chordSetting" preferences, keyed by the chord string held in the button tag. setDefault copies
 * every chordSetting entry into the "userChord" preferences as a snapshot. callDefault writes that
 * snapshot back and rebuilds the buttons so their colors match. The preferences and editors must
 * be assigned in onCreate before setButtons runs, because the click handlers and both copy methods
 * use them.
 */
package com.alnetec.loopmaker.support.setting

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Demension
import com.alnetec.loopmaker.activity.RColor
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.note.NoteHandler

class PaletteChord : Setting() {

    internal lateinit var noteHandler: NoteHandler
    internal lateinit var chordSetting: SharedPreferences
    internal lateinit var chordEditor: SharedPreferences.Editor
    internal lateinit var quality: LinearLayout
    internal lateinit var btnScroll: HorizontalScrollView

    @SuppressLint("CommitPrefEdits")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_palette_chord)
        noteHandler = NoteHandler()
        quality = findViewById(R.id.qualityLayout)
        btnScroll = findViewById(R.id.btnScroll)
        // Both preference files and their editors are opened before setButtons, whose click
        // handlers read and write chordSetting.
        chordSetting = getSharedPreferences("chordSetting", Context.MODE_PRIVATE)
        chordEditor = chordSetting.edit()
        userSetting = getSharedPreferences("userChord", Context.MODE_PRIVATE)
        userEditor = userSetting.edit()

        setButtons()
        setNCall()
    }

    override fun setButtons(){

        // Clearing first lets callDefault rebuild the grid without adding duplicate rows.
        quality.removeAllViews()
        for (notes in noteHandler.chordDisplay()) {
            val line = LinearLayout(this)
            line.gravity = Gravity.CENTER_VERTICAL or Gravity.END
            quality.addView(line)
            for (note in notes) {
                val newButton = Button(this).apply {
                    setBackgroundResource(R.drawable.btn_quality)
                    textSize = Demension.qualityText
                    isAllCaps = false
                    setTextColor(Color.BLACK)
                    typeface = Typeface.DEFAULT_BOLD
                }
                line.addView(newButton)

                // The button is added before its layout params are read, because addView gives it
                // default params. Each button is a square one sixth of Gateway.HEIGHT on each
                // side, so a height of 1200 gives 200 by 200.
                val larIner: ViewGroup.LayoutParams = newButton.layoutParams
                larIner.height = Gateway.HEIGHT / 6
                larIner.width = Gateway.HEIGHT / 6
                newButton.layoutParams = larIner

                newButton.tag = note
                val qualityMap = noteHandler.qualityString(note)
                var noteQuality: String? = qualityMap["symbol_0"]
                // The label is the quality's symbol_0 entry, and an empty or missing symbol shows
                // as "M".
                if (noteQuality == "" || noteQuality == null) noteQuality = "M"
                newButton.text = RhinoUtil.fromHtml(noteQuality)
                // A chord with no stored key reads as false, so it starts unselected.
                if (chordSetting.getBoolean(note, false))
                    newButton.setTextColor(RColor.seleColor)
                else newButton.setTextColor(RColor.unSeleColor)

                newButton.setOnClickListener {
                    val button = it as Button
                    val chord: String = button.tag as String
                    // The toggle reads the stored value rather than the button, so preference and
                    // color stay in step. apply updates the in-memory value at once, so a quick
                    // second tap sees the new state.
                    val sele: Boolean = chordSetting.getBoolean(chord, false)
                    if (sele) {
                        chordEditor.putBoolean(chord, false)
                        chordEditor.apply()
                        button.setTextColor(RColor.unSeleColor)
                    } else {
                        chordEditor.putBoolean(chord, true)
                        chordEditor.apply()
                        button.setTextColor(RColor.seleColor)
                    }
                }
            }
        }
        val view = findViewById<HorizontalScrollView>(R.id.btnScroll)
        // Scroll once the new buttons have been laid out
        view.post { view.fullScroll(View.FOCUS_RIGHT) }
    }

    override fun setDefault() {
        val chord: MutableMap<String, *> = chordSetting.all
        for (entry in chord)
            // A value that is not a Boolean is saved as false.
            userEditor.putBoolean(entry.key, entry.value as? Boolean ?: false)

        userEditor.apply()
    }

    override fun callDefault() {
        // Only keys in the snapshot are overwritten, so a chord missing from userChord keeps its
        // current state.
        val default : MutableMap<String, *> = userSetting.all
        for (entry in default)
            chordEditor.putBoolean(entry.key, entry.value as? Boolean ?: false)

        chordEditor.apply()
        setButtons()
    }
}

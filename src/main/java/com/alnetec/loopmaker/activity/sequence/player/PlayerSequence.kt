package com.alnetec.loopmaker.activity.sequence.player

import android.graphics.Color
import android.widget.LinearLayout
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.sequence.SeqActivity
import com.alnetec.loopmaker.activity.sequence.SeqControl

/**
 * Sequence activity with a degree name table and note input.
 * */
class PlayerSequence : SeqActivity() {

	lateinit var noteLayout: LinearLayout
	val indiColor = Color.rgb(127, 255, 0)

	override fun setupActivity() {
		// Clearing first lets changePalette call this again without stacking duplicate views.
		findViewById<LinearLayout>(R.id.mainLayout).removeAllViews()	// remove all editing components

		// begin building UI
		noteName	= NoteName(this)	// track names part
		noteInput	= NoteInput(this)	// sequence input part
		noteEdit	= NoteEdit(this)
		seqControl	= SeqControl(this)	// sequence control part
	}

	override fun rebuildTable() {
		// Index 1 assumes noteLayout, added first by NoteName, sits at index 0.
		findViewById<LinearLayout>(R.id.mainLayout).removeViewAt(1) // remove note input table
		noteInput = NoteInput(this) // again create input table
	}

	/**
	 * Rebuilds the whole UI, so the name table reflects the current pattern.
	 */
	override fun changePalette() { setupActivity() }
}

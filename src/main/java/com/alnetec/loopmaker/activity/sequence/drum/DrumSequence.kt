package com.alnetec.loopmaker.activity.sequence.drum

import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.sequence.SeqActivity
import com.alnetec.loopmaker.activity.sequence.SeqControl

/**
 * Sequence activity for drum patterns.
 * */
class DrumSequence : SeqActivity() {

	/**
	 * Background is set only after super.onCreate has run.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		findViewById<RelativeLayout>(R.id.fullLayout).setBackgroundColor(Color.parseColor("#d7eafa"))
	}

	override fun setupActivity() {
		// Cleared first so Open, a demo or Reset builds one drum table, not another one below.
		findViewById<LinearLayout>(R.id.mainLayout).removeAllViews()
		drumInput = DrumInput(this)
		seqControl = SeqControl(this)
	}

	override fun rebuildTable() {
		drumInput.buildInputTable()
	}

	override fun changePalette() {
		// Drum settings change only when a sample pattern exists; the drum table is set up in
		// either case.
		if (samplePattern.isNotEmpty())
			drumInput.changeDrumFromSetting(samplePattern)
		drumInput.setupDrumTable()
	}

}

package com.alnetec.loopmaker.activity.sequence.player

import android.content.Context
import android.graphics.Color
import android.util.SparseArray
import android.widget.LinearLayout
import android.widget.TextView
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Alnetec
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.Degree
import com.alnetec.sequencer.infor.DegreeInfor
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.note.Octave
import java.util.TreeMap

/**
 * Build name table for degrees. One name slot is added for each shown degree.
 * This class also provides the indicator on/off switch.
 * */
class NoteName(context: Context) {

	/**
	 * The context must be a PlayerSequence; any other context throws ClassCastException here.
	 */
	private val activity = context as PlayerSequence	// main activity
	val degreeInfor = DegreeInfor(context)
	lateinit var degreeList: List<Degree>		// show degree list
	val indiSign = "indiSign"

	/** Constructors */
	init {
		// set basis layout configuration
		activity.noteLayout = LinearLayout(activity)
		activity.noteLayout.orientation = LinearLayout.VERTICAL
		activity.findViewById<LinearLayout>(R.id.mainLayout).addView(activity.noteLayout)

		// change degree data option in preferences
		if (activity.samplePattern.isNotEmpty())
			// Runs before the degree lists below are read.
			changeDegreePreOption(activity.samplePattern)

		// If APP_NAME matches none of the three apps, degreeList stays uninitialized and
		// buildNameTable throws.
		val app_NAME = Config.APP_NAME

		// prepare a degree show list main activity
		if (app_NAME == Alnetec.BA_LOOP) {
			var tempDegreeList = degreeInfor.bassDegreeList()
			tempDegreeList = tempDegreeList.filterTo(mutableListOf()) { it.show }
			degreeList = tempDegreeList
		} else if (app_NAME == Alnetec.KEY_LOOP) {
			var tempDegreeList = degreeInfor.keyboardDegreeList()
			tempDegreeList = tempDegreeList.filterTo(mutableListOf()) { it.show }
			degreeList = tempDegreeList
		} else if (app_NAME == Alnetec.GT_LOOP) {
			var tempDegreeList = degreeInfor.guitarDegreeList()
			tempDegreeList = tempDegreeList.filterTo(mutableListOf()) { it.show }
			degreeList = tempDegreeList
		}

		// build note name table, sizes and indicator
		buildNameTable()
		// Must follow buildNameTable so every slot, including the indicator slot, gets its height.
		setSize()
		// Needs the slot tagged indiSign from buildNameTable, or findViewWithTag returns null.
		indicator()
	}

	private fun indicator() {
		val indiView = activity.noteLayout.findViewWithTag<TextView>(indiSign)
		if (activity.INDICATOR_FLAG) {
			indiView.text = "On"
			indiView.setTextColor(activity.indiColor)
		} else {
			indiView.text = "Off"
			indiView.setTextColor(Color.WHITE)
		}

		indiView.setOnClickListener {
			val indicator = it as TextView
			if (activity.INDICATOR_FLAG) {
				activity.INDICATOR_FLAG = false
				indicator.text = "Off"
				indicator.setTextColor(Color.WHITE)
			} else {
				activity.INDICATOR_FLAG = true
				indicator.text = "On"
				indicator.setTextColor(activity.indiColor)
			}
			// The flag is kept under the "indicator" key; apply() writes it asynchronously.
			activity.prefsHandler.optionEditor.putBoolean("indicator", activity.INDICATOR_FLAG)
			activity.prefsHandler.optionEditor.apply()
		}

	}

	/** Change a set of degree preference according to given pattern
	 * @param pattern */
	fun changeDegreePreOption(pattern: TreeMap<BarChaser, SparseArray<PlayInfor>>) {
		val app_NAME = Config.APP_NAME
		var tempDegreeList: List<Degree>? = null
		if (app_NAME == Alnetec.BA_LOOP)
			tempDegreeList = degreeInfor.bassDegreeList()
		else if (app_NAME == Alnetec.KEY_LOOP)
			tempDegreeList = degreeInfor.keyboardDegreeList()
		else if (app_NAME == Alnetec.GT_LOOP)
			tempDegreeList = degreeInfor.guitarDegreeList()

		if (null != tempDegreeList) {
			// A set, so a degree used many times in the pattern is written only once.
			val copySet: HashSet<String> = HashSet<String>()
			for ((_, sparseChaser) in pattern) {
				val size = sparseChaser.size()
				for (i in 0..size-1) {
					var octave: Int
					var degree: Int = sparseChaser.keyAt(i)
					octave = sparseChaser.valueAt(i).octave

					// Degrees below STROKE are normalized to a degree and octave pair; the rest
					// always match at Octave.range_2.
					if (degree < Degree.STROKE) {
						val degreeSet = activity.generalizeDegreeOctave(degree, octave)
						degree = degreeSet[0]
						octave = degreeSet[1]
					} else
						octave = Octave.range_2

					var tempDegree: Degree? = null
					for (eachDegree in tempDegreeList)
						if (eachDegree.degree == degree
								&& eachDegree.octave == octave) {
							tempDegree = eachDegree
							break
						}

					// Notes without a matching degree are skipped.
					if (null != tempDegree)
						copySet.add(tempDegree.name)
				}
			}

			// Only sets true; degrees absent from the pattern keep their stored value.
			for (eachDegree in tempDegreeList)
				if (copySet.contains(eachDegree.name))
					activity.prefsHandler.degreeEditor.putBoolean(eachDegree.name, true)

			activity.prefsHandler.degreeEditor.apply()
		} else
			throw UninitializedPropertyAccessException("tempDegreeList")
	}

	/** Build one name slot for each shown degree, followed by an indicator slot. */
	fun buildNameTable() {
		for (eachDegree in degreeList) {
			val inflater = activity.layoutInflater
			val nameSlot = inflater.inflate(R.layout.slot_name_degree
					, activity.noteLayout, false) as TextView
			activity.noteLayout.addView(nameSlot)
			nameSlot.text = eachDegree.sign
			// Name slots carry their Degree as tag; the last slot carries the indiSign string
			// instead.
			nameSlot.tag = eachDegree
		}

		val inflater = activity.layoutInflater
		val nameSlot = inflater.inflate(R.layout.slot_name_degree
				, activity.noteLayout, false) as TextView
		activity.noteLayout.addView(nameSlot)
		nameSlot.tag = indiSign
	}

	/** Adjust the width of the name column and the height of its slots to the screen size */
	private fun setSize() {
		// Integer division, e.g. WIDTH 1080 gives 60, so the column is 120 wide; HEIGHT 1920 gives
		// (1920-274)/9 = 182.
		val _width	= Gateway.WIDTH/18
		val _height	= (Gateway.HEIGHT-Gateway.HEIGHT/7)/9
		activity.noteLayout.layoutParams.width	= _width*2

		val kids = activity.noteLayout.childCount
		for (i in 0..kids-1) {
			// The cast holds because buildNameTable adds only TextViews.
			val child = activity.noteLayout.getChildAt(i) as TextView
			child.layoutParams.height = _height
		} // end of children traversal
	} // end of control size charge

}

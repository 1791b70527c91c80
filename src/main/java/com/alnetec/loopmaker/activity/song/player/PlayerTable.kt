/*
 * Builds and runs the chord table of the song player: a grid of EditText slots in rows of four,
 * each tagged with a BarChaser position whose step follows activity.masterView (bar, beat, eighth
 * or sixteenth). Construction sizes the layout, wires the loop buttons and the view-mode radio
 * group, then builds the grid. setupChordTable inflates the rows, tags every slot in layout order
 * through getAllEditText, and only then fills chord text from activity.chordList, loop names from
 * activity.loopList and the repeat marker, all found by tag lookup. Focus listeners keep
 * focusedSlot and focusedChaser current for the delete and modify buttons, while indicatorRoll
 * highlights the playing slot after a delay.
 */
package com.alnetec.loopmaker.activity.song.player

import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Alnetec
import com.alnetec.loopmaker.activity.loop.LoopActivity
import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import com.alnetec.loopmaker.support.util.Code
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.midi.Timing.RESOLUTION
import com.alnetec.sequencer.rhythm.Duration
import com.alnetec.sequencer.rhythm.MasterView
import com.alnetec.sequencer.rhythm.MasterView.V_1
import com.alnetec.sequencer.rhythm.MasterView.V_4
import com.alnetec.sequencer.rhythm.MasterView.V_8
import com.alnetec.sequencer.rhythm.MasterView.V_16
import com.alnetec.sequencer.rhythm.Tick

/**
 * Silences deprecation warnings for calls such as the no-argument Handler constructor used in
 * indicatorRoll.
 */
@Suppress("DEPRECATION")

class PlayerTable(private val activity: PlayerSong) {
	/**
	 * Assigned only by the focus listener set in setIndicator; the delete button reads it to clear
	 * the loop label of the focused slot.
	 */
	lateinit var focusedSlot: EditText
	/**
	 * Slot highlighted by the previous indicatorRoll call, deselected on the next one.
	 */
	private var preSlot: EditText? = null
	lateinit var repeatBarSlot: EditText
	/**
	 * Running position used by getAllEditText while it walks the slots; setupChordTable resets
	 * these three to 1:1:0 after each walk so the next rebuild starts again at the first bar.
	 */
	private var t_Bar = 1
	private var t_Beat = 1
	private var t_Tick = 0

	/**
	 * Position 1:1:0, the starting value of the focus and modify chasers before any slot has
	 * gained focus.
	 */
	val firstChaser = BarChaser(1,1,0)
	var focusedChaser: BarChaser = firstChaser
	var preFocusChaser: BarChaser = firstChaser
	/**
	 * Position of the loop last sent to the modify screen: either the focused position or the
	 * nearest earlier loop; it keeps its old value when nothing is found.
	 */
	var modiChaser: BarChaser = firstChaser
	/**
	 * Tag of the slot marked as the repeat point, recomputed by showRepeatBar on every rebuild.
	 */
	private var repeatChaser: BarChaser? = firstChaser

	private fun setSize(){
		// the table takes a third of the screen width and the full height.
		activity.findViewById<View>(R.id.tableLayout).layoutParams.width = Gateway.WIDTH / 3
		activity.findViewById<View>(R.id.tableLayout).layoutParams.height = Gateway.HEIGHT
	}

	private fun setButtons(){
		addLoop()
		deleteLoop()
		modifyLoop()
		masetView()
	}

	/**
	 * Hidden in the CHORD_PROG app; otherwise opens LoopActivity, whose result comes back to the
	 * activity's onActivityResult under request code Code.ADD.
	 */
	private fun addLoop(){
		// launch ADD
		if (Config.APP_NAME == Alnetec.CHORD_PROG) {
			activity.findViewById<ImageButton>(R.id.addLoopBtn).visibility = View.GONE
		}else {
			activity.findViewById<ImageButton>(R.id.addLoopBtn).setOnClickListener {
				val intent = Intent(activity, LoopActivity::class.java)
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				activity.startActivityForResult(intent, Code.ADD)
			}
		}
	}

	private fun deleteLoop(){
		if (Config.APP_NAME == Alnetec.CHORD_PROG) {
			activity.findViewById<ImageButton>(R.id.delLoop).visibility = View.GONE
		}else {
			activity.findViewById<ImageButton>(R.id.delLoop).setOnClickListener {
				// Only a loop starting exactly at the focused slot is removed; the names of the other
				// loops grouped in that slot are written back.
				if (activity.loopList.containsKey(focusedChaser)) {
					activity.loopList.remove(focusedChaser)
					// The label is cleared here because attachPattern only writes labels at
					// positions that still hold loops; without it the removed name would stay on
					// screen, and with an empty loopList nothing would be rewritten at all.
					getLoopSlot(focusedSlot).text = null
					attachPattern()
					activity.updateFullChordList()
				}
			}
		}
	}

	private fun modifyLoop(){
		if (Config.APP_NAME == Alnetec.CHORD_PROG) {
			activity.findViewById<ImageButton>(R.id.modiLoop).visibility = View.GONE
		}else {
			activity.findViewById<ImageButton>(R.id.modiLoop).setOnClickListener {
				// An exact loop at the focused position wins; otherwise lowerEntry picks the
				// closest loop that starts earlier.
				var loopStr: String? = activity.loopList[focusedChaser]
				if(loopStr == null){
					// Example: loops at 1:1:0 and 5:1:0 with focus on an empty 3:2:0 gives the
					// 1:1:0 loop and modiChaser 1:1:0; focus before every loop gives null and the
					// warning toast.
					loopStr = if(activity.loopList.size != 0){
						// fall back to the nearest loop before the focused slot.
						val lower = activity.loopList.lowerEntry(focusedChaser)
						if (lower != null) {
							modiChaser = lower.key
							activity.loopList[modiChaser]
						} else {
							null
						}
					}else{
						null
					}
				}else{
					modiChaser = focusedChaser
				}

				if (loopStr != null) {
					// The loop data travels as the "loop" extra with action "modify", and the
					// result returns under Code.MODI.
					val intent = Intent(activity, PlayerSequence::class.java)
					intent.putExtra("loop", loopStr)
					intent.action = "modify"
					activity.startActivityForResult(intent, Code.MODI)
				} else {
					RhinoToast.rhinoToast(activity, RToast.WARNING,"Nothing Selected.")
				}
			}
		}
	}

	private fun masetView(){
		// radioGroup listener
		// set radio button checked.
		activity.findViewById<RadioButton>(activity.resources.getIdentifier(activity.masterView,"id",activity.packageName)).isChecked = true
		activity.findViewById<RadioGroup>(R.id.masterGroup).setOnCheckedChangeListener { group, checkedId ->

			when (checkedId) {
				R.id.v_1 -> activity.masterView = MasterView.V_1
				R.id.v_4 -> activity.masterView = MasterView.V_4
				R.id.v_8 -> activity.masterView = MasterView.V_8
				R.id.v_16 -> activity.masterView = MasterView.V_16
				else -> activity.masterView = MasterView.V_1
			}
			// keep the song info in sync with the view mode.
			activity.songInfor.masterView = activity.masterView
			// Every slot view is replaced here, so the rebuild comes before recoverFocus is given
			// the group.
			setupChordTable()
			activity.recoverFocus(group)
			activity.songInfor.masterView = activity.masterView
			// Persists the chosen mode; apply writes the preferences asynchronously.
			activity.prefsHandler.optionEditor.putString("masterView", activity.masterView)
			activity.prefsHandler.optionEditor.apply()
		}
	}

	/**
	 * Worked example: V_4 with tableBar 8 gives 32 slots in 8 rows; V_1 with tableBar 2 gives 2,
	 * raised to 4, so one row.
	 */
	fun setupChordTable()  {
		// clear all table
		activity.findViewById<LinearLayout>(R.id.chordTable).removeAllViews()
		activity.updateFullChordList()

		var firstView = 1
		val str = activity.masterView
		when {
			str == V_1 -> {
				firstView = 1
			}
			str == V_4 -> {
				firstView = 4
			}
			str == V_8 -> {
				firstView = 8
			}
			str == V_16 -> {
				firstView = 16
			}
		}
		var tableView = firstView * activity.tableBar // how many views for one table.
		tableView = if (tableView < 4) 4 else tableView

		// get the number of lines for bars
		val lines = Math.ceil((tableView / 4.toDouble())).toInt()

		for (i in 0 until lines) {

			val rowView = activity.layoutInflater.inflate(R.layout.row_bar, activity.findViewById(R.id.chordTable), false)
			val linearRow = rowView as LinearLayout
			activity.findViewById<LinearLayout>(R.id.chordTable).addView(linearRow)
			// Each row always holds four slot_bar layouts, so a row is four bars in V_1 and one
			// bar of beats in V_4.
			for (j in 0..3) { // one bar
				val ll = activity.layoutInflater.inflate(R.layout.slot_bar, linearRow, false)
				linearRow.addView(ll as LinearLayout)
			}
		}
		//set the chords for each table.
		val chordSlot = activity.findViewById<LinearLayout>(R.id.chordTable)
		getAllEditText(chordSlot)
		t_Bar = 1
		t_Beat = 1
		t_Tick = 0
		// Chords, loop names and the repeat marker all look slots up by tag, so they must run
		// after getAllEditText has tagged them.
		attachChords()
		attachPattern()
		showRepeatBar()
	}

	/**
	 * Depth-first walk: nested LinearLayouts are entered, and each EditText gets a unique
	 * generated id (needed by findViewById in the focus listener), no key listener so it cannot be
	 * typed into, a BarChaser tag from the running counters, and the indicator background and
	 * focus listener.
	 */
	private fun getAllEditText(v: LinearLayout):Unit{
		val count = v.childCount
		for (i in 0 until count) {
			val child = v.getChildAt(i)
			if(child is LinearLayout) {
				getAllEditText(child)
			}
			else if(child is EditText) {
				child.id = View.generateViewId()
				child.keyListener = null
				when{
					activity.masterView == V_1->{
						child.tag = BarChaser(t_Bar, t_Beat, t_Tick)
						setIndicator(child)
						// Bar numbers appear only on bars 1, 5, 9 and so on, the first slot of
						// each row; attachChords later overwrites this text where a chord exists.
						if (t_Bar % 4 == 1) {
							child.setText(t_Bar.toString())
						}
						t_Bar += 1
					}
					activity.masterView == V_4->{
						child.tag = BarChaser(t_Bar, t_Beat, t_Tick)
						setIndicator(child)
						// Beats always wrap after 4, even in 3/4; the fourth-beat slots keep their
						// tags but are hidden, so every bar still occupies four beat columns.
						if(activity.beatNum==3&&t_Beat>activity.beatNum){
							child.visibility=View.GONE
						}
						if(t_Beat==1) {
							child.setText(t_Bar.toString())
						}
						t_Beat++
						if (t_Beat > 4) {
							t_Beat = 1
							t_Bar++
						}
					}
					activity.masterView == V_8->{
						child.tag = BarChaser(t_Bar, t_Beat, t_Tick)
						setIndicator(child)
						if(activity.beatNum==3&&t_Beat>activity.beatNum){
							child.visibility=View.GONE
						}
						if(t_Beat==1 && t_Tick==0) {
							child.setText(t_Bar.toString())
						}
						// The tick advances by Duration._8 per slot, and the beat moves on only
						// once it reaches RESOLUTION.
						t_Tick += Duration._8
						if (t_Tick >= RESOLUTION) {
							t_Tick = 0
							t_Beat++
							if (t_Beat > 4) {
								t_Beat = 1
								t_Bar++
							}
						}
					}
					activity.masterView == V_16->{
						child.tag = BarChaser(t_Bar, t_Beat, t_Tick)
						setIndicator(child)
						if(activity.beatNum==3&&t_Beat>activity.beatNum){
							child.visibility=View.GONE
						}
						if(t_Beat==1 && t_Tick==0) {
							child.setText(t_Bar.toString())
						}
						t_Tick += Duration._16
						if (t_Tick >= RESOLUTION) {
							t_Tick = 0
							t_Beat++
							if (t_Beat > 4) {
								t_Beat = 1
								t_Bar++
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Relies on the slot_bar layout placing the loop-name TextView at index 1 of the slot's
	 * parent; reordering that layout breaks the cast.
	 */
	fun getLoopSlot(chordSlot: View):TextView{
		val barRow = chordSlot.parent as LinearLayout
		return barRow.getChildAt(1) as TextView
	}

	/**
	 * On focus gain, stores the slot and its position, shows a bar:beat hint if the slot has no
	 * chord and turns its loop label red; on loss, clears the hint and restores black.
	 */
	internal fun setIndicator(chordSlot: EditText) {
		chordSlot.setBackgroundResource(R.drawable.indicator)
		// change color of loop when the chord is focused.
		chordSlot.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
			val loopSlot = getLoopSlot(view)
			if (hasFocus) {
				// get focused slot and chaser by tag.
				focusedSlot = activity.findViewById(view.id)
				focusedChaser = view.tag as BarChaser
				// show hint for focused slot when no chord was in this slot.
				if(activity.chordList[focusedChaser]==null){
					// The hint omits the tick, so both eighth slots of one beat show the same
					// text, for example "3:2".
					focusedSlot.hint = "${focusedChaser.bar}:${focusedChaser.beat}"
				}
				loopSlot.setTextColor(Color.RED)
			} else {
				preFocusChaser = view.tag as BarChaser
				if(activity.chordList[preFocusChaser]==null){
					focusedSlot.hint = null
				}
				loopSlot.setTextColor(Color.BLACK)
			}
		}
	}

	/**
	 * chordList is walked in key order; consecutive chords in the same bar, beat or eighth are
	 * joined into one string, which is flushed into the slot of that group when the group changes
	 * or the last key is reached.
	 */
	fun attachChords(){

		var prevChaser: BarChaser? = null
		var chordSum = StringBuilder()
		when{
		// for bar view
			activity.masterView == V_1->{
				// Example: chords at 2:1:0, 2:3:0 and 4:1:0 put the first two into slot 2:1:0 and
				// the last into 4:1:0.
				for (chaser in activity.chordList.keys) {
					if(prevChaser == null){
						chordSum = getStringBuilder(chordSum,chaser)
						prevChaser = chaser
					}else{
						if(prevChaser.equalsBar(chaser)){
							chordSum = getStringBuilder(chordSum,chaser)
						}else{
							val setBar = prevChaser.bar

							// findViewWithTag compares tags with equals, so the lookup depends on
							// BarChaser equality; positions outside the table find no slot and are
							// skipped.
							val slot: EditText? = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(BarChaser(setBar,1,0))
							slot?.setText(RhinoUtil.fromHtml(chordSum.toString().trim()))

							chordSum = StringBuilder()
							chordSum = getStringBuilder(chordSum,chaser)
							prevChaser = chaser
						}
					}
					// for last chaser
					if(chaser==activity.chordList.lastKey()){
						val setBar = prevChaser.bar

						val slot: EditText? = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(BarChaser(setBar,1,0))
						slot?.setText(RhinoUtil.fromHtml(chordSum.toString().trim()))
					}
				}
			}
		// for beat view
			activity.masterView == V_4->{
				for (chaser in activity.chordList.keys) {
					if(prevChaser == null){
						chordSum = getStringBuilder(chordSum,chaser)
						prevChaser = chaser
					}else{
						if(prevChaser.equalsBeat(chaser)){
							chordSum = getStringBuilder(chordSum,chaser)
						}else{
							val setBar = prevChaser.bar
							val setBeat = prevChaser.beat
							val slot: EditText? = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(BarChaser(setBar,setBeat,0))
							slot?.setText(RhinoUtil.fromHtml(chordSum.toString().trim()))

							chordSum = StringBuilder()
							chordSum = getStringBuilder(chordSum,chaser)
							prevChaser = chaser
						}
					}
					// for last chaser
					if(chaser==activity.chordList.lastKey()){
						val setBar = prevChaser.bar
						val setBeat = prevChaser.beat
						val slot: EditText? = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(BarChaser(setBar,setBeat,0))
						slot?.setText(RhinoUtil.fromHtml(chordSum.toString().trim()))
					}
				}
			}
		// for 8:th view
			activity.masterView == V_8->{
				for (chaser in activity.chordList.keys) {
					if(prevChaser == null){
						chordSum = getStringBuilder(chordSum,chaser)
						prevChaser = chaser
					}else{
						if(prevChaser.equals8th(chaser)){
							chordSum = getStringBuilder(chordSum,chaser)
						}else{
							val setBar = prevChaser.bar
							val setBeat = prevChaser.beat
							// the eighth slot that holds the tick: 0 for the first half of the beat, 240 for the second
							val setTick = if (prevChaser.tick < Tick._240) 0 else Tick._240

							val slot: EditText? = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(BarChaser(setBar,setBeat,setTick))
							slot?.setText(RhinoUtil.fromHtml(chordSum.toString().trim()))

							chordSum = StringBuilder()
							chordSum = getStringBuilder(chordSum,chaser)
							prevChaser = chaser
						}
					}
					// for last chaser
					if(chaser==activity.chordList.lastKey()){
						val setBar = prevChaser.bar
						val setBeat = prevChaser.beat
						val setTick = if (prevChaser.tick < Tick._240) 0 else Tick._240
						val slot: EditText? = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(BarChaser(setBar,setBeat,setTick))
						slot?.setText(RhinoUtil.fromHtml(chordSum.toString().trim()))
					}
				}
			}
			activity.masterView == V_16->{
				for (chaser in activity.chordList.keys) {
					// No grouping here: each chord goes to the slot tagged with its exact
					// position, so a chord off the sixteenth grid finds no slot.
					chordSum = getStringBuilder(StringBuilder(),chaser)
					val slot: EditText? = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(chaser)
					slot?.setText(RhinoUtil.fromHtml(chordSum.toString().trim()))
				}
			}
		}
	}

	/**
	 * Appends the chord text and a trailing space to the given builder and returns that same
	 * builder; a position with no chord leaves it unchanged.
	 */
	private fun getStringBuilder(chordSum: StringBuilder,find:BarChaser):StringBuilder{
		val chordInfor = activity.chordList[find] ?: return chordSum
		val root = chordInfor.root
		val quality = chordInfor.quality
		val bass = chordInfor.bass
		val rhythm = chordInfor.rhythm
		chordSum.append(activity.noteHandler.getStringForChord(root, quality, bass, rhythm))
		chordSum.append(" ")
		return chordSum
	}

	/**
	 * Same grouping as attachChords, applied to loop names written into the label beside each
	 * slot; in V_16 only identical positions are grouped.
	 */
	private fun attachPattern() {
		var prevChaser: BarChaser? = null
		var chordSum: StringBuilder? = null
		for ((chaser, value) in activity.loopList) {
			if (prevChaser == null) {
				chordSum = StringBuilder()
				val loopName = activity.dataHandler.getStringInforFromLoop(value,JsonKeys.LOOP_NAME)
				chordSum.append(loopName)
				chordSum.append(" ")
				prevChaser = chaser
			} else {
				val equal = when {
					activity.masterView == V_1->prevChaser.equalsBar(chaser)
					activity.masterView == V_4->prevChaser.equalsBeat(chaser)
					activity.masterView == V_8->prevChaser.equals8th(chaser)
					activity.masterView == V_16->prevChaser == chaser
					else -> false
				}
				if (equal) {
					val pattern = activity.dataHandler.getStringInforFromLoop(value,JsonKeys.LOOP_NAME)
					// Not null here because the first entry always creates the builder.
					chordSum!!.append(pattern)
					chordSum.append(" ")
				} else {
					val setBar = prevChaser.bar
					val setBeat = prevChaser.beat
					val setTick = prevChaser.tick
					var slot: EditText? = null
					when{
						activity.masterView==V_1->{
							slot = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(
								BarChaser(
									setBar,
									1,
									0
								)
							)
						}

						activity.masterView==V_4->{
							slot = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(
								BarChaser(
									setBar,
									setBeat,
									0
								)
							)
						}
						activity.masterView==V_8-> {
							slot = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(
								BarChaser(
									setBar,
									setBeat,
									if (setTick < Tick._240) 0 else Tick._240
								)
							)
						}
						activity.masterView==V_16-> {
							slot = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(
								BarChaser(
									setBar,
									setBeat,
									setTick
								)
							)
						}
					}

					if (slot != null) {
						val loopText = getLoopSlot(slot)
						loopText.text = chordSum!!.toString().trim()
					}
					chordSum = StringBuilder()
					chordSum.append(activity.dataHandler.getStringInforFromLoop(value,JsonKeys.LOOP_NAME))
					chordSum.append(" ")
					prevChaser = chaser
				}
			}
			// for last loop pattern
			if (chaser == activity.loopList.lastKey()) {
				val setBar = prevChaser.bar
				val setBeat = prevChaser.beat
				val setTick = prevChaser.tick
				var slot: EditText? = null
				when{
					activity.masterView==V_1->{
						slot = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(
							BarChaser(
								setBar,
								1,
								0
							)
						)
					}

					activity.masterView==V_4->{
						slot = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(
							BarChaser(
								setBar,
								setBeat,
								0
							)
						)
					}
					activity.masterView==V_8-> {
						slot = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(
							BarChaser(
								setBar,
								setBeat,
								if (setTick < Tick._240) 0 else Tick._240
							)
						)
					}
					activity.masterView==V_16-> {
						slot = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(
							BarChaser(
								setBar,
								setBeat,
								setTick
							)
						)
					}
				}
				if (slot != null) {
					val loopText =  getLoopSlot(slot)
					loopText.text = chordSum.toString().trim()
				}
			}
		}
	}

	/**
	 * Marks the last slot of activity.repeatBar for the current mode; for example repeatBar 8 and
	 * beatNum 3 in V_4 gives 8:3:0.
	 */
	fun showRepeatBar(){
		when{
			activity.masterView==V_1->{
				repeatChaser = BarChaser(activity.repeatBar, 1, 0)
			}
			(activity.masterView==V_4)->{
				repeatChaser = BarChaser(activity.repeatBar, activity.beatNum, 0)
			}
			(activity.masterView==V_8)->{
				repeatChaser = BarChaser(activity.repeatBar, activity.beatNum, Tick._240)
			}
			(activity.masterView==V_16)->{
				repeatChaser = BarChaser(activity.repeatBar, activity.beatNum, Tick._360)
			}
		}

		// When no slot carries that tag the lookup yields null and the assignment throws; the
		// catch keeps the rebuild from failing and leaves repeatBarSlot as it was.
		try{
			repeatBarSlot = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(repeatChaser)
			repeatBarSlot.setBackgroundResource(R.drawable.repeat)
		}catch(e:Exception){e.printStackTrace()}

	}

	/**
	 * Posts to a Handler on the calling thread's Looper, delayed by Timing.delay_Millis(), then
	 * moves the selection to the slot at the given playback position and updates the bar and beat
	 * counters.
	 */
	fun indicatorRoll(seqBar:Int,seqBeat:Int,seqTick:Int){
		Handler().postDelayed({

			// remove previous indication
			if (preSlot != null){
				preSlot?.isSelected = false
			}

			var slot: EditText? = null
			when {
				activity.masterView == V_1 -> {
					slot = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(
						BarChaser(
							seqBar,
							1,
							0
						)
					)
				}
				activity.masterView == V_4 -> {
					slot = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(
						BarChaser(
							seqBar,
							seqBeat,
							0
						)
					)
				}
				activity.masterView == V_8 -> {
					when {
						// In eighth view, the first half of a beat maps to tick 0 and the second
						// half to Tick._240; a tick of RESOLUTION or more leaves slot null.
						seqTick < RESOLUTION / 2 -> {
							slot = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(
								BarChaser(
									seqBar,
									seqBeat,
									0
								)
							)
						}
						seqTick < RESOLUTION -> {
							slot = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(
								BarChaser(
									seqBar,
									seqBeat,
									Tick._240
								)
							)
						}
					}
				}
				activity.masterView == V_16 -> {
					slot = activity.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(
						BarChaser(
							seqBar,
							seqBeat,
							seqTick
						)
					)
				}
			}
			try {
				if (slot!=null) {
					slot.isSelected = true
				}
				// Updated even when null, so a position with no slot leaves nothing to deselect
				// next time.
				preSlot = slot
			} catch (e: Exception) {
				e.printStackTrace()
			}
			if (seqBeat == 1) {
				// Bars below 1 are shown one lower: seqBar 0 shows "-1" and seqBar -1 shows "-2".
				// The bar text only changes on beat 1.
				val bar = if (seqBar < 1) (seqBar - 1).toString() else seqBar.toString()
				activity.findViewById<TextView>(R.id.barTv).text = bar
			}
			activity.findViewById<TextView>(R.id.countTv).text = seqBeat.toString()
		}, Timing.delay_Millis())
	}

	/**
	 * Kotlin runs property initializers and init blocks in declaration order, so this block,
	 * placed last, sees every chaser field already set.
	 */
	init {
		// size the table layout on screen.
		setSize()
		// add, delete, modify
		setButtons()
		// build the chord table for the current view mode.
		setupChordTable()
	}
}

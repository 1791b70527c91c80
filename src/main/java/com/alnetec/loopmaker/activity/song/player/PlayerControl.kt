/*
 * Wires the bottom control panel of the PlayerSong screen: it sizes the control cells and attaches
 * handlers for transposing, slash input, syncopation and delay tags, table length, repeat bar,
 * pre-count and input sound. All setup runs once from the init block. Every handler reads and
 * writes state held on the activity (chordList, tableBar, repeatBar, preCount, flags), then asks
 * activity.playerTable to rebuild or redraw. Chord edits put a new ChordInfor into chordList under
 * the same slot instead of changing the old one. Option changes are saved through
 * prefsHandler.optionEditor under keys such as tableBar and preCount.
 */
package com.alnetec.loopmaker.activity.song.player

import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnTouchListener
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Control
import com.alnetec.sequencer.infor.ChordInfor

class PlayerControl(context: Context): Control(context) 	{
    
	/**
	 * The passed context must be a PlayerSong, or this cast throws when the object is constructed.
	 */
	private val activity: PlayerSong = context as PlayerSong
	
	/**
	 * Each step looks views up on the activity, so its layout must already be set when this object
	 * is created.
	 */
	init {
		setSize()
		transpose()
		slash()
		syncopation()
		tableBar()
		repeatBar()
		preCount()
		inputType()
		panic()
	}
	
	private fun setSize() {
		// Every direct child of each LinearLayout row in panelBottom, except RadioGroups, gets a
		// centered cell one twelfth of Gateway.WIDTH wide and one seventh of Gateway.HEIGHT tall.
		// For example, 1200 by 700 gives 100 by 100 cells, and integer division drops any
		// remainder.
		this.activity.let {
		
			//	setup size of control items
			val wCt = Gateway.WIDTH / 12
			val hCt = Gateway.HEIGHT / 7
			
			// Children of panelBottom that are not LinearLayouts keep their own size. Row children
			// have LinearLayout parents, so their params can be cast to LinearLayout.LayoutParams.
			for (i in 0 until it.findViewById<LinearLayout>(R.id.panelBottom).childCount) {
				val iL = it.findViewById<LinearLayout>(R.id.panelBottom).getChildAt(i)
				if (iL is LinearLayout) {
					for (j in 0 until iL.childCount) {
						val jV: View? = iL.getChildAt(j)
						if (jV != null && jV !is RadioGroup) {
							val jLp = jV.layoutParams as LinearLayout.LayoutParams
							jLp.width = wCt
							jLp.height = hCt
							jLp.gravity = Gravity.CENTER
							jV.layoutParams = jLp
						}
					}
				}
			}
			// Brings the control strip back to its left edge so the first controls show.
			it.findViewById<HorizontalScrollView>(R.id.ctrScroll).fullScroll(View.FOCUS_LEFT)
		}
	}
	
	private fun transpose() {
    	
		this.activity.let {
			// Both arrows go through transposeTable with +1 or -1, then hand focus back through
			// recoverFocus.
			it.findViewById<ImageButton>(R.id.trans_up).setOnClickListener(object: OnClickListener {
				override fun onClick(v: View) {
					transposeTable(1)
					it.recoverFocus(v)
				}
			})
			it.findViewById<ImageButton>(R.id.trans_down).setOnClickListener(object: OnClickListener {
				override fun onClick(v: View) {
					transposeTable(-1)
					it.recoverFocus(v)
				}
			})
		}
	}
	
	/**
	 * Shifts the root and bass of every chord in chordList by one half step: up for 1, down for
	 * -1. Any other flag writes each entry back unchanged. Note spelling follows
	 * activity.NOTE_FALG, quality and rhythm are kept, and the table is rebuilt once after the
	 * loop.
	 */
	internal fun transposeTable(transFlag: Int) {
		
		this.activity.let {
			it.chordList.entries.forEach { (oChSlot, oChInfor) ->
				oChInfor.let {
					var nRoot = oChInfor.root
					val nQuality = oChInfor.quality
					var nBass = oChInfor.bass
					val nRhythm = oChInfor.rhythm
					
					if (transFlag==1) {
						nRoot = this.activity.noteHandler.upHalfStep(nRoot, this.activity.NOTE_FALG)
						nBass = this.activity.noteHandler.upHalfStep(nBass, this.activity.NOTE_FALG)
					} else if (transFlag==-1) {
						nRoot = this.activity.noteHandler.downHalfStep(nRoot, this.activity.NOTE_FALG)
						nBass = this.activity.noteHandler.downHalfStep(nBass, this.activity.NOTE_FALG)
					}
					
					this.activity.chordList.put(oChSlot, ChordInfor(nRoot, nQuality, nBass, nRhythm))
					
				}
            }

			it.playerTable.setupChordTable()
		}
	}
	
	private fun slash() {
	
		this.activity.let {
			//	slash button
			it.findViewById<Button>(R.id.slash_btn).setOnTouchListener(object: OnTouchListener {
				override fun onTouch(view: View, event: MotionEvent): Boolean {
					if (event.action == MotionEvent.ACTION_DOWN) {
						it.SLASH_FALG = true
					} else if (event.action == MotionEvent.ACTION_CANCEL) {
						it.SLASH_FALG = false
					} else if (event.action == MotionEvent.ACTION_UP) {
						// The click is raised by hand on lift. Returning false leaves the event
						// unconsumed, so the button's own touch handling still runs.
						view.performClick()
						it.SLASH_FALG = false
					}
					return false
				}
			})
		}
	}
	
	private fun syncopation() {
    	
		this.activity.let {
			it.findViewById<ImageButton>(R.id.syncoBtn).setOnClickListener(object: OnClickListener {
				override fun onClick(v: View) {
					// A tag is toggled only when the activity reports the focused slot as filled
					// or as a rest.
					if (it.checkFilled() || it.checkRest()) {
						inputSyncoTag()
					}
				}
			})
			it.findViewById<ImageButton>(R.id.delayBtn).setOnClickListener(object: OnClickListener {
				override fun onClick(v: View) {
					if (it.checkFilled() || it.checkRest()) {
						inputDelayTag()
					}
				}
			})
		}
	}
	
	/**
	 * Toggles the syncopation tag in the rhythm of the chord at the focused chaser, and does
	 * nothing if no chord is stored there. After the entry is replaced, the full chord list is
	 * recomputed before chords are reattached, so the table draws the new rhythm.
	 */
	internal fun inputSyncoTag() {
    	
		this.activity.let {
			val chInfor = it.chordList[it.playerTable.focusedChaser]
			if (chInfor != null) {
				val root = chInfor.root
				val quality = chInfor.quality
				val bass = chInfor.bass
				val rhythm = chInfor.rhythm
				val nRhythm = this.activity.noteHandler.switchSyncoTag(rhythm)
				this.activity.chordList[this.activity.playerTable.focusedChaser] = ChordInfor(root, quality, bass, nRhythm)
				it.updateFullChordList()
				it.playerTable.attachChords()
			}
		}
	}
	
	/**
	 * Same flow as inputSyncoTag, but it switches the delay tag.
	 */
	internal fun inputDelayTag() {
    	
		this.activity.let {
			val chInfor = it.chordList[it.playerTable.focusedChaser]
			if (chInfor != null) {
				val root = chInfor.root
				val quality = chInfor.quality
				val bass = chInfor.bass
				val rhythm = chInfor.rhythm
				val nRhythm = this.activity.noteHandler.switchDelayTag(rhythm)
				this.activity.chordList[this.activity.playerTable.focusedChaser] = ChordInfor(root, quality, bass, nRhythm)
				it.updateFullChordList()
				it.playerTable.attachChords()
			}
		}
	}
	
	private fun tableBar() {
		// The edit box is pre-filled only when the stored count is above 8. Otherwise it keeps its
		// layout text until the popup is opened.
		this.activity.let {
			//	set table bar
			if(it.tableBar > 8) {
				it.findViewById<EditText>(R.id.tableBarEt).setText(it.tableBar.toString())
			}
			it.findViewById<EditText>(R.id.tableBarEt).setImeOptions(EditorInfo.IME_ACTION_DONE)
			it.findViewById<Button>(R.id.tableBarView).text = it.tableBar.toString()
			
			// Done or Enter applies the typed bar count, and empty input is ignored. The table is
			// never shorter than repeatBar: typing 4 with repeatBar 6 sets tableBar to 6.
			// Returning false keeps the default IME handling.
			it.findViewById<EditText>(R.id.tableBarEt).setOnEditorActionListener {
													v, actionId, event ->
				if (actionId == EditorInfo.IME_ACTION_DONE || 
					event?.keyCode == KeyEvent.KEYCODE_ENTER) {
					
					val input = v.text.toString()
					
					if (input.isNotEmpty()) {
						val nBar = input.toInt()
						it.tableBar = nBar
						
						if(it.repeatBar > nBar) {
							it.tableBar = it.repeatBar
						}
						
						it.findViewById<Button>(R.id.tableBarView).text = it.tableBar.toString()
						it.findViewById<LinearLayout>(R.id.songBarPop).visibility = View.GONE
						// The rebuild follows the tableBar change so the table uses the new
						// length, and the value is then saved under tableBar.
						it.playerTable.setupChordTable()
						it.recoverFocus(v)
						it.prefsHandler.optionEditor.putInt("tableBar", it.tableBar)
						it.prefsHandler.optionEditor.apply()
					}
				}
				false
			}
			
			// Toggles the bar popup, and when opening it refreshes the edit box with the current
			// count.
			it.findViewById<Button>(R.id.tableBarView).setOnClickListener(object: OnClickListener {
				override fun onClick(v: View) {
					if(it.findViewById<LinearLayout>(R.id.songBarPop).visibility == View.VISIBLE) {
						it.findViewById<LinearLayout>(R.id.songBarPop).visibility = View.GONE
					}
					else {
						it.findViewById<EditText>(R.id.tableBarEt).setText(it.tableBar.toString())
						it.findViewById<LinearLayout>(R.id.songBarPop).visibility = View.VISIBLE
					}
				}
			})
			
			// Wires the preset entries inside the popup before it is hidden.
			setTableBar(it.findViewById<LinearLayout>(R.id.songBarPop))
			
			it.findViewById<LinearLayout>(R.id.songBarPop).visibility = View.GONE
		}
	}
	
	/**
	 * Each child of the popup must be a LinearLayout row, or the cast throws. Each TextView in a
	 * row, Buttons included, becomes a preset whose trimmed text is parsed as the bar count. It is
	 * applied with the same repeatBar floor, rebuild and saving as the edit box.
	 */
	private fun setTableBar(tableBarPop: LinearLayout) {
    	
		this.activity.let {
			for (i in 0 until tableBarPop.childCount) {
				val iBar = tableBarPop.getChildAt(i) as LinearLayout
				for (j in 0 until iBar.childCount) {
					val jView = iBar.getChildAt(j)
					if (jView is TextView) {
						jView.setOnClickListener(object: OnClickListener {
							override fun onClick(v: View) {
								val num = jView.text.toString()

								val input = num.trim()

								if (input.length > 0) {
									val nBar = Integer.parseInt(input)
									it.tableBar = nBar
									
									if(it.repeatBar > nBar) {
										it.tableBar = it.repeatBar
									}
									
									it.findViewById<Button>(R.id.tableBarView).text = it.tableBar.toString()
									tableBarPop.visibility = View.GONE
									it.playerTable.setupChordTable()
									it.recoverFocus(v)
									it.prefsHandler.optionEditor.putInt("tableBar", it.tableBar)
									it.prefsHandler.optionEditor.apply()
								}
							}
						})
					}
				}
			}
		}
	}
	
	private fun repeatBar() {
    	
		this.activity.let {
			// Marks the focused chaser's bar as the repeat bar. The old repeat slot's background
			// is reset first, and a NullPointerException there is printed while the rest still
			// runs. A repeat bar past the table end grows the table: repeat at 12 with tableBar 8
			// gives tableBar 12. The value goes to songInfor before the chord list is refreshed
			// and the marker is shown.
			it.findViewById<ImageButton>(R.id.confirmLast).setOnClickListener(object: OnClickListener {
				override fun onClick(v: View) {
					try {
						val preBar = it.playerTable.repeatBarSlot
						preBar.setBackgroundResource(R.drawable.indicator)
					} catch (e: NullPointerException) {
						e.printStackTrace()
					}
					
					it.repeatBar = it.playerTable.focusedChaser.bar
					if(it.repeatBar > it.tableBar) {
						it.tableBar = it.repeatBar
						it.findViewById<EditText>(R.id.tableBarEt).setText(it.tableBar.toString())
						it.playerTable.setupChordTable()
						it.recoverFocus(it.findViewById<EditText>(R.id.tableBarEt))
					}
					
					it.songInfor.repeatBar = it.repeatBar
					it.updateFullChordList()
					it.playerTable.showRepeatBar()
				}
			})
		}
	}
	
	/**
	 * Shows preCount on its button and checks the radio button whose id name is preBar plus the
	 * count, found by name at runtime. It is checked before the listener is attached, so this
	 * first selection does not fire onCheckedChanged or save anything.
	 */
	private fun preCount() {
    	
		this.activity.let {
			it.findViewById<Button>(R.id.preBarView).text = it.preCount.toString()
			val preBarsId = "preBar"+it.preCount.toString()
			val preBar = it.findViewById<RadioButton>(it.resources.getIdentifier(preBarsId, "id", it.packageName))
			preBar.isChecked = true
			it.findViewById<Button>(R.id.preBarView).setOnClickListener(object: OnClickListener {
				override fun onClick(v: View) {
					if(it.findViewById<LinearLayout>(R.id.preBarPop).visibility == View.VISIBLE) {
						it.findViewById<LinearLayout>(R.id.preBarPop).visibility = View.GONE
					}
					else {
						it.findViewById<LinearLayout>(R.id.preBarPop).visibility = View.VISIBLE
					}
				}
			})
			it.findViewById<RadioGroup>(R.id.preBarGroup).setOnCheckedChangeListener(object: RadioGroup.OnCheckedChangeListener {
				override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
					// preBar0, preBar1 and preBar2 map to 0, 1 and 2, and any other checked id
					// also gives 2. Each choice closes the popup and is saved under preCount.
					if(checkedId == R.id.preBar0) {
						it.preCount = 0
					}
					else if(checkedId == R.id.preBar1) {
						it.preCount = 1
					}
					else if(checkedId == R.id.preBar2) {
						it.preCount = 2
					}
					else {
						it.preCount = 2
					}
					it.findViewById<Button>(R.id.preBarView).text = it.preCount.toString()
					it.findViewById<LinearLayout>(R.id.preBarPop).visibility = View.GONE
					it.recoverFocus(group)
					it.prefsHandler.optionEditor.putInt("preCount", it.preCount)
					it.prefsHandler.optionEditor.apply()
				}
			})
			it.findViewById<LinearLayout>(R.id.preBarPop).visibility = View.GONE
		}
	}
	
	@Suppress("unused")
	fun inputType() {
    	
		this.activity.let {
			it.findViewById<Button>(R.id.inputTypeBtn).setOnClickListener(object: OnClickListener {
				override fun onClick(v: View) {
					if(it.findViewById<LinearLayout>(R.id.inputTypePop).visibility == View.VISIBLE) {
						it.findViewById<LinearLayout>(R.id.inputTypePop).visibility = View.GONE
					}
					else {
						it.findViewById<LinearLayout>(R.id.inputTypePop).visibility = View.VISIBLE
					}
				}
			})
			// Uses the same name lookup as pre-count, with inputSound_ plus the stored value,
			// checked before the listener is set.
			val inputSoundId = "inputSound_"+it.bassChordInputSound.toString()
			val inputSound = it.findViewById<RadioButton>(it.resources.getIdentifier(inputSoundId, "id", it.packageName))
			inputSound.isChecked = true
			it.findViewById<RadioGroup>(R.id.inputSoundGroup).setOnCheckedChangeListener(object: RadioGroup.OnCheckedChangeListener {
				override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
					// inputSound_0 selects simu and inputSound_1 selects indi, saved as an Int
					// under inputSound. Any other id leaves the value unchanged but still saves
					// it.
					if(checkedId == R.id.inputSound_0) {
						it.bassChordInputSound = PlayerSong.InputSound.simu
					}
					else if(checkedId == R.id.inputSound_1) {
						it.bassChordInputSound = PlayerSong.InputSound.indi
					}
					it.prefsHandler.optionEditor.putInt("inputSound", it.bassChordInputSound)
					it.prefsHandler.optionEditor.apply()
				}
			})
		}
	}
	
	fun panic() {
		this.activity.let {
			val panicBtn = it.findViewById<Button>(R.id.panicBtn)
			panicBtn.setOnClickListener { }
		}
	}
	
}

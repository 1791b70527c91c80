/*
 * Edits and plays a song laid out as bars, beats and ticks, holding chords in chordList and loop
 * patterns in loopList, both TreeMaps keyed by BarChaser and sorted by barComparator. Each edit
 * (inputChord, updateChord, delete, addLoop, modifyLoop) changes those maps and then calls
 * updateFullChordList, which rebuilds fullChordList tick by tick by pairing the current chord with
 * the current loop pattern. Songs load from and save to a JSON object with song-information,
 * chord-list and loop-list sections, and a "$"-separated legacy text format can also be read. The
 * PlayerTable and PlayerControl helpers are created by setupActivity or legacy_loadData and must
 * exist before any method that reads playerTable or playerControl runs. When MODE_PROG is set,
 * opening and saving go through the progression screens and the `progression` table instead of the
 * parent's menu handling.
 */
package com.alnetec.loopmaker.activity.song.player

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Alnetec
import com.alnetec.loopmaker.activity.progression.UserActivity
import com.alnetec.loopmaker.activity.song.SongActivity
import com.alnetec.loopmaker.process.GuidePlay
import com.alnetec.loopmaker.process.SubPlay
import com.alnetec.loopmaker.support.util.Action
import com.alnetec.loopmaker.support.util.Code
import com.alnetec.loopmaker.support.util.NameActivity
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.SongInfor
import com.alnetec.sequencer.midi.BankProgram
import com.alnetec.sequencer.midi.FluidSynth
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.note.Note
import com.alnetec.sequencer.note.NoteHandler
import com.alnetec.sequencer.rhythm.Duration
import com.alnetec.sequencer.rhythm.MasterView
import com.alnetec.sequencer.rhythm.Rhythm
import com.pdrogfer.mididroid.MidiTrack
import com.pdrogfer.mididroid.event.Controller
import com.pdrogfer.mididroid.event.ProgramChange
import java.util.StringTokenizer
import java.util.TreeMap
import org.json.JSONException
import org.json.JSONObject

class PlayerSong : SongActivity() {

    /**
     * Runnable posted to restore keyboard focus after the views are rebuilt; run once
     * setupActivity has built the table.
     */
    internal lateinit var focusRecovery: FocusRecovery

    /**
     * True while either Shift key is held (see onKeyDown and onKeyUp); delete also clears it.
     */
    var SLASH_FALG = false
    /**
     * When true, loadData skips rebuilding the views, and playTable and stopTable leave the play
     * and stop buttons and the preview text alone.
     */
    var FROM_PROG = false

    internal lateinit var intentFromProg: Intent
    lateinit var rwcpProgLayout: LinearLayout

    lateinit var playerBass: PlayerBass
    lateinit var playerQuality: PlayerQuality
    lateinit var playerControl: PlayerControl
    lateinit var playerTable: PlayerTable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_song_player)
        focusRecovery = FocusRecovery(this)

        playerBass = PlayerBass(this)
        playerQuality = PlayerQuality(this)
        // Read before the controls are built, so the input-sound radio shows the stored choice.
        bassChordInputSound = prefsHandler.optionSetting.getInt("inputSound", InputSound.simu)

        // Progression mode is switched on only for the CHORD_PROG build, which changes how open
        // and save work.
        when (Config.APP_NAME) {
            Alnetec.CHORD_PROG -> MODE_PROG = true
        }

        /*
         * binding with progression player.
         */
        intentFromProg = intent
        // An "exercise" action loads the song passed in the intent; loadData builds the table and
        // controls through setupActivity (unless FROM_PROG is set) before the title text is set.
        if (intentFromProg.action != null) {
            when (intentFromProg.action) {
                "exercise" -> {
                    //load
                    val exercise = intentFromProg.getStringExtra("exercise")
                    loadData(exercise)
                    //change title
                    setTitle(intentFromProg.getStringExtra("title"))
                    playerControl.titleTv!!.text = title_2
                }
            }
        } else {
            setupActivity()
        }

        focusRecovery.run()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Only in the CHORD_PROG build, this sizes the title text view to match the size of its
        // titleLayout container.
        if (Config.APP_NAME == Alnetec.CHORD_PROG) {
            val layout = findViewById<LinearLayout>(R.id.titleLayout)
            val param = playerControl.titleTv!!.layoutParams
            param.width = layout.width
            param.height = layout.height
            playerControl.titleTv!!.layoutParams = param
        }
    }

    fun setFromProg(bool: Boolean) {
        FROM_PROG = bool
    }

    /**
     * Stores the returned loop JSON at the focused cell and labels the slot with the "name" extra,
     * which stays null when that extra is absent; nothing happens when there is no "loop" extra.
     */
    override fun addLoop(data: Intent) {
        val loopInforS = data.getStringExtra("loop")
        if (loopInforS != null) {
            var loopName: String? = null
            if (data.getStringExtra("name") != null) {
                loopName = data.getStringExtra("name")
            }
            loopList[playerTable.focusedChaser] = loopInforS
            updateFullChordList()
            //set alias to slot
            playerTable.getLoopSlot(playerTable.focusedSlot).text = loopName
        }
    }

    /**
     * Replaces the loop stored at playerTable.modiChaser, which is the cell being modified, not
     * necessarily the focused one.
     */
    override fun modifyLoop(data: Intent) {
        val looInforS = data.getStringExtra("loop")
        val chaser = playerTable.modiChaser
        loopList[chaser] = looInforS
        updateFullChordList()
    }

    /**
     * Sets the layout whose buttons indicateRwcpProg highlights and resets the indication state;
     * call it before indicateRwcpProg.
     */
    fun setProgLayout(chordTable: LinearLayout) {
        preCount = 0
        rwcpProgLayout = chordTable
        preBar = 0
    }

    private var preSeleBtn: Button? = null
    private var preBar = 0

    var progHandler = Handler()
    /**
     * Highlights the progression button tagged BarChaser(bar, 1, 0), that is, beat 1 tick 0 of the
     * bar, after the same Timing.delay_Millis delay that viewChange uses, so the highlight and the
     * chord text change together. The previous button is deselected first, and a bar with no
     * matching button leaves nothing selected.
     */
    fun indicateRwcpProg(bar: Int) {
        // 999 clears the indication
        if (bar == 999) {
            if (preSeleBtn != null) {
                preSeleBtn!!.isSelected = false
            }
            preBar = 0
            preSeleBtn = null
            // Drops any highlight still waiting to run, so a cleared view is not selected again
            // afterwards.
            progHandler.removeCallbacksAndMessages(null)
            return
        }

        if (preBar != bar) {
            progHandler.postDelayed({
                if (preSeleBtn != null) {
                    preSeleBtn!!.isSelected = false
                }
                val btn = rwcpProgLayout.findViewWithTag<Button>(BarChaser(bar, 1, 0))
                if (btn != null) {
                    btn.isSelected = true
                    preSeleBtn = btn
                }
            }, Timing.delay_Millis().toLong())
        }
    }

    //delete
    override fun delete() {

        //text return to original
        playerTable.focusedSlot.setText("")
        SLASH_FALG = false

        val bar = playerTable.focusedChaser.bar
        val beat = playerTable.focusedChaser.beat
        val tick = playerTable.focusedChaser.tick

        if (masterView == MasterView.V_1) {
            //delete whole bar
            for (seeBeat in 1..beatNum) {
                var seeTick = 0
                while (seeTick < Duration._4) {
                    val seeChaser = BarChaser(bar, seeBeat, seeTick)
                    if (chordList.containsKey(seeChaser)) {
                        chordList.remove(seeChaser)
                    }
                    seeTick += Timing.MIN_CYCLE_TICK
                }
            }
            //check bar title
            if (bar % 4 == 1 && tick == 0) {
                playerTable.focusedSlot.setText(Integer.toString(bar))
            }
        } else if (masterView == MasterView.V_4) {
            //delete beat
            var seeTick = 0
            while (seeTick < Duration._4) {
                val seeChaser = BarChaser(bar, beat, seeTick)
                if (chordList.containsKey(seeChaser)) {
                    chordList.remove(seeChaser)
                }
                seeTick += Timing.MIN_CYCLE_TICK
            }
            //check bar title
            if (beat == 1) {
                playerTable.focusedSlot.setText(Integer.toString(bar))
            }
        } else if (masterView == MasterView.V_8) {
            //delete the half beat that holds the tick
            if (tick < Duration._8) {
                var seeTick = 0
                while (seeTick < Duration._8) {
                    val seeChaser = BarChaser(bar, beat, seeTick)
                    if (chordList.containsKey(seeChaser)) {
                        chordList.remove(seeChaser)
                    }
                    seeTick += Timing.MIN_CYCLE_TICK
                }
            } else if (tick < Duration._4) {
                var seeTick = Duration._8
                while (seeTick < Duration._4) {
                    val seeChaser = BarChaser(bar, beat, seeTick)
                    if (chordList.containsKey(seeChaser)) {
                        chordList.remove(seeChaser)
                    }
                    seeTick += Timing.MIN_CYCLE_TICK
                }
            }
            //check bar title
            if (beat == 1 && tick == 0) {
                playerTable.focusedSlot.setText(Integer.toString(bar))
            }
        } else if (masterView == MasterView.V_16) {
            //delete just this cell
            val seeChaser = BarChaser(bar, beat, tick)
            if (chordList.containsKey(seeChaser)) {
                chordList.remove(seeChaser)
            }
            //check bar title
            if (beat == 1 && tick == 0) {
                playerTable.focusedSlot.setText(Integer.toString(bar))
            }
        }
        // Rebuilds the playback list so the removed chords stop sounding.
        updateFullChordList()
    }

    override fun changePalette() {
        playerQuality.chordDisplay()
    }

    //load
    override fun loadData(data: String): Boolean {
        var playTable = false
        // Playback is stopped while the maps are swapped and restarted at the end if it was
        // running.
        if (IS_RUNNING) {
            stopTable()
            playTable = true
        }
        var loaded = true
        // The lists are cleared only once the text has parsed, so a file that is not JSON keeps
        // the current song.
        try {
            val jsonSong = JSONObject(data)
            chordList.clear()
            loopList.clear()
            /*
             * song information
             */
            val jsonSongInfor = jsonSong.optJSONObject(JsonKeys.SONG_INFORS)
            if (jsonSongInfor != null) {
                songInfor = dataHandler.getSongInfor(jsonSongInfor)
                getSongInformation(songInfor)
            }

            /*
             * chord list
             */
            val jsonChordList = jsonSong.optJSONObject(JsonKeys.CHORD_LIST)
            if (jsonChordList != null) {
                chordList = dataHandler.chordList_Json_Map(jsonChordList)
            }
            /*
             * looper
             */
            val jsonLoopList = jsonSong.optJSONObject(JsonKeys.LOOP_LIST)
            if (jsonLoopList != null) {
                loopList = dataHandler.loopList_Json_Map(jsonLoopList)
            }

        } catch (e: JSONException) {
            e.printStackTrace()
            loaded = false
        }

        // Rounds the table up to a whole group of four bars; for example a last chord in bar 5
        // gives (5 / 4 + 1) * 4 = 8 bars, and bar 8 stays 8. The last key is the latest bar
        // because the map is sorted.
        if (chordList.size > 0) {
            val lastBar = chordList.lastKey().bar
            tableBar = if (lastBar % 4 != 0) {
                (lastBar / 4 + 1) * 4
            } else {
                lastBar
            }
        }
        if (!FROM_PROG) {
            setupActivity()
            focusRecovery.run()
        }
        if (playTable) {
            playTable()
        }
        // False when the text did not parse; the view and playback are restored either way.
        return loaded
    }

    /**
     * Reads the legacy format: three "$"-separated parts holding the chord map, the loop map and
     * the song information, in that order.
     */
    override fun legacy_loadData(songMapStr: String) {
        chordList.clear()
        loopList.clear()

        val str = songMapStr.trim()
        val st = StringTokenizer(str)
        // nextToken with a delimiter argument switches the tokenizer to "$" for this and every
        // later token.
        val legacycribMap = st.nextToken("$")
        val legacyloopMap = st.nextToken("$")
        val legacysongInfor = st.nextToken("$")

        chordList = dataHandler.stringToChordMap(legacycribMap)
        /*
		 * Song Information.
		 */
        val infor = legacysongInfor.substring(legacysongInfor.indexOf("#") + 1, legacysongInfor.lastIndexOf("#"))
        val song_infor_ar = infor.split(":")
        setTitle(dataHandler.filterData(song_infor_ar[0]))
        soundFont = dataHandler.filterData(song_infor_ar[1])
        soundFont = RhinoUtil.checkSoundFont(soundFont)
        BPM = Integer.parseInt(dataHandler.filterData(song_infor_ar[4]))
        swing = Integer.parseInt(dataHandler.filterData(song_infor_ar[2]))
        human = Integer.parseInt(dataHandler.filterData(song_infor_ar[3]))
        // the entry at bar 0 holds repeat bar, beat number and master view
        val firstInfor = chordList[BarChaser(0, 0, 0)]!!
        repeatBar = Integer.parseInt(firstInfor.root)
        beatNum = Integer.parseInt(firstInfor.quality)
        if (dataHandler.checkMasterView(firstInfor.rhythm)) {
            masterView = firstInfor.rhythm
        } else {
            // An unrecognised master view falls back to the whole-bar view.
            masterView = "v_1"
        }
        songInfor = SongInfor(
            JsonKeys.CUR_PROTOCOL, type, instrument, title_2, soundFont, masterView, repeatBar,
            beatNum, beatVal, BPM, swing, human)

        // The bar-0 metadata entry is removed so it is never played or drawn as a chord.
        chordList.remove(BarChaser(0, 0, 0))
        loopList = dataHandler.stringToLoopListMap(legacyloopMap)

        //update view
        if (chordList.size > 0) {
            val lastBar = chordList.lastKey().bar
            if (lastBar % 4 != 0) {
                tableBar = (lastBar / 4 + 1) * 4
            } else {
                tableBar = lastBar
            }
        }
        // The table and controls are rebuilt directly here instead of through setupActivity.
        playerTable = PlayerTable(this)
        playerControl = PlayerControl(this)
        focusRecovery.run()
    }

    override fun setupActivity() {
        playerTable = PlayerTable(this)
        playerControl = PlayerControl(this)
    }

    override fun rebuildTable() {
        playerTable.setupChordTable()
    }

    override fun playTable() {
        // During MIDI export or when driven from a progression, the buttons and the chord text are
        // left as they are.
        if (!Sequencer.EVENT.EXPORT && !FROM_PROG) {
            playerControl.seq_play?.visibility = View.GONE
            playerControl.seq_stop?.visibility = View.VISIBLE
            val chordView = findViewById<View>(R.id.chordView) as TextView
            chordView.text = ""
        }
        IS_RUNNING = true
        processLoop.playLoop()
    }

    override fun stopTable() {
        super.stopTable()
        if (!Sequencer.EVENT.EXPORT && !FROM_PROG) {
            playerControl.seq_stop!!.visibility = View.GONE
            playerControl.seq_play!!.visibility = View.VISIBLE
        }
        if (!FROM_PROG) {
            viewReset()
        }
        // Clears the export flag set by exportToMid, so the next playback runs normally.
        Sequencer.EVENT.EXPORT = false
    }

    /**
     * Empties the song and the title, rebuilds an empty table and moves focus back to its first
     * cell.
     */
    override fun reset() {
        chordList.clear()
        loopList.clear()
        samplePattern.clear()
        //title clear
        setTitle("")
        playerControl.titleTv!!.text = title_2

        playerTable.setupChordTable()
        // Resets the remembered focus so focus recovery lands on the first cell rather than a cell
        // that no longer exists.
        playerTable.preFocusChaser = playerTable.firstChaser
        recoverFocus(playerControl.titleTv)
    }

    /*
     * Menu function call
     */
    override fun startOpen() {
        if (MODE_PROG) {
            val intent = Intent(this, UserActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivityForResult(intent, Code.OPEN)
        } else {
            super.startOpen()
        }
    }

    /**
     * In progression mode the name screen is opened with the current title; its result returns to
     * saveData with Code.SAVE.
     */
    override fun startSave() {
        if (MODE_PROG) {
            val intent = Intent(this, NameActivity::class.java)
            intent.putExtra("name", title_2)
            intent.action = Action.progression
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivityForResult(intent, Code.SAVE)

        } else {
            super.startSave()
        }
    }

    /**
     * The "progression" extra holds the saved song JSON written by song_map_json.
     */
    override fun openData(data: Intent) {
        if (MODE_PROG) {
            val song_map = data.getStringExtra("progression")
            loadData(song_map)
        } else {
            super.openData(data)
        }
    }

    /**
     * Renames the song to the chosen name before serialising, so the stored JSON carries the new
     * title.
     */
    override fun saveData(data: Intent) {
        if (MODE_PROG) {
            setTitle(data.getStringExtra("name"))
            val occu = data.getStringExtra("type")// over or new

            loopInfor.loopName = title_2
            songInfor.title = loopInfor.loopName
            playerControl.titleTv!!.text = title_2

            val progression = song_map_json()
            val sql: String
            // "over" replaces the row with the given _id, and any other type inserts a new row;
            // the values are passed as bound arguments.
            if (occu == "over") {
                val _id = data.getStringExtra("_id")
                sql = "UPDATE `progression` SET `progression`=? WHERE `_id` = ? ;"
                progressionDb.execSQL(sql, arrayOf<Any?>(progression, _id))
            } else {
                sql = "INSERT INTO `progression` (`progression`) VALUES (?);"
                progressionDb.execSQL(sql, arrayOf<Any?>(progression))
            }
            if (adHelper.adSongInter.isLoaded) {
                adHelper.adSongInter.show()
            }
            val str: String = title_2 + " is saved."
            RhinoToast.rhinoToast(this, RToast.NORMAL, str)
        } else {
            super.saveData(data)
        }
    }

    var oldChordSet = intArrayOf(0, 0, 0, 0, 0)
    /**
     * Chords by position; sorted order lets lastKey give the last bar and higherKey the next
     * chord.
     */
    var chordList = TreeMap<BarChaser, ChordInfor>(barComparator)
    /**
     * Loop pattern JSON by the position where that loop starts.
     */
    var loopList = TreeMap<BarChaser, String>(barComparator)

    var guidePlay = GuidePlay(this)
    var subPlay = SubPlay(this)

    var noteHandler = NoteHandler()

    /**
     * The current selection from the input controls; the old values are the reference that
     * noteHandler.bass_num uses to work out note numbers.
     */
    var bassNote = "E"
    var oldBassNote = "E"
    var bassNum = Note.E_1
    var oldBassNum = Note.E_1

    var rootNote = "E"
    var oldRootNote = "E"
    var rootNum = Note.E_1

    var quality = "ma"
    var oldQuality = "ma"

    /**
     * Chosen input-sound mode, one of the two InputSound constants; onCreate loads it from the
     * "inputSound" option setting.
     */
    var bassChordInputSound = InputSound.simu
    object InputSound {
        val simu = 0
        val indi = 1
    }

    /*
     * update guide chord list
     */
    fun updateFullChordList() {
        fullChordList.clear()
        var infor: ChordInfor? = null
        var pattern: Map<BarChaser, SparseArray<PlayInfor>>? = null
        var sampleBar = 0
        var loopBar = 1
        var bar = 1
        var beat = 1
        var tick = 0
        while (bar <= repeatBar) {
            // When the tick reaches the resolution it wraps to the next beat, and past beatNum to
            // the next bar; the walk ends once the bar passes repeatBar.
            if (tick >= Timing.RESOLUTION) {
                beat++
                if (beat > beatNum) {
                    bar++
                    if (bar > repeatBar) {
                        return
                    }
                    tick = 0
                    beat = 1
                } else {
                    tick = 0
                }
            }
            val chaser = BarChaser(bar, beat, tick)
            // The chord carries forward until a new one appears, so a chord at beat 1 keeps
            // applying to later beats that are empty.
            if (chordList.containsKey(chaser)) {
                infor = chordList[chaser]
            }

            if (loopList.containsKey(chaser)) {
                val looStr = loopList[chaser] ?: ""
                pattern = dataHandler.loop_Json_pattern_Map(looStr)
                try {
                    val looInforJson = JSONObject(looStr).getJSONObject(JsonKeys.LOOP_INFORS)
                    // If the loop JSON has no sample bar, sampleBar keeps the previous loop's
                    // value.
                    sampleBar = looInforJson.getInt(JsonKeys.SAMPLE_BAR)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                loopBar = bar
            }

            // Maps the song bar onto a bar of the loop; for a two-bar loop starting at bar 3, bar
            // 3 gives (1 % 2) = 1, bar 4 gives 0 and so uses bar 2, and bar 5 gives 1 again.
            if (pattern != null) {
                var thisBar = sampleBar
                if (sampleBar > 1) {
                    val valueRemain = (bar - loopBar + 1) % sampleBar

                    if (valueRemain != 0) {
                        thisBar = valueRemain
                    }
                }
                val patternChaser = BarChaser(thisBar, beat, tick)
                if (infor != null && pattern.containsKey(patternChaser)) {

                    val pitchPlayInfor = pattern.getValue(patternChaser)
                    val pattern = HashMap<ChordInfor, SparseArray<PlayInfor>>()
                    pattern[infor] = pitchPlayInfor

                    fullChordList[chaser] = pattern
                }
            }

            tick += Timing.MIN_CYCLE_TICK
        }
    }

    /**
     * Posting to the view's queue runs the recovery after the current layout pass.
     */
    fun recoverFocus(view: View?) {
        view?.post(focusRecovery)
    }

    /*
     * basic cell check
     */
    fun checkFilled(): Boolean {
        // A cell counts as filled only if it holds a chord whose quality is not "rest"; an empty
        // cell is neither filled nor a rest.
        return if (chordList.containsKey(playerTable.focusedChaser)) {
            val filled = chordList[playerTable.focusedChaser]
            filled != null && filled.quality != "rest"
        } else {
            false
        }
    }

    fun checkRest(): Boolean {
        return if (chordList.containsKey(playerTable.focusedChaser)) {
            val filled = chordList[playerTable.focusedChaser]
            filled != null && filled.quality == "rest"
        } else {
            false
        }
    }

    /**
     * Writes the current selection to the focused cell with an empty rhythm; a rest stores empty
     * root and bass notes.
     */
    fun inputChord() {
        // for rest
        if (quality == "rest") {
            rootNote = ""
            bassNote = rootNote
        }
        chordList[playerTable.focusedChaser] = ChordInfor(rootNote, quality, bassNote, "")
        updateFullChordList()
        playerTable.attachChords()
    }

    /*
     * update chord
     */
    fun updateChord(update: Update) {
        // Changes one part of the chord in the focused cell and keeps the rest, also bringing the
        // selection fields into line with the stored chord; an empty cell is left alone.
        val infor = chordList[playerTable.focusedChaser] ?: return
        var root: String = infor.root
        var quality: String = infor.quality
        var bass: String = infor.bass
        val style = infor.rhythm

        when (update) {
            Update.Root -> {
                // Without a slash bass both notes move together, so picking F on a D chord gives
                // F; with a slash bass only the root changes, so picking G on C/E gives G/E.
                if (root == bass) {
                    // root and bass both take the new bass note
                    bass = bassNote
                    rootNote = bass
                    rootNum = bassNum
                    root = bass
                } else {
                    // new root from the selected note, bass keeps its note
                    rootNote = bassNote
                    root = rootNote
                    rootNum = bassNum
                    bassNote = bass
                    bassNum = noteHandler.bass_num(bassNote, oldBassNum)
                }
                this.quality = quality
            }
            Update.Quality -> {
                // quality change.
                quality = this.quality
                rootNote = root
                rootNum = noteHandler.bass_num(rootNote, oldBassNum)
                bassNote = bass
                bassNum = noteHandler.bass_num(bassNote, oldBassNum)
            }
            Update.Bass -> {
                // others remains, just bass change.
                bass = bassNote
                this.quality = quality
                rootNote = root
                rootNum = noteHandler.bass_num(rootNote, oldBassNum)
            }
        }

        // The stored rhythm is kept, and the table is redrawn after the playback list is rebuilt.
        chordList[playerTable.focusedChaser] = ChordInfor(root, quality, bass, style)
        updateFullChordList()
        playerTable.attachChords()
    }

    /////////////////////// preview view
    internal fun viewChange(curChaser: BarChaser) {

        // Delayed by the same Timing.delay_Millis as the progression highlight, then shows the
        // chord at this position and the next one.
        Handler().postDelayed({ runChordView(curChaser)
            seqPreView(curChaser)
        }, Timing.delay_Millis().toLong())
    }

    internal fun viewReset() {
        val veiw = findViewById<View>(R.id.preView) as TextView
        veiw.setText("")
    }

    fun changeChordView() {
        val chordView = noteHandler.getHtmlForChord(rootNote, quality, bassNote, Rhythm.none)
        val view = findViewById<View>(R.id.chordView) as TextView
        view.setText(chordView)
    }

    /**
     * Shows nothing new when the position holds no chord, so the previous chord text stays.
     */
    internal fun runChordView(curChaser: BarChaser?) {
        if (curChaser != null) {

            val infor = chordList[curChaser] ?: return
            val root: String = infor.root
            val quality: String = infor.quality
            val bass: String = infor.bass
            val style :String = infor.rhythm

            val chordView = noteHandler.getHtmlForChord(root, quality, bass, style)
            val view = findViewById<View>(R.id.chordView) as TextView
            view.setText(chordView)
        }
    }

    /*
     * grid-work for preview.
     */
    internal fun seqPreView(curChaser: BarChaser) {
        // The next chord after the current position, wrapping to the first chord at the end of the
        // song; nothing is shown when the list is empty.
        var nextChaser = chordList.higherKey(curChaser)
        if (nextChaser == null) {
            nextChaser = chordList.firstEntry()?.key
        }

        if (nextChaser != null) {
            val infor = chordList[nextChaser] ?: return
            val root: String = infor.root
            val quality: String = infor.quality
            val bass: String = infor.bass
            val style :String = infor.rhythm

            val nextChordView = noteHandler.getHtmlForChord(root, quality, bass, style)
            val view = findViewById<View>(R.id.preView) as TextView
            view.setText(nextChordView)
        }
    }

    /**
     * Builds the JSON that loadData reads back, with song information, chords and loops under
     * their JsonKeys; keys are BarChaser strings. An entry that fails to serialise is printed and
     * skipped.
     */
    override fun song_map_json(): String {
        val songInforJson = dataHandler.putSonginfor_Json(songInfor)
        val cribJson = JSONObject()
        for ((chaser, infor) in chordList) {
            val key = chaser.toString()
            val value = infor.toString()
            try {
                cribJson.put(key, value)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        //for looping
        val looJson = JSONObject()
        for ((chaser, value) in loopList) {
            val key = chaser.toString()
            try {
                looJson.put(key, value)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        val song = JSONObject()

        try {
            song.put(JsonKeys.SONG_INFORS, songInforJson)
            song.put(JsonKeys.CHORD_LIST, cribJson)
            song.put(JsonKeys.LOOP_LIST, looJson)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return song.toString()
    }

    /**
     * Exports by switching the sequencer into export mode, creating fresh tracks, writing program
     * and pitch-range setup events and then running one playback pass.
     */
    override fun exportToMid(data: Intent) {
        midFileName = data.getStringExtra("name")

        if (chordList.size == 0) {
            RhinoToast.rhinoToast(this, RToast.WARNING, "No date to export.")
            return
        }
        updateFullChordList()

        Sequencer.EVENT.EXPORT = true

        Sequencer.EVENT.makeNewTracks()
        val bassTrack = Sequencer.EVENT.bassTrack
        val keyTrack = Sequencer.EVENT.keyTrack
        val guitarTrack = Sequencer.EVENT.guitarTrack
        val drumTrack = Sequencer.EVENT.drumTrack

        var program = 24
        // Only the track on Config.MAIN_CHAN takes its program from the sound font's bank program,
        // using the second array element; the other tracks keep fixed programs.
        if (Config.MAIN_CHAN == FluidSynth.guitarChannel) {
            val bankProg = BankProgram(Config.APP_NAME).getBankProg(soundFont)
            program = if (bankProg != null) {
                bankProg[1]
            } else {
                24
            }
        }
        guitarTrack.insertEvent(ProgramChange(0, FluidSynth.guitarChannel, program))
        setupPitchRangeforExport(guitarTrack, FluidSynth.guitarChannel)

        program = 33
        if (Config.MAIN_CHAN == FluidSynth.bassChannel) {
            val bankProg = BankProgram(Config.APP_NAME).getBankProg(soundFont)
            program = if (bankProg != null) {
                bankProg[1]
            } else {
                24
            }
        }
        bassTrack.insertEvent(ProgramChange(0, FluidSynth.bassChannel, program))
        setupPitchRangeforExport(bassTrack, FluidSynth.bassChannel)

        program = 4
        if (Config.MAIN_CHAN == FluidSynth.keyChannel) {
            val bankProg = BankProgram(Config.APP_NAME).getBankProg(soundFont)
            program = if (bankProg != null) {
                bankProg[1]
            } else {
                24
            }
        }
        keyTrack.insertEvent(ProgramChange(0, FluidSynth.keyChannel, program))
        setupPitchRangeforExport(keyTrack, FluidSynth.keyChannel)

        program = 0
        if (Config.MAIN_CHAN == FluidSynth.drumChannel) {
            val bankProg = BankProgram(Config.APP_NAME).getBankProg(soundFont)
            program = if (bankProg != null) {
                bankProg[1]
            } else {
                24
            }
        }
        drumTrack.insertEvent(ProgramChange(0, FluidSynth.drumChannel, program))
        // Runs with EXPORT set, so playTable leaves the buttons alone; stopTable then clears the
        // export flag.
        playTable()
        stopTable()
    }

    /**
     * Controllers 101 and 100 at 0 select MIDI registered parameter 0, pitch-bend sensitivity, and
     * data entry (controller 6) sets it to 12; controller 100 is then set to 127 so the selection
     * no longer points at that parameter. Ticks 10 to 40 keep the four events in order.
     */
    private fun setupPitchRangeforExport(midiTrack: MidiTrack, chan: Int) {
        midiTrack.insertEvent(Controller(10, chan, 100, 0))//reset
        midiTrack.insertEvent(Controller(20, chan, 101, 0))
        midiTrack.insertEvent(Controller(30, chan, 6, 12))//set range to 12
        midiTrack.insertEvent(Controller(40, chan, 100, 127))
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the sound font shown in the controls when the screen comes back.
        playerControl.soundFont()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Either Shift key sets the slash flag until that key is released, and the key event
            // is consumed.
            KeyEvent.KEYCODE_SHIFT_LEFT -> {
                SLASH_FALG = true
                return true
            }

            KeyEvent.KEYCODE_SHIFT_RIGHT -> {
                SLASH_FALG = true
                return true
            }

            KeyEvent.KEYCODE_BACK -> {
                // Back is routed through onBackPressed and consumed.
                onBackPressed()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_SHIFT_LEFT -> {
                SLASH_FALG = false
                return true
            }

            KeyEvent.KEYCODE_SHIFT_RIGHT -> {
                SLASH_FALG = false
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }
}

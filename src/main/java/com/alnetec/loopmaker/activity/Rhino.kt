/*
 * Rhino is an open base activity that the loop and progression screens build on. onCreate makes
 * the window fullscreen and registers a call-state listener that stops playback. It then loads
 * saved options into fields and pushes the saved volumes to the sequencer, builds SongInfor and
 * LoopInfor from those fields, and opens the databases. Subclasses fill in the empty open hooks,
 * and onActivityResult routes returned intents to those hooks by request code. stopTable halts
 * playback; onPause calls it unless standby play is enabled, and onDestroy unregisters the
 * listener.
 */
package com.alnetec.loopmaker.activity

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.telephony.PhoneStateListener
import android.util.SparseArray
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.sequence.drum.DrumInput
import com.alnetec.loopmaker.activity.sequence.player.NoteEdit
import com.alnetec.loopmaker.activity.sequence.player.NoteInput
import com.alnetec.loopmaker.activity.sequence.player.NoteName
import com.alnetec.loopmaker.process.ProcessLoop
import com.alnetec.loopmaker.support.database.DBLoopHelper
import com.alnetec.loopmaker.support.database.DBPlayerHelper
import com.alnetec.loopmaker.support.setting.PrefsHandler
import com.alnetec.loopmaker.support.util.AdHelper
import com.alnetec.loopmaker.support.util.BackPressHandler
import com.alnetec.loopmaker.support.util.Code
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.chaser.BarComparator
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.infor.LoopInfor
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.SongInfor
import com.alnetec.sequencer.midi.DataHandler
import com.alnetec.sequencer.midi.FluidSynth
import com.alnetec.sequencer.midi.InitialVol
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.note.Accidental
import com.alnetec.sequencer.note.Note
import com.alnetec.sequencer.rhythm.Division
import com.alnetec.sequencer.rhythm.MasterView
import com.alnetec.sequencer.voicing.GuitarVoicing

import java.io.File
import java.util.HashMap
import java.util.TreeMap

/**
 * The fields act as the working copy of the current loop's settings; getPrefsOption fills them
 * from preferences, and getLoopInformation overwrites them from a loaded LoopInfor.
 */
open class Rhino : AppCompatActivity() {
    // current intent activity
    var type = "loop"
    /**
     * Only getLoopInformation sets this; the info objects built in onCreate use
     * JsonKeys.CUR_PROTOCOL instead.
     */
    var protocol: Int = 0
    /**
     * Kept in step by setTitle, changeTitle and getLoopInformation; a null title becomes the empty
     * string.
     */
    var title_2 = ""
    /**
     * instrument is set in onCreate, while soundFont and masterView are set in getPrefsOption;
     * reading any of them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var instrument: String
    lateinit var soundFont: String
    var groupName = ""
    lateinit var masterView: String

    // custom option values
    var standbyPlay = false
    /**
     * No preference is read for this, so it stays 4 unless a subclass changes it before it is
     * passed into SongInfor.
     */
    var repeatBar = 4
    var sampleBar = 1
    var sampleChord = "C:ma:C"
    var beatNum = 4
    var beatVal = 4
    /**
     * The preference default is 100, so after onCreate BPM is 100, not 90, when nothing is saved.
     */
    var BPM = 90
    var subDivision = 4
    var topNote = Note.G_4

    // option values
    var masterVol = 0
    var drumVol = 0
    var bassVol = 0
    var keyVol = 0
    var guitarVol = 0
    var basicVelo = 0
    var basicDura = 0
    var basicDuraDrum = 0
    var basicStart = 0
    var basicEnd = 0
    var basicTech = 0
    var swing = 0
    var human = 0
    var voicing = 0
    var tableBar = 8
    var preCount = 0
    var fromTop = false
    /**
     * stopTable clears this, and the call listener checks it before stopping playback.
     */
    var IS_RUNNING = false
    var INDICATOR_FLAG = true
    var CONVERT_FLAG = true
    var NOTE_FALG = Accidental.FLAT

    // json pojo
    lateinit var loopInfor: LoopInfor
    lateinit var songInfor: SongInfor

    lateinit var loopTable: String

    // registering database class
    lateinit var database: SQLiteDatabase
    lateinit var loopDb: SQLiteDatabase
    lateinit var progressionDb: SQLiteDatabase
    lateinit var noteEdit: NoteEdit
    lateinit var drumInput: DrumInput
    lateinit var noteInput: NoteInput

    // handler class
    lateinit var backPressHandler: BackPressHandler
    lateinit var prefsHandler: PrefsHandler
    lateinit var adHelper: AdHelper
    var dataHandler = DataHandler()

    // chase class
    var barComparator = BarComparator()
    /**
     * Both maps are ordered by barComparator, so iteration follows its bar order rather than
     * insertion order; fullChordList adds one more level keyed by chord.
     */
    var samplePattern = TreeMap<BarChaser, SparseArray<PlayInfor>>(barComparator)
    var fullChordList = TreeMap<BarChaser, HashMap<ChordInfor, SparseArray<PlayInfor>>>(barComparator)

    // note class
    lateinit var noteName: NoteName

    // process class
    var processLoop = ProcessLoop(this)

    var midFileName = ""

    /**
     * Holds the exact listener instance, because onDestroy must pass the same object with
     * LISTEN_NONE to unregister it.
     */
    private lateinit var callListener: PhoneStateListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Stop all table when phone call. The listener is unregistered in onDestroy.
        (getSystemService(Context.TELEPHONY_SERVICE) as android.telephony.TelephonyManager).listen(
                object : PhoneStateListener() {
                    // Fires on every call-state change and stops playback only while IS_RUNNING is
                    // true.
                    override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                        if (IS_RUNNING) stopTable()
                        super.onCallStateChanged(state, incomingNumber)
                    }
                }.also { callListener = it }, PhoneStateListener.LISTEN_CALL_STATE
        )

        // general settings
        adHelper = AdHelper()
        backPressHandler = BackPressHandler(this)
        prefsHandler = PrefsHandler(this)
        // Must run before SongInfor and LoopInfor are built, because it initialises the lateinit
        // soundFont and masterView they read.
        getPrefsOption()

        instrument = Config.mainInst
        loopTable = Config.loopTable

        // build song and loop information
        songInfor = SongInfor(
                JsonKeys.CUR_PROTOCOL, type, instrument, title_2, soundFont, masterView, repeatBar,
                beatNum, beatVal, BPM, swing, human
        )
        loopInfor = LoopInfor(
                JsonKeys.CUR_PROTOCOL, type, instrument, title_2, soundFont, sampleChord,
                sampleBar, beatNum, beatVal, BPM, subDivision, swing, human, voicing, topNote
        )

        // database
        try {
            // If opening fails, the exception is only printed and database stays uninitialised, so
            // any later read of it throws.
            val myPath = "data/data/$packageName/databases/"
            database = SQLiteDatabase.openDatabase(myPath + Config.dbName, null, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // db helper
        when {
            // The when has no else branch, so at most one of loopDb and progressionDb is opened,
            // and neither is for other app names; the helpers get schema versions 1 and 2
            // respectively.
            Config.APP_NAME == Alnetec.DR_LOOP ||
                    Config.APP_NAME == Alnetec.BA_LOOP ||
                    Config.APP_NAME == Alnetec.GT_LOOP ||
                    Config.APP_NAME == Alnetec.KEY_LOOP -> {
                val accessDbLoop = DBLoopHelper(this, Config.dbLoop, null, 1)
                loopDb = accessDbLoop.writableDatabase
            }

            Config.APP_NAME == Alnetec.CHORD_PROG -> {
                val accessDbLoop = DBPlayerHelper(this, Config.dbLoop, null, 2)
                progressionDb = accessDbLoop.writableDatabase
            }
        }
    }

    // setTitle(name) sets the title the screen shows and saves under.
    override fun setTitle(title: CharSequence?) {
        title_2 = title?.toString() ?: ""
        super.setTitle(title)
    }

    open fun backToSongWithout() {}

    open fun setupActivity() {}

    open fun rebuildTable() {}

    open fun changePalette() {}

    open fun delete() {}

    open fun reset() {}

    open fun playTable() {}

    /**
     * Results other than RESULT_OK, a null intent, or an unlisted request code are ignored;
     * EXCHANGE and MODI share modifyLoop.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            if (data == null) return
            when (requestCode) {
                Code.TITLE -> changeTitle(data)
                Code.PALETTE -> changePalette()
                // A missing "loop" extra becomes the empty string, and the Boolean from loadData
                // is discarded.
                Code.LOOP -> loadData(data.getStringExtra("loop") ?: "")
                Code.ADD -> addLoop(data)
                Code.INSERT -> insertLoop(data)
                Code.EXCHANGE, Code.MODI -> modifyLoop(data)
                Code.OPEN -> openData(data)
                Code.SAVE -> saveData(data)
                Code.EXPORT -> exportToMid(data)
                Code.IMPORT -> importFromMidi(data) // import .mid file
            }
        }
    }

    open fun openData(data: Intent) {}
    open fun saveData(data: Intent) {}
    open fun startOpen() {}
    open fun startSave() {}
    open fun addLoop(data: Intent) {}
    open fun insertLoop(data: Intent) {}
    open fun modifyLoop(data: Intent) {}
    open fun exportToMid(data: Intent) {}

    /**
     * The base version loads nothing and reports false.
     */
    open fun loadData(data: String): Boolean {
        return false
    }

    /**
     * Takes the last segment of the URI path as the name and accepts any name containing ".mid";
     * the outcome is reported by toast.
     */
    fun importFromMidi(data: Intent) {
        val uri: Uri = data.data ?: return
        val name = File(uri.path).name
        if (name.contains(".mid")) {
            try {
                RhinoToast.rhinoToast(this, RToast.NORMAL, "$name is opened.")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            RhinoToast.rhinoToast(
                    this, RToast.ERROR,
                    "!Not a correct file type. \nPlease choose '.mid' file."
            )
        }
    }

    /**
     * Every read falls back to a default when the key is absent, and the `!!` calls assume a
     * string value is never null. The volume calls sit in their own try so that a sequencer
     * failure still lets the remaining options load. The last line sets the global
     * Timing.PRE_LATENCY.
     */
    open fun getPrefsOption() {
        standbyPlay = prefsHandler.optionSetting.getBoolean("standbyPlay", false)
        sampleBar = prefsHandler.optionSetting.getInt("sampleBar", 1)
        beatNum = prefsHandler.optionSetting.getInt("beatNum", 4)
        beatVal = prefsHandler.optionSetting.getInt("beatVal", 4)
        subDivision = prefsHandler.optionSetting.getInt("subDivision", Division.sixteen)
        BPM = prefsHandler.optionSetting.getInt("BPM", 100)
        sampleChord = prefsHandler.optionSetting.getString("sampleChord", "C:ma:C")!!
        soundFont = prefsHandler.optionSetting.getString("soundFont", Config.soundFont)!!
        masterView = prefsHandler.optionSetting.getString("masterView", MasterView.V_1)!!
        groupName = prefsHandler.optionSetting.getString("groupName", "Default")!!
        masterVol = prefsHandler.optionSetting.getInt("masterVolInt", InitialVol.masterVol)
        drumVol = prefsHandler.optionSetting.getInt("drumVol", InitialVol.drumVol)
        bassVol = prefsHandler.optionSetting.getInt("bassVol", InitialVol.bassVol)
        keyVol = prefsHandler.optionSetting.getInt("keyVol", InitialVol.keyVol)
        guitarVol = prefsHandler.optionSetting.getInt("guitarVol", InitialVol.guitarVol)
        try {
            Sequencer.EVENT.changeMasterVol(masterVol)
            Sequencer.EVENT.volumeChange(FluidSynth.drumChannel, drumVol)
            Sequencer.EVENT.volumeChange(FluidSynth.bassChannel, bassVol)
            Sequencer.EVENT.volumeChange(FluidSynth.keyChannel, keyVol)
            Sequencer.EVENT.volumeChange(FluidSynth.guitarChannel, guitarVol)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        basicVelo = prefsHandler.optionSetting.getInt("basicVelo", 90)
        basicDura = prefsHandler.optionSetting.getInt("basicDura", 120)
        basicDuraDrum = prefsHandler.optionSetting.getInt("basicDuraDrum", 40)
        voicing = prefsHandler.optionSetting.getInt("voicing", GuitarVoicing.OPEN)
        topNote = prefsHandler.optionSetting.getInt("topNote", Note.G_4)
        tableBar = prefsHandler.optionSetting.getInt("tableBar", 8)
        preCount = prefsHandler.optionSetting.getInt("preCount", 2)
        fromTop = prefsHandler.optionSetting.getBoolean("fromTop", false)
        NOTE_FALG = prefsHandler.optionSetting.getString("note_flag", Accidental.FLAT)!!
        INDICATOR_FLAG = prefsHandler.optionSetting.getBoolean("indicator", true)
        CONVERT_FLAG = prefsHandler.optionSetting.getBoolean("convert", true)
        Timing.PRE_LATENCY = prefsHandler.optionSetting.getInt("latency", 0)
    }

    /**
     * Needs a view with id titleTv in the current layout and an initialised loopInfor; it writes
     * the new name to both info objects.
     */
    fun changeTitle(data: Intent) {
        title_2 = data.getStringExtra("name") ?: ""
        val titleTv = findViewById<TextView>(R.id.titleTv)
        titleTv.text = title_2
        loopInfor.loopName = title_2
        songInfor.title = loopInfor.loopName
    }

    /**
     * Copies playback settings from the given LoopInfor into the fields; songInfor and repeatBar
     * are left as they were.
     */
    fun getLoopInformation(loopInfor: LoopInfor) {
        protocol = loopInfor.protocol
        type = loopInfor.type
        instrument = loopInfor.instrument
        title_2 = loopInfor.loopName
        soundFont = loopInfor.soundFont
        sampleChord = loopInfor.sampleChord
        sampleBar = loopInfor.sampleBar
        beatNum = loopInfor.beatNum
        beatVal = loopInfor.beatVal
        BPM = loopInfor.BPM
        subDivision = loopInfor.subDivision
        swing = loopInfor.swing
        human = loopInfor.human
        voicing = loopInfor.voicing
        topNote = loopInfor.topNote
    }

    /**
     * The flag is cleared first so the call listener will not run this again. Pending metronome
     * messages are removed before the event queue is drained, so no new events get scheduled, and
     * the synth is stopped last.
     */
    open fun stopTable() {
        IS_RUNNING = false

        // remove all scheduled messages and queued events
        processLoop.metroHandler.removeCallbacksAndMessages(null)
        for (event in Sequencer.EVENT.eventExcutor.queue) {
            Sequencer.EVENT.eventExcutor.remove(event)
        }

        // stop all table play
        Sequencer.FLUID_SYNTH.stopAllTablePlay()
    }

    override fun onPause() {
        // Re-read on every pause, so a changed standby setting applies without recreating the
        // activity.
        standbyPlay = prefsHandler.optionSetting.getBoolean("standbyPlay", false)
        if (!standbyPlay) stopTable()
        super.onPause()
    }

    override fun onDestroy() {
        (getSystemService(Context.TELEPHONY_SERVICE) as android.telephony.TelephonyManager).listen(callListener, PhoneStateListener.LISTEN_NONE)
        super.onDestroy()
    }
}

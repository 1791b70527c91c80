/*
 * Browses a database of chord progressions as a drill-down list and plays example loops for a
 * chosen progression. A single RecyclerView is reused throughout. updateList reads the shared
 * CURRENT_MODE and the companion selection values, runs one query, installs the matching adapter,
 * and closes the cursor it replaced. Back presses step the mode one level up and call updateList
 * again, and the favourites view reads a second database. Both connections are opened in onCreate
 * and closed in onDestroy, and playback volumes are pushed to the sequencer from saved preferences
 * before the list is first built.
 */
package com.alnetec.loopmaker.activity.progression

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.support.database.DBFarHelper
import com.alnetec.loopmaker.support.util.AdHelper
import com.alnetec.loopmaker.support.util.BackPressHandler
import com.alnetec.loopmaker.support.util.Code
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.midi.FluidSynth
import com.alnetec.sequencer.midi.InitialVol

class Progression : AppCompatActivity() {

    internal lateinit var mRecyclerView: RecyclerView
    internal lateinit var listAdapter: ListAdapter
    internal var audioAdapter: AudioAdapter? = null
    internal lateinit var favorAdapter: FavorAdapter
    internal lateinit var cate_view: TextView
    internal lateinit var mainCursor: Cursor
    internal lateinit var database: SQLiteDatabase
    internal lateinit var farvoriteDb: SQLiteDatabase

    internal lateinit var backPressHandler: BackPressHandler
    /**
     * When true, onBackPressed leaves chord mode for favourites instead of the third category
     * level, and clears the flag.
     */
    internal var fromFavor: Boolean = false
    /**
     * Loaded from the optionSetting preferences; when false, onPause stops playback.
     */
    var standbyPlay: Boolean = false
    /**
     * Companion fields live for the whole process, so the current mode and selection survive when
     * this activity is recreated. Modes 2, 3 and 4 pass CATE_1, CATE_2 and PROG_ID as query
     * arguments in updateList.
     */
    companion object {
        var CURRENT_MODE:Int = 0
        var PREVIOUS_MODE:Int = 0
        val MODE_CATE_1:Int = 1
        val MODE_CATE_2:Int = 2
        val MODE_CATE_3:Int = 3
        val MODE_CHORD:Int = 4
        val MODE_FAVOR:Int = 5
        var CATE_1: String = "Major Key I"
        var CATE_2: String = "I IV V"
        var PROG_ID: String = "201030"
    }
    /**
     * Breadcrumb text for cate_view, rebuilt by every mode except the top level in updateList.
     */
    internal var category: String = CATE_1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_progression)

        // Each of these getters opens a new connection on every access, so they are read once here
        // and kept for the activity's life.
        database = mainDatabase
        farvoriteDb = farDatabase
        getPrefsOption()

        // Zero means no mode has been chosen yet in this process, so the list starts at the top
        // category level.
        if(CURRENT_MODE == 0 ) CURRENT_MODE = MODE_CATE_1
        cate_view = this.findViewById(R.id.cate_view)
        mRecyclerView = this.findViewById(R.id.recyclerView)
        val mLayoutManager = LinearLayoutManager(this)
        mLayoutManager.orientation = RecyclerView.VERTICAL
        mRecyclerView.layoutManager = mLayoutManager

        updateList()
        val adLayout: LinearLayout = findViewById(R.id.adLayout)
        AdHelper().loadBannerAd(this, adLayout)
        backPressHandler = BackPressHandler(this)
        FloatButton(this)

    }

    // Falls back to the chord app's database, then to a freshly created one
    private val mainDatabase: SQLiteDatabase
        get() {
            try {
                // The path is the app's own databases folder, joined with Config.dbName below.
                val databasePath = "data/data/" + packageName + "/databases/"
                return SQLiteDatabase.openDatabase(databasePath + Config.dbName, null, SQLiteDatabase.OPEN_READWRITE)
            } catch (exception: Exception) {
                exception.printStackTrace()
                try{
                    return SQLiteDatabase.openDatabase("data/data/" + "com.alnetec.chord" + "/databases/"
                            + "chordprog.db", null, SQLiteDatabase.OPEN_READWRITE)
                }catch (exception: Exception) {
                    exception.printStackTrace()
                    // As the last step, a DBException helper for chordprog.db at version
                    // Config.dbVer supplies the writable database.
                    val helper = DBException(this, "chordprog.db", null, Config.dbVer.toInt())
                    return helper.writableDatabase
                }
            }
        }

    /**
     * A new DBFarHelper at version 2 is built on every access, so each read gives a separate
     * connection.
     */
    internal val farDatabase: SQLiteDatabase
        get() {
            val helper = DBFarHelper(this, "favorite.db", null, 2)
            return helper.writableDatabase
        }

    fun updateList() {
        // The cursor shown until now, closed below once a new one has replaced it.
        val oldCursor = if (::mainCursor.isInitialized) mainCursor else null

        // A mode that matches no branch leaves mainCursor and the adapter unchanged.
        when(CURRENT_MODE){
            MODE_CATE_1 -> {
                 // One row per distinct cate1, ordered by prog_id, leaving out the two excluded
                 // categories.
                 mainCursor = database.rawQuery(
                         "SELECT * FROM `progression` WHERE " +
                                 "`cate1` != 'Chord Scales' AND `cate1` != 'Misce' " +
                                 "GROUP BY `cate1` ORDER BY `prog_id` ASC;", null)

                listAdapter = ListAdapter(this, mainCursor)
                mRecyclerView.adapter = listAdapter
                cate_view.visibility = View.GONE }

            MODE_CATE_2 -> {
                // One row per distinct cate2 inside the chosen CATE_1, shown with CATE_1 as the
                // breadcrumb.
                mainCursor = database.rawQuery(
                        "SELECT " +
                                "* FROM `progression` WHERE `cate1` = ? " +
                                "GROUP BY `cate2` ORDER BY `prog_id` ASC;", arrayOf(CATE_1))

                listAdapter = ListAdapter(this, mainCursor)
                mRecyclerView.adapter = listAdapter
                cate_view.visibility = View.VISIBLE
                category = CATE_1
                cate_view.text = category
                cate_view.setOnClickListener(null)
            }

            MODE_CATE_3 -> {
                // Every progression under both chosen categories, without grouping, e.g.
                // breadcrumb "Major Key I > I IV V".
                mainCursor = database.rawQuery(
                        "SELECT " +
                                "* FROM `progression` WHERE `cate1` = ? " +
                                "AND `cate2` = ? ORDER BY `prog_id` ASC;", arrayOf(CATE_1, CATE_2))


                listAdapter = ListAdapter(this, mainCursor)
                mRecyclerView.adapter = listAdapter
                cate_view.visibility = View.VISIBLE
                category = CATE_1 + " > " + CATE_2
                cate_view.text = category
                cate_view.setOnClickListener(null)
            }
            MODE_CHORD -> {
                // Example rows for PROG_ID, ordered by ex_num, feed the audio adapter, while the
                // one-row query below supplies the breadcrumb and the progression name.
                mainCursor = database.rawQuery(
                        "SELECT * FROM `example` WHERE `prog_id` = ? ORDER BY `ex_num` ASC  ;", arrayOf(PROG_ID))


                val progCursor = database.rawQuery(
                        " SELECT * FROM `progression` WHERE `prog_id` = ? LIMIT 1 ; "
                        , arrayOf(PROG_ID))
                progCursor.moveToFirst()
                val cate1 = progCursor.getString(progCursor.getColumnIndex("cate1"))
                val cate2 = progCursor.getString(progCursor.getColumnIndex("cate2"))
                val progName = progCursor.getString(progCursor.getColumnIndex("name"))

                audioAdapter = AudioAdapter(this, mainCursor, progName)
                mRecyclerView.adapter = audioAdapter
                cate_view.visibility = View.VISIBLE
                category = cate1 + " > " + cate2
                cate_view.text = category
                cate_view.setOnClickListener(null)
                progCursor.close()
            }
            MODE_FAVOR -> {
                mainCursor = farvoriteDb.rawQuery(
                        "SELECT * FROM `favorite` ORDER BY `num` ASC ;", null)
                // Favourites come from the separate favorite.db connection, ordered by num.
                favorAdapter = FavorAdapter(this, mainCursor)
                mRecyclerView.adapter = favorAdapter
                cate_view.visibility = View.VISIBLE
                category = "Add: Long click the title in examples.\nEdit: Long click this title."
                cate_view.text = category
                cate_view.setOnClickListener(null)
            } }
        // Runs after every rebuild, so a table started in chord mode is stopped whichever mode is
        // now shown, since the last AudioAdapter stays referenced here.
        audioAdapter?.stopTable()
        // The identity check keeps the cursor open when no branch ran and mainCursor was not
        // replaced.
        if (oldCursor !== mainCursor) oldCursor?.close()
    }


    override fun onBackPressed() {

        // Back walks up one level: chord to category 3 (or favourites), 3 to 2, and 2 to 1. Only
        // the top level hands the press to BackPressHandler.
        if(CURRENT_MODE == MODE_CATE_1) backPressHandler.onBackPressed()
        else if(CURRENT_MODE == MODE_CATE_2) {
            CURRENT_MODE = MODE_CATE_1
            updateList()
        } else if(CURRENT_MODE == MODE_CATE_3) {
            CURRENT_MODE = MODE_CATE_2
            updateList()
        } else if(CURRENT_MODE == MODE_CHORD){
            audioAdapter?.stopTable()
            // Playback is stopped before the mode changes, so no table keeps running once the
            // example list is left.
            if(fromFavor){
                fromFavor = false
                CURRENT_MODE = MODE_FAVOR
            }
            else  CURRENT_MODE = MODE_CATE_3
            updateList()
        } else if(CURRENT_MODE == MODE_FAVOR){
            // Favourites return to whatever mode PREVIOUS_MODE holds.
            CURRENT_MODE = PREVIOUS_MODE
            updateList()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result for the favourites request reloads the list, so edits made there show
        // up.
        if(resultCode == Activity.RESULT_OK){
            when(requestCode) {
                Code.FAVOR -> {
                    updateList()
                }
            }
        }
    }

    /**
     * Each volume falls back to its InitialVol default when no value is saved.
     */
    fun getPrefsOption() {
        val pref = getSharedPreferences("optionSetting", Activity.MODE_PRIVATE)
        standbyPlay = pref.getBoolean("standbyPlay", false)
        val master = pref.getInt("masterVolInt", InitialVol.masterVol)
        val drumVol = pref.getInt("drumVol", InitialVol.drumVol)
        val bassVol = pref.getInt("bassVol", InitialVol.bassVol)
        val keyVol = pref.getInt("keyVol", InitialVol.keyVol)
        val guitarVol = pref.getInt("guitarVol", InitialVol.guitarVol)
        // A NullPointerException from the sequencer calls is printed and swallowed, so the screen
        // still opens.
        try {
            Sequencer.EVENT.changeMasterVol(master)
            Sequencer.EVENT.volumeChange(FluidSynth.drumChannel, drumVol)
            Sequencer.EVENT.volumeChange(FluidSynth.bassChannel, bassVol)
            Sequencer.EVENT.volumeChange(FluidSynth.keyChannel, keyVol)
            Sequencer.EVENT.volumeChange(FluidSynth.guitarChannel, guitarVol)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    internal fun setFadeAnimation(view: View) {
        // Fades a view in from fully transparent to opaque over 400 ms.
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 400
        view.startAnimation(anim)
    }

    override fun onDestroy() {
        // Taking the adapter off lets a FavorAdapter close its own connection.
        mRecyclerView.adapter = null
        // Closed before the two connections it was read from.
        if (::mainCursor.isInitialized) mainCursor.close()
        database.close()
        farvoriteDb.close()
        super.onDestroy()
    }

    override fun onPause() {
        // Re-read here so a change made in the settings since onCreate takes effect. With standby
        // play off, leaving the screen stops the playing table.
        standbyPlay = getSharedPreferences("optionSetting", Activity.MODE_PRIVATE).getBoolean("standbyPlay", false)
        if(!standbyPlay) {
            audioAdapter?.stopTable()
        }
        super.onPause()
    }
}

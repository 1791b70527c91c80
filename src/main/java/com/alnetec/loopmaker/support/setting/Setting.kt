/*
 * Base activity for settings screens: onCreate makes the window fullscreen, opens the
 * "optionSetting" preferences with one kept editor, and opens a writable degree database for four
 * of the apps. Subclasses supply setButtons and may override the default and quick-set hooks.
 * setNCall wires the shared Set, Call and Done buttons, and both Done and Back close the screen
 * with RESULT_OK.
 */
package com.alnetec.loopmaker.support.setting

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Alnetec
import com.alnetec.loopmaker.support.database.DBDegreeHelper
import com.alnetec.loopmaker.support.util.RhinoDialog

/**
 * Suppresses the lint check on edit() results that are not committed where they are made, since
 * onCreate only stores the editor.
 */
@SuppressLint("CommitPrefEdits")
abstract class Setting : AppCompatActivity(){

    internal lateinit var optionSetting: SharedPreferences
    internal lateinit var optionEditor: SharedPreferences.Editor

    internal lateinit var userSetting: SharedPreferences
    internal lateinit var userEditor: SharedPreferences.Editor

    /**
     * Set only when Config.APP_NAME is one of the four apps checked in onCreate, so reading it in
     * any other app throws UninitializedPropertyAccessException.
     */
    lateinit var degreeSetDb: SQLiteDatabase

    internal lateinit var outIntent: Intent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        optionSetting = getSharedPreferences("optionSetting", MODE_PRIVATE)
        // Edits made through this stored editor take effect only once it is committed or applied.
        optionEditor = optionSetting.edit()
        // Only these apps keep a degree settings database
        if (Config.APP_NAME == Alnetec.DR_LOOP || Config.APP_NAME == Alnetec.BA_LOOP ||
            Config.APP_NAME == Alnetec.GT_LOOP || Config.APP_NAME == Alnetec.KEY_LOOP) {
            val degreeDbHelper = DBDegreeHelper(this, "degreeset.db", null, 1)
            degreeSetDb = degreeDbHelper.getWritableDatabase()
        }
    }

    abstract fun setButtons()

    open fun setDefault() {}
    open fun callDefault() {}
    open fun quickSet() {}
    open fun quickModeSet(modeList: List<String>) {}

    /**
     * Looks up the setDefault, callDefault and done ids in the current layout, so this must run
     * after setContentView with a layout that has all three.
     */
    fun setNCall() {
        findViewById<Button>(R.id.setDefault).setOnClickListener {
            RhinoDialog().popDialogSetting(this, "Set Default Values?", "Set")
        }

        findViewById<Button>(R.id.callDefault).setOnClickListener {
            RhinoDialog().popDialogSetting(this, "Call Default Values?", "Call")
        }

        findViewById<Button>(R.id.done).setOnClickListener {
            outIntent = Intent()
            setResult(Activity.RESULT_OK, outIntent)
            finish()
        }
    }

    /**
     * Matches the Done button, so the caller gets RESULT_OK with an empty Intent either way.
     */
    override fun onBackPressed() {
        outIntent = Intent()
        setResult(Activity.RESULT_OK, outIntent)
        finish()
    }
}

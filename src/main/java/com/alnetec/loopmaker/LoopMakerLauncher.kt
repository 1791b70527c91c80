package com.alnetec.loopmaker

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.alnetec.loopmaker.support.util.AdHelper

/**
 * Launcher entry of a loop maker, as ChordProgression is the chord app's: fills the shared Config
 * and ad ids for its instrument, then hands off to Gateway and closes itself. The content database
 * is "<prefix>demo.db" (table demosong), the loops are kept in "<prefix>loop.db".
 */
abstract class LoopMakerLauncher(
    private val appName: String,
    private val mainChan: Int,
    private val soundFont: String,
    private val mainInst: String,
    private val prefix: String
) : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Config must be filled before Gateway starts, because Gateway reads APP_NAME, soundFile
        // and storageDir while starting up.
        Config.APP_NAME = appName
        Config.MAIN_CHAN = mainChan
        Config.storageDir = ""
        Config.soundFile = "FluidR3_RWCP.sf2"
        Config.soundFont = soundFont
        Config.mainInst = mainInst
        Config.groupExtension = ".plg"
        Config.songExtension = ".pls"
        Config.dbVer = "1"
        Config.dbName = prefix + "demo.db"
        Config.dbLoop = prefix + "loop.db"
        Config.loopTable = prefix + "loop"
        Config.oldTable = ""
        Config.howto = "howto_loop.pdf"

        AdHelper.ad_app_id = getString(R.string.ad_app_id)
        AdHelper.ad_song = getString(R.string.ad_song)
        AdHelper.ad_banner = getString(R.string.ad_banner)
        AdHelper.ad_group = getString(R.string.ad_group)
        AdHelper.ad_sequence = getString(R.string.ad_sequence)
        startActivity(Intent(this, Gateway::class.java))
        finish()
    }
}

package com.alnetec.bass

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.alnetec.chord.R
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.support.util.AdHelper

/**
 * Launcher entry that fills the shared Config and ad ids, then hands off to Gateway and closes
 * itself.
 */
class BassLoopMaker : AppCompatActivity() {

    object AppConfig {
        // === App Registry for Alnetec APP LIST
        val APP_NAME = "bassloopmaker"
        val MAIN_CHAN = 0

        // === Storage Settings
        val storageDir = ""

        // === Resource Filename Settings
        val soundFile = "FluidR3_RWCP.sf2"
        val soundFont = "Finger Bass"

        val mainInst = "bass"

        // === Database Settings
        val groupExtension = ".plg"
        val songExtension = ".pls"

        val dbVer = "1"
        val dbName = "bassdemo.db"
        val dbLoop = "bassloop.db"

        val loopTable = "bassloop"
        val oldTable = ""

        // === How-to document
        val howto = "howto_loop.pdf"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Config must be filled before Gateway starts, because Gateway reads APP_NAME, soundFile
        // and storageDir while starting up.
        applyAppConfig()
        applyAdIds()
        startActivity(Intent(this, Gateway::class.java))
        finish()
    }

    /**
     * Copies each field one to one. A field left out here keeps Config's empty default.
     */
    fun applyAppConfig() {
        Config.APP_NAME = AppConfig.APP_NAME
        Config.MAIN_CHAN = AppConfig.MAIN_CHAN
        // An empty name is shorter than four characters, so Gateway uses the public Downloads
        // folder.
        Config.storageDir = AppConfig.storageDir
        Config.soundFile = AppConfig.soundFile
        Config.soundFont = AppConfig.soundFont
        Config.mainInst = AppConfig.mainInst
        Config.groupExtension = AppConfig.groupExtension
        Config.songExtension = AppConfig.songExtension
        Config.dbVer = AppConfig.dbVer
        Config.dbName = AppConfig.dbName
        Config.dbLoop = AppConfig.dbLoop
        Config.loopTable = AppConfig.loopTable
        Config.oldTable = AppConfig.oldTable
        Config.howto = AppConfig.howto
    }

    fun applyAdIds() {
        AdHelper.ad_app_id = getString(R.string.ad_app_id)
        AdHelper.ad_song = getString(R.string.ad_song)
        AdHelper.ad_banner = getString(R.string.ad_banner)
        AdHelper.ad_group = getString(R.string.ad_group)
        AdHelper.ad_sequence = getString(R.string.ad_sequence)
    }

}

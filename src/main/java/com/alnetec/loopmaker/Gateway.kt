/*
 * Asks for the external storage write permission, then starts the app once the request returns,
 * whether or not it was granted. The start-up records the screen size, sets up ads and the
 * database, copies the SoundFont out of assets, reads audio settings and starts the FluidSynth
 * engine. It then prepares the storage folder and opens a screen chosen by Config.APP_NAME. The
 * companion object shares the storage folder and screen size with other code. Config has to be
 * filled before this activity is launched.
 */
package com.alnetec.loopmaker

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.alnetec.loopmaker.activity.Alnetec
import com.alnetec.loopmaker.activity.progression.Progression
import com.alnetec.loopmaker.activity.sequence.drum.DrumSequence
import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import com.alnetec.loopmaker.support.database.DBHelper
import com.alnetec.loopmaker.support.setting.PrefsHandler
import com.alnetec.loopmaker.support.util.AdHelper
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.midi.Event

import java.io.File

import okio.Okio

@Suppress("WeakerAccess")
class Gateway : AppCompatActivity() {

    /**
     * Placeholder defaults. getRhinoValues overwrites them before the audio engine is started.
     */
    var rhinoSampleRate = 48000
    var useDeviceBuffer = true
    var rhinoBufferSize = 192
    var deviceBufferSize = 192
    var customBufferSize = 192

    /**
     * Gives [longer side, shorter side] whatever the orientation. For example, a 1080x2340
     * portrait display gives [2340, 1080].
     */
    val fullSize: IntArray
        get() {
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            val widthPx = metrics.widthPixels
            val heightPx = metrics.heightPixels

            return if (widthPx > heightPx) {
                intArrayOf(widthPx, heightPx)
            } else {
                intArrayOf(heightPx, widthPx)
            }
        }

    //PERMISSION_SETTINGS
    val DIR_PERMISSION = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // PERMISSIONS..

        when (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PackageManager.PERMISSION_GRANTED -> {
                // The app itself is started from onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE), DIR_PERMISSION)
            }
            else -> {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE), DIR_PERMISSION)
                } else {
                    ActivityCompat.requestPermissions(this, arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE), DIR_PERMISSION)
                }
            }
        }

    }

    /**
     * Both outcomes call startApp. A denial only adds a warning toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            DIR_PERMISSION -> {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    RhinoToast.rhinoToast(this, RToast.WARNING, "This app needs permission to use external storage for saving your works.")
                }
                startApp()
            }
        }
    }

    internal fun startApp() {
        // WIDTH always holds the longer side and HEIGHT the shorter one. Each read of fullSize
        // measures the display again.
        WIDTH = fullSize[0]
        HEIGHT = fullSize[1]

        //Initialize total ad Id(s) on App level
        val adHelper = AdHelper()
        adHelper.initAppId(this)

        //dbHelperAccess
        DBHelper(this)

        //transfer asset file to internal storage
        val soundFont = File(filesDir, Config.soundFile)
        // The SoundFont is copied out of assets only once. Later starts reuse the file in
        // filesDir. The copy is written beside it and renamed only once whole, so a copy cut
        // short leaves no soundFont and the next start copies again.
        if (!soundFont.exists()) {
            val part = File(filesDir, Config.soundFile + ".part")
            Okio.source(assets.open(Config.soundFile)).use { source ->
                Okio.buffer(Okio.sink(part)).use { buffer ->
                    buffer.writeAll(source)
                }
            }
            part.renameTo(soundFont)
        }

        //audio settings
        getRhinoValues()
        Sequencer()
        // These are set before the engine is initialised below.
        Sequencer.mainInst = Config.mainInst
        Sequencer.soundFont = Config.soundFont
        // Uses the sample rate and buffer size that getRhinoValues just read, so that call has to
        // come first.
        Sequencer.FLUID_SYNTH.initAudioEngine(rhinoSampleRate, rhinoBufferSize)
        // Points at the copy in filesDir, so the asset copy above has to be complete by this
        // point.
        Sequencer.FLUID_SYNTH.initFluidSynth(soundFont.absolutePath)
        Sequencer.EVENT = Event()

        //initialize storage directory
        storageDir(Config.storageDir)

        // Chooses the first screen from the app name. Every branch finishes this activity after
        // starting the next one.
        when (Config.APP_NAME) {
            Alnetec.CHORD_PROG -> {
                startActivity(Intent(this, Progression::class.java))
                finish()
            }
            Alnetec.BA_LOOP, Alnetec.GT_LOOP, Alnetec.KEY_LOOP -> {
                startActivity(Intent(this, PlayerSequence::class.java))
                finish()
            }
            Alnetec.DR_LOOP -> {
                startActivity(Intent(this, DrumSequence::class.java))
                finish()
            }
            else -> {
                startActivity(Intent(this, PlayerSequence::class.java))
                finish()
            }
        }
    }

    /**
     * Merges the stored options with the device's audio properties.
     */
    fun getRhinoValues() {
        val rhinoVal = PrefsHandler(this).optionSetting
        // Service Preference
        useDeviceBuffer = rhinoVal.getBoolean("useDeviceBuffer", true)
        // 192 is used when no custom size has been saved.
        customBufferSize = rhinoVal.getInt("customBufferSize", 192)

        // Device audio output properties
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        this@Gateway.rhinoSampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE).toInt()
        this@Gateway.deviceBufferSize = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER).toInt()
        // For example, with useDeviceBuffer false and a stored custom size of 256, the engine gets
        // 256, and the device value is read but not used.
        rhinoBufferSize = if (useDeviceBuffer) deviceBufferSize else customBufferSize
    }

    /**
     * Names longer than 3 characters give a folder directly under the external storage root.
     * Anything shorter, such as "abc" or the empty name, gives the public Downloads folder.
     */
    fun storageDir(folderName: String){
        if (folderName.length > 3){
            STORAGE_DIR = File(Environment.getExternalStorageDirectory().absolutePath, folderName)
        }else{
            STORAGE_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        }
        // mkdir creates only the last level, and its result is not checked.
        if (!STORAGE_DIR.exists()) STORAGE_DIR.mkdir()
    }

    /**
     * STORAGE_DIR throws if it is read before storageDir has run. WIDTH and HEIGHT stay 0 until
     * startApp runs.
     */
    companion object {
        lateinit var STORAGE_DIR: File
        var WIDTH: Int = 0
        var HEIGHT: Int = 0
    }
}

/*
 * Drives the song screen: it loads and saves song files, exports MIDI, and handles the back
 * button. startOpen launches a file chooser with request code Code.OPEN, and startSave launches
 * NameActivity with Code.SAVE. openData and saveData take the returned Intents. Parsing and
 * serialization go through loadData, legacy_loadData and song_map_json, which subclasses override.
 * makeMidiFile builds a conductor track and hands it, together with the sequencer's tracks, to
 * downloadMidi. Back presses first close any open popups and only then leave for the sequencing
 * screen.
 */
package com.alnetec.loopmaker.activity.song

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Alnetec
import com.alnetec.loopmaker.activity.Rhino
import com.alnetec.loopmaker.activity.progression.Progression
import com.alnetec.loopmaker.activity.sequence.drum.DrumSequence
import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import com.alnetec.loopmaker.support.util.Code
import com.alnetec.loopmaker.support.util.NameActivity
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.infor.SongInfor
import com.alnetec.sequencer.midi.FluidSynth
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.midi.Timing
import com.pdrogfer.mididroid.MidiFile
import com.pdrogfer.mididroid.MidiTrack
import com.pdrogfer.mididroid.event.meta.EndOfTrack
import com.pdrogfer.mididroid.event.meta.Tempo
import com.pdrogfer.mididroid.event.meta.TimeSignature
import java.io.File
import java.io.IOException

open class SongActivity : Rhino() {
    /**
     * Read only in onBackPressed, where it decides whether the interstitial ad may show on
     * leaving.
     */
    var MODE_PROG = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adHelper.initAdSong(this)
    }

    override fun startOpen() {
        val i = Intent()
        i.action = Intent.ACTION_GET_CONTENT
        // The chooser accepts any MIME type, so openData has to check the file extension itself.
        i.type = "*/*"
        try {
            startActivityForResult(
                Intent.createChooser(i, "Select a File"),
                Code.OPEN
            )
        } catch (ex: ActivityNotFoundException) {
            RhinoToast.rhinoToast(this, RToast.ERROR, "Please install file chooser.")
        }
    }

    override fun startSave() {
        val intent = Intent(this, NameActivity::class.java)
        // The current song title pre-fills the name dialog.
        intent.putExtra("name", title_2)
        intent.action = "songSave"
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intent, Code.SAVE)
    }

    /**
     * Copies every field of songInfor into the inherited song state without checking any of them.
     */
    fun getSongInformation(songInfor: SongInfor) { // Basic Info 1
        protocol = songInfor.protocol
        type = songInfor.type
        instrument = songInfor.instrument
        title_2 = songInfor.title
        soundFont = songInfor.soundFont
        masterView = songInfor.masterView
        repeatBar = songInfor.repeatBar
        beatNum = songInfor.beatNum
        beatVal = songInfor.beatVal
        BPM = songInfor.BPM
        swing = songInfor.swing
        human = songInfor.human
    }

    /**
     * Does nothing by default; subclasses override it to parse files that lack the protocol key.
     */
    open fun legacy_loadData(songMapStr: String) {
        return
    }

    /**
     * Returns an empty string by default, so saveData writes an empty file unless a subclass
     * overrides this.
     */
    open fun song_map_json(): String {
        return ""
    }

    override fun openData(data: Intent) {
        val uri = data.data ?: return
        // The last segment of the URI path serves both as the shown name and for the extension
        // check.
        val path = File(uri.path!!).name
        // A substring match, so the extension may appear anywhere in the name.
        if (path.contains(Config.songExtension!!)) {
            try {
                val inputStream = contentResolver.openInputStream(uri) ?: return
                val receiverStr = inputStream.bufferedReader().use { it.readText() }
                // If JsonKeys.PROTOCOL appears anywhere in the text, the current loader is used
                // and its Boolean decides the message. Otherwise the legacy loader runs and
                // success is always reported.
                if (receiverStr.contains(JsonKeys.PROTOCOL)) {
                    if (loadData(receiverStr)) {
                        val msg = "$path is opened."
                        RhinoToast.rhinoToast(this, RToast.NORMAL, msg)
                    } else {
                        val msg = "$path open failed"
                        RhinoToast.rhinoToast(this, RToast.ERROR, msg)
                    }
                } else {
                    legacy_loadData(receiverStr)
                    val msg = "$path is opened."
                    RhinoToast.rhinoToast(this, RToast.NORMAL, msg)
                }
            } catch (e: IOException) {
                val msg = "$path open failed"
                RhinoToast.rhinoToast(this, RToast.ERROR, msg)
            }
        } else {
            val msg = "!Not a correct file type. \nPlease choose '" + Config.songExtension + "' file."
            RhinoToast.rhinoToast(this, RToast.ERROR, msg)
        }
    }

    override fun saveData(data: Intent) {
        var fileName = data.getStringExtra("name")
        // Special characters are passed through checkSpecialChar before the extension is appended.
        fileName = RhinoUtil.checkSpecialChar(fileName!!)
        val songData = song_map_json()
        val saveFileName = "$fileName" + Config.songExtension
        val saveFile = File(Gateway.STORAGE_DIR, saveFileName)
        try {
            saveFile.writeText(songData)
            // Reached only after the write succeeded, and the ad shows only if already loaded.
            if (adHelper.adSongInter.isLoaded) {
                adHelper.adSongInter.show()
            }
            val msg = "$saveFileName is saved."
            RhinoToast.rhinoToast(this, RToast.NORMAL, msg)
        } catch (e: IOException) {
            e.printStackTrace()
            RhinoToast.rhinoToast(this, RToast.ERROR, "Save failed.")
        }
    }

    // -----------------------------------------------
//  Export the file
// -----------------------------------------------
    fun makeMidiFile(lastTick: Long) {
        val conductorTrack = MidiTrack()

        val bpmEvent = Tempo()
        bpmEvent.bpm = BPM.toFloat()
        conductorTrack.insertEvent(bpmEvent)
        val timeSignature = TimeSignature(0, 0, beatNum, beatVal, 24, 8)
        conductorTrack.insertEvent(timeSignature)
        // Ends the conductor track at lastTick.
        var endOfTrack = EndOfTrack(lastTick, 0)
        try {
            conductorTrack.insertEvent(endOfTrack)
        } catch (e: Exception) {
            // If that insert throws, it retries one bar later. For example, with beatNum 4 the end
            // moves 4 × RESOLUTION ticks past lastTick.
            endOfTrack = EndOfTrack(lastTick + Timing.RESOLUTION * beatNum, 0)
            conductorTrack.insertEvent(endOfTrack)
        }
        val trackList = ArrayList<MidiTrack>()
        trackList.add(conductorTrack)
        // When the main channel is the drum channel, the export holds only the conductor and drum
        // tracks. Otherwise bass, key and guitar come between them, in that order.
        if (Config.MAIN_CHAN != FluidSynth.drumChannel) {
            trackList.add(Sequencer.EVENT.bassTrack)
            trackList.add(Sequencer.EVENT.keyTrack)
            trackList.add(Sequencer.EVENT.guitarTrack)
        }
        trackList.add(Sequencer.EVENT.drumTrack)
        downloadMidi(trackList)
    }

    fun downloadMidi(tracks: ArrayList<MidiTrack>) {
        // Timing.RESOLUTION is used as ticks per quarter note, the same unit as the one-bar offset
        // above.
        val midi = MidiFile(Timing.RESOLUTION, tracks)
        var file_name = midFileName
        // Sanitized the same way as song saves, then given a .mid suffix.
        file_name = RhinoUtil.checkSpecialChar(file_name)
        file_name = "$file_name.mid"
        val saveFile = File(Gateway.STORAGE_DIR, file_name)
        try {
            midi.writeToFile(saveFile)
            if (adHelper.adSongInter.isLoaded) {
                adHelper.adSongInter.show()
            }
            val msg = "$file_name Exported"
            RhinoToast.rhinoToast(this, RToast.NORMAL, msg)
        } catch (e: IOException) {
            e.printStackTrace()
            RhinoToast.rhinoToast(this, RToast.ERROR, "!Export Error")
        }
    }

    override fun onBackPressed() {
        val popupMain: LinearLayout = findViewById(R.id.popupMain)
        // Each child of popupMain is cast to LinearLayout. Every visible one is hidden, not just
        // the first.
        val arrSize = popupMain.childCount
        var isDeleted = false
        for (index in 0 until arrSize) {
            val child = popupMain.getChildAt(index) as LinearLayout
            if (child.visibility == LinearLayout.VISIBLE) {
                child.visibility = LinearLayout.GONE
                isDeleted = true
            }
        }
        // Navigation happens only when no popup was open, so one press closes popups and a later
        // press leaves.
        if (!isDeleted) {
            val intent = if (Config.APP_NAME == Alnetec.CHORD_PROG) {
                Intent(this, Progression::class.java)
            } else if (Config.APP_NAME == Alnetec.DR_LOOP) {
                Intent(this, DrumSequence::class.java)
            } else {
                Intent(this, PlayerSequence::class.java)
            }
            // REORDER_TO_FRONT brings an existing instance of the target activity forward instead
            // of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
            // Playback stops after the navigation Intent has been sent.
            stopTable()
            if (MODE_PROG && adHelper.adSongInter.isLoaded) {
                adHelper.adSongInter.show()
            }
        }
    }
}

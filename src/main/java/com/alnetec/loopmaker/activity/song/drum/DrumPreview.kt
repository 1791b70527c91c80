/*
 * Previews one stored drum loop from the song's loop list, with the inherited Rhino player state
 * doing the playback. previewControl chooses between starting, restarting and stopping, based on
 * IS_RUNNING and drumSong.previewPos. playTable parses the selected JSON entry into loopInfor and
 * samplePattern, shows its values in the info popup, switches the synth font, locks the table's
 * play and stop buttons and starts the loop. stopTable undoes each of these UI and font changes
 * after the superclass stops playback.
 */
package com.alnetec.loopmaker.activity.song.drum

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Rhino
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.rhythm.Division

import org.json.JSONException
import org.json.JSONObject

/**
 * This is a class as an additional function for drum sequencer table
 *
 */
@SuppressLint("Registered")
class DrumPreview internal constructor(private val drumSong: DrumSong) :
    Rhino() {

    /*
     *  Preview play process
     */
    internal fun previewControl() {
        // A negative previewPos means nothing is selected, so a running preview is only stopped
        // and nothing new starts.
        if (IS_RUNNING && drumSong.previewPos < 0) {
            stopTable()
        } else if (IS_RUNNING) {
            // A preview that is already running is stopped first, so the newly selected entry
            // replaces it.
            stopTable()
            playTable()
        } else {
            playTable()
        }
    }

    override fun playTable() {
        // The key list is rebuilt on every start, so previewPos indexes the map's current key
        // order.
        drumSong.drumChasers = ArrayList(drumSong.drumLoopList.keys)
        val songJSON = drumSong.drumLoopList[drumSong.drumChasers[drumSong.previewPos]] as String
        try {
            val mainSong = JSONObject(songJSON)
            val mainInforsJSON = mainSong.getJSONObject(JsonKeys.LOOP_INFORS)
            loopInfor = dataHandler.getLoopInfor(mainInforsJSON)
            getLoopInformation(loopInfor)
            // The smallest tick step is one subdivision of a beat; for example, a subdivision of 4
            // gives a quarter of RESOLUTION.
            Timing.MIN_CYCLE_TICK = Timing.RESOLUTION / loopInfor.subDivision
            val mainPatternJSON = mainSong.getJSONObject(JsonKeys.PATTERN)
            samplePattern = dataHandler.pattern_Json_Map(mainPatternJSON)
        } catch (e: JSONException) {
            // An entry without its info or pattern is not previewed.
            e.printStackTrace()
            // Clearing the selection makes the next previewControl call while running only stop
            // playback.
            drumSong.previewPos = -1
            return
        }
        drumSong.findViewById<TextView>(R.id.data_bar).text = loopInfor.sampleBar.toString()
        drumSong.findViewById<TextView>(R.id.data_beat).text = loopInfor.beatNum.toString()
        drumSong.findViewById<TextView>(R.id.data_tempo).text = loopInfor.BPM.toString()
        drumSong.findViewById<TextView>(R.id.data_div).text =
            Division.subDivToString(loopInfor.subDivision)
        drumSong.findViewById<TextView>(R.id.data_name).text = loopInfor.loopName
        drumSong.findViewById<TextView>(R.id.data_font).text = loopInfor.soundFont
        // The loop's own font is used during the preview; stopTable restores drumSong.soundFont.
        Sequencer.FLUID_SYNTH.changeFont(Config.APP_NAME, Config.MAIN_CHAN, loopInfor.soundFont)
        drumSong.findViewById<TextView>(R.id.data_swing).text = loopInfor.swing.toString()
        drumSong.findViewById<TextView>(R.id.data_human).text = loopInfor.human.toString()
        drumSong.inforPop.visibility = View.VISIBLE
        // The table's play and stop buttons stay unclickable until stopTable re-enables them.
        drumSong.drumControl.seq_play?.isClickable = false
        drumSong.drumControl.seq_stop?.isClickable = false
        // The flag is set before playback begins, so a later previewControl sees the preview as
        // running.
        IS_RUNNING = true
        processLoop.playLoop()
    }

    override fun stopTable() {
        // Playback is stopped by the superclass before the font and the buttons are restored.
        super.stopTable()
        Sequencer.FLUID_SYNTH.changeFont(Config.APP_NAME, Config.MAIN_CHAN, drumSong.soundFont)
        drumSong.drumControl.seq_play?.isClickable = true
        drumSong.drumControl.seq_stop?.isClickable = true
        drumSong.inforPop.visibility = View.GONE
        drumSong.preSampleBar = null
        drumSong.preTotalBar = null
    }
}

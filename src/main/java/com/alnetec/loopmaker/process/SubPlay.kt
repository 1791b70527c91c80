/*
 * Sounds a secondary bass note and chord voicing when the song's chord changes during playback.
 * subChordPlay looks up the chord at the current bar position in the host PlayerSong's chordList
 * and asks decidePlaySub whether it should sound. If so, it hands the chord to playSubSet, which
 * releases the previous notes and starts new ones through SubPlayEvent. The three old* fields
 * carry the last sounded chord, bass number and voicing between calls, so each call releases and
 * voices relative to them.
 */
package com.alnetec.loopmaker.process

import android.content.Context

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.activity.Alnetec
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.midi.Secondary.SubPlayEvent
import com.alnetec.sequencer.midi.Secondary.Variation
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.rhythm.Duration
import com.alnetec.sequencer.voicing.ChordVoicing

class SubPlay(
    context: Context
) {

    /**
     * The Context must be a PlayerSong; any other type makes the constructor throw a
     * ClassCastException.
     */
    private val activity = context as PlayerSong

    val variation = Variation()
    val subPlayEvent = SubPlayEvent()
    val chordVoicing = ChordVoicing()

    private val keyVelo = 60
    val duraReduct = 10

    var oldSubChordInfor = ChordInfor("C", "ma", "C", "")
    var oldSubBassNum = 28
    var oldSubChordSet = intArrayOf(0, 0, 0, 0, 0)

    fun subChordPlay(curChaser: BarChaser, action: String, fullTick: Long, seqTime: Long) {

        // When no chord is stored for this position, nothing sounds and the view is not updated.
        val curChordInfor = activity.chordList[curChaser] ?: return

        if (decidePlaySub(curChaser.tick, action, oldSubChordInfor, curChordInfor)) {
            playSubSet(curChordInfor, action, curChaser.tick, fullTick, seqTime)
            // Updated only when the chord sounded, so a skipped change is later compared against
            // the last chord actually played.
            oldSubChordInfor = curChordInfor
        }

        // View changes are skipped while exporting or when FROM_PROG is set.
        if (!Sequencer.EVENT.EXPORT && !activity.FROM_PROG)
            activity.viewChange(curChaser)
    }

    // Skips the sub part only when root and quality match the previous chord but the bass differs
    fun decidePlaySub(seqTick: Int, action: String, oldSubChordInfor: ChordInfor, curChord: ChordInfor): Boolean {

        val subChordRoot = oldSubChordInfor.root
        val subChordQuality = oldSubChordInfor.quality
        val subChordBass = oldSubChordInfor.bass

        val curChordRoot = curChord.root
        val curChordQuality = curChord.quality
        val curChordBass = curChord.bass

        // Example: old C/ma/C and current C/ma/E at a nonzero tick with a plain action match on
        // root and quality but not bass, so the result is false; C/ma/C followed by C/mi/C returns
        // true.
        if (seqTick == 0) return true
        if (action.contains("syn")) return true
        if (action.contains("del")) return true
        if (subChordQuality == "rest") return true
        if (!(subChordRoot == curChordRoot || subChordQuality == curChordQuality || subChordBass == curChordBass)) return true
        return if (subChordRoot == curChordRoot && subChordQuality == curChordQuality && subChordBass == curChordBass) true
        else !(subChordRoot == curChordRoot && subChordQuality == curChordQuality)
    }

    fun playSubSet(curChord: ChordInfor, action: String, tick: Int, noteOnTick: Long, noteOnTime: Long) {
        val quality = curChord.quality

        if (quality == "rest") {
            // A rest silences everything at the given tick and leaves the old* state as it was.
            subPlayEvent.allBreak(noteOnTick, noteOnTime)
            return
        }

        val root = curChord.root
        val root_num = activity.noteHandler.bass_num(root, oldSubBassNum)

        val bass = curChord.bass
        val bass_num = activity.noteHandler.bass_num(bass, oldSubBassNum)

        val durationTick = variation.findDurationTickByAction(action, activity.subDivision, Timing.RESOLUTION, tick)[1]

        val front = variation.findFrontRearGapVeloBySwingHuman(activity.subDivision, activity.swing, 0, Duration._4, durationTick, keyVelo, 0, 0)[0]
        // Note-offs land duraReduct ticks before the shifted note-on: with noteOnTick 960 and
        // front 0, new notes start at 960 and old ones stop at 950.
        val FNoteOnTick = noteOnTick + front
        val FNoteOnTime = noteOnTime + front * Timing.TIME_PER_TICK
        val FNoteOffTick = FNoteOnTick - duraReduct
        val FnoteOffTime = FNoteOnTime - duraReduct * Timing.TIME_PER_TICK

        // In the BA_LOOP app the sub bass is neither stopped nor played, and oldSubBassNum stays
        // unchanged; KEY_LOOP skips the key part below in the same way.
        when (Config.APP_NAME) {
            Alnetec.BA_LOOP -> {
            }
            else -> {
                subPlayEvent.stopSubBass(oldSubBassNum, FNoteOffTick, FnoteOffTime)
                subPlayEvent.playSubBass(bass_num, FNoteOnTick, FNoteOnTime)
                oldSubBassNum = bass_num
            }
        }

        when (Config.APP_NAME) {
            Alnetec.KEY_LOOP -> {
            }
            else -> {
                subPlayEvent.stopSubKey(oldSubChordSet, FNoteOffTick, FnoteOffTime)
                // The new voicing is built from the previous one, then stored so the next chord
                // releases exactly these notes.
                val keyNumSet = chordVoicing.chord_voicing(root_num, quality, bass_num, oldSubChordSet)
                subPlayEvent.playSubKey(keyNumSet, FNoteOnTick, FNoteOnTime)
                oldSubChordSet = keyNumSet
            }
        }
    }
}

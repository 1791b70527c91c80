/*
 * Sounds and silences guide notes for PlayerSong input. Each play call records what it sent in the
 * activity's old fields, and each stop call releases exactly those, so a stop must follow its
 * play. The key voicing is built from the current root, quality and bass, together with the
 * previous voicing.
 */
package com.alnetec.loopmaker.process

import android.content.Context

import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.sequencer.midi.Secondary.GuidePlayEvent
import com.alnetec.sequencer.voicing.ChordVoicing

class GuidePlay(context: Context) {
    private val activity: PlayerSong
    val guidePlayEvent: GuidePlayEvent
    private val chordVoicing: ChordVoicing

    init {
        activity = context as PlayerSong
        guidePlayEvent = GuidePlayEvent()
        chordVoicing = ChordVoicing()
    }

    fun playGuideBass() {
        guidePlayEvent.playGuideBass(activity.bassNum)
        activity.oldBassNote = activity.bassNote
        activity.oldBassNum = activity.bassNum
    }

    fun stopGuideBass() {
        guidePlayEvent.stopGuideBass(activity.oldBassNum)
    }

    fun playGuideKey() {
        val v = chordVoicing.chord_voicing(activity.rootNum, activity.quality, activity.bassNum, activity.oldChordSet)
        guidePlayEvent.playGuideKey(v)
        activity.oldRootNote = activity.rootNote
        activity.oldQuality = activity.quality
        activity.oldChordSet = v
    }

    fun stopGuideKey() {
        guidePlayEvent.stopGuideKey(activity.oldChordSet)
    }
}

/*
 * Turns the pattern scheduled at one bar position into timed note events for one MIDI channel. The
 * constructor picks the factory line from the hosting activity's type. That line decides where
 * applyCorePlay finds the chord and pattern: sample patterns with a caller-supplied chord, or the
 * song's full chord list. For each pattern entry, Variation adjusts duration, tick, timing offsets
 * and velocity. The resulting start and end are held to a minimum length, and the note goes to the
 * bass, keyboard, guitar or drum player that matches the channel.
 */
package com.alnetec.loopmaker.process

import android.content.Context
import android.util.SparseArray

import com.alnetec.loopmaker.activity.Rhino
import com.alnetec.loopmaker.activity.sequence.drum.DrumSequence
import com.alnetec.loopmaker.activity.song.drum.DrumSong
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.Tech
import com.alnetec.sequencer.midi.FluidSynth
import com.alnetec.sequencer.midi.Secondary.Variation
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.midi.instrument.BassPlay
import com.alnetec.sequencer.midi.instrument.DrumPlay
import com.alnetec.sequencer.midi.instrument.FactoryLine
import com.alnetec.sequencer.midi.instrument.GuitarPlay
import com.alnetec.sequencer.midi.instrument.KeyboardPlay

/**
 * core play loop ticks
 */
class CorePlay(context: Context) {
    internal var activity: Rhino
    val variation = Variation()
    var factoryLine: FactoryLine
    /**
     * Shortest allowed note length, in ticks from start to end; shorter results are stretched to
     * this length.
     */
    internal val minDuration = 5
    val bassPlay = BassPlay()
    val keyboardPlay = KeyboardPlay()
    val guitarPlay = GuitarPlay()
    val drumPlay = DrumPlay()

    init {
        // The context must be a Rhino, or the cast throws.
        activity = context as Rhino
        if (activity is PlayerSong)
            factoryLine = FactoryLine.PLAY_SONG
        else if (activity is DrumSong)
            factoryLine = FactoryLine.DRUM_SONG
        else
            factoryLine = FactoryLine.PLAY_SAMPLE
    }

    fun applyCorePlay(channel: Int, barChaser: BarChaser, subDivision: Int, swing: Int, human: Int, sampleChord: String, action: String,
                      voicing: Int, topNote: Int, fullTick: Long, seqTime: Long) {
        val bar = barChaser.bar
        val beat = barChaser.beat
        var tick = barChaser.tick
        // Positions before bar 1 produce nothing.
        if (bar < 1) {
            return
        }

        var chordInfin: ChordInfor?
        var playingPattern: SparseArray<PlayInfor>?
        when (factoryLine) {
            FactoryLine.PLAY_SAMPLE -> {
                if (activity.samplePattern.containsKey(barChaser)) {
                    // sampleChord must hold at least three colon-separated fields, which fill the
                    // chord's first three arguments; fewer fields throw an index exception.
                    var chord = sampleChord.split(":".toRegex()).toTypedArray()
                    chordInfin = ChordInfor(chord[0], chord[1], chord[2], "")
                    playingPattern = activity.samplePattern.get(barChaser)
                } else
                    return
            }

            FactoryLine.PLAY_SONG -> {
                if (activity.fullChordList.containsKey(barChaser)) {
                    val chordCombin = activity.fullChordList.get(barChaser)//contain chords from the same note
                    // Only the first chord and the first pattern of the entry are used.
                    chordInfin = chordCombin?.keys?.iterator()?.next()
                    playingPattern = chordCombin?.values?.iterator()?.next()
                } else
                    return
            }

            FactoryLine.DRUM_SONG -> {
                if (activity.samplePattern.containsKey(barChaser)) {
                    var chord = sampleChord.split(":".toRegex()).toTypedArray()
                    chordInfin = ChordInfor(chord[0], chord[1], chord[2], "")
                    playingPattern = activity.samplePattern.get(barChaser)
                } else
                    return
            }
        }
        if (playingPattern == null) {
            return
        }

        if (chordInfin == null) {
            return
        }
        // Rests and chords with an empty root stay silent.
        if (chordInfin.quality.contains("rest") || chordInfin.root == "") {
            return
        }

        val size = playingPattern.size()
        for (j in 0 until size) {
            val NO = playingPattern.keyAt(j)
            val infor = playingPattern.valueAt(j)
            val velocity = infor.velocity
            val duration = infor.duration
            val postTo = infor.start
            val backTo = infor.end
            val tech = infor.tech
            val octave = infor.octave
            // The returned tick replaces the local tick, so each later entry starts from the tick
            // the previous entry produced.
            val durTickVari = variation.findDurationTickByAction(action, subDivision, duration, tick)
            val dur = durTickVari[0]
            tick = durTickVari[1]
            val postBackTo = variation.findFrontRearGapVeloBySwingHuman(subDivision, swing, human, dur, tick, velocity, postTo, backTo)
            val front = postBackTo[0]
            val rear = postBackTo[1]
            var velo = postBackTo[2]
            // For example, fullTick 1000, front 3, dur 120 and rear -2 give frontTick 1003 and
            // rearTick 1118; the times use the same sums scaled by Timing.TIME_PER_TICK.
            var frontTick = fullTick + front.toLong()
            var frontTime = seqTime + front * Timing.TIME_PER_TICK
            var rearTick = fullTick + dur + rear.toLong()
            var rearTime = seqTime + (dur + rear) * Timing.TIME_PER_TICK

            if (activity is PlayerSong) {
                var sycoTick = (activity as PlayerSong).processLoop.nextSyncoTick
                // In a song with a pending syncopation tick, a note that would end past it is cut
                // short: with nextSyncoTick 1100 and rear -2, rearTick becomes 1078.
                if (sycoTick > 0) {
                    if (rearTick > sycoTick)
                        rearTick = sycoTick + rear.toLong() - 20
                }
            }
            // Enforces minDuration: frontTick 1003 with rearTick 1006 passes 1003 > 1001, so
            // rearTick becomes 1008.
            if (frontTick > rearTick - minDuration) {
                rearTick = frontTick + minDuration
            }
            if (frontTime > rearTime - minDuration * Timing.TIME_PER_TICK) {
                rearTime = frontTime + minDuration * Timing.TIME_PER_TICK
            }

            var chordInf = chordInfin
            // Syncopated notes outside sample playback sound the next chord in the song, falling
            // back to the current chord when none is found.
            if (tech == Tech.SYNCOPATION && factoryLine != FactoryLine.PLAY_SAMPLE) {
                chordInf = getNextChordInfor(barChaser)
            }
            if (chordInf == null) {
                chordInf = chordInfin
            }
            if (chordInf == null) {
                return
            }
            // Channels that match none of the four players are skipped.
            if (channel == FluidSynth.bassChannel) {
                bassPlay.bassCorePlay(channel, NO, chordInf, velo, tech, frontTick, frontTime, rearTick, rearTime,
                        barChaser, octave, factoryLine, activity.samplePattern, activity.fullChordList)
            } else if (channel == FluidSynth.keyChannel) {
                keyboardPlay.keyboardCorePlay(channel, NO, chordInf, voicing, topNote, velo, tech, frontTick, frontTime, rearTick, rearTime,
                        barChaser, octave, factoryLine, activity.samplePattern, activity.fullChordList)
            } else if (channel == FluidSynth.guitarChannel) {
                guitarPlay.guitarCorePlay(channel, NO, chordInf, subDivision, tick, voicing, velo, dur, tech, frontTick, frontTime,
                        rearTick, rearTime, barChaser, octave, factoryLine, activity.samplePattern, activity.fullChordList)
            } else if (channel == FluidSynth.drumChannel) {
                drumPlay.drumCorePlay(channel, NO, velo, frontTick, frontTime, rearTick, rearTime)
                // In the drum sequencer, each hit is also shown on the input grid.
                if (activity is DrumSequence) {
                    (activity as DrumSequence).drumInput.activeView(bar, beat, tick, velo, NO, front)
                }
            }
        }
    }

    /**
     * Returns the chord at the key after barChaser in fullChordList, wrapping to the first key
     * past the end so a looping song anticipates its opening chord; returns null when that entry
     * is null.
     */
    fun getNextChordInfor(barChaser: BarChaser): ChordInfor? {
        var next_bar_chaser = activity.fullChordList.higherKey(barChaser)
        if (next_bar_chaser == null) {
            next_bar_chaser = activity.fullChordList.firstKey()
        }
        var chordInfin: ChordInfor? = null
        var chordCombin = activity.fullChordList.get(next_bar_chaser)//contain chords from the same note
        if (chordCombin != null) {
            chordInfin = chordCombin.keys.iterator().next()
        }
        return chordInfin
    }
}

/*
 * Drives tick-by-tick playback and MIDI export for the Rhino activity it is built with,
 * dispatching on whether that activity is a player song, drum song or sequence. playLoop resets
 * state, takes a start time and then either reposts a Handler runnable once per tick or, in export
 * mode, runs every tick at once through midiProcess. Each tick goes through looping, which plays
 * the metronome and CorePlay, moves the indicators, advances bar/beat/tick and switches loops. For
 * player songs, findNextChord and rhythmPlay share the chaser fields so that a chord marked with a
 * syncopated or delayed rhythm sounds at a shifted tick instead of at its own position.
 */
package com.alnetec.loopmaker.process

import android.content.Context
import android.os.Handler

import com.alnetec.loopmaker.Config.APP_NAME
import com.alnetec.loopmaker.Config.MAIN_CHAN
import com.alnetec.loopmaker.activity.Rhino
import com.alnetec.loopmaker.activity.sequence.drum.DrumSequence
import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import com.alnetec.loopmaker.activity.song.SongActivity
import com.alnetec.loopmaker.activity.song.drum.DrumSong
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.sequencer.Sequencer.Companion.EVENT
import com.alnetec.sequencer.Sequencer.Companion.FLUID_SYNTH
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.midi.FluidSynth.Companion.drumChannel
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.midi.Secondary.Metronome
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.rhythm.Duration
import com.alnetec.sequencer.rhythm.Rhythm
import com.alnetec.sequencer.rhythm.Tick

class ProcessLoop(context: Context) {
    /**
     * Cast from the constructor's Context, so construction fails with a ClassCastException for any
     * context that is not a Rhino.
     */
    private var activity: Rhino
    /**
     * Assigned only when the activity is a PlayerSong, so it is read behind matching type checks
     * or casts.
     */
    private lateinit var playerSong: PlayerSong
    private lateinit var drumSong: DrumSong
    /**
     * Created afresh by each playLoop call and used by looping, so looping must not run before
     * playLoop.
     */
    lateinit var corePlay: CorePlay
    /**
     * Pre-count bars still to play; it is decremented once per bar and goes negative after the
     * pre-count, which is what stops looping from forcing the bar back to seqStartBar.
     */
    private var tempPreCount = 0
    /**
     * Bars played in the current drum-song loop, counted from 1; when it passes
     * drumSong.totalBarNum the next loop is loaded.
     */
    private var totalBarCount = 0
    var seqStartBar = 0
    var playerStartTime: Long = 0
    val metronome = Metronome()
    /**
     * Sentinel meaning "no position"; the chaser fields are compared against it with == to tell
     * whether a rhythm shift is pending.
     */
    var dummyChaser = BarChaser(0, 0, 0)
    /**
     * Shifted tick position where the pending rhythm chord is to sound.
     */
    var rhythmChaser = dummyChaser
    /**
     * Original chordList key of the pending rhythm chord, whose own position is silenced by
     * rhythmPlay.
     */
    var rhythmChordChaser = dummyChaser
    /**
     * Original position of a syncopated chord that has already sounded early; rhythmPlay skips it
     * once and then clears it.
     */
    var syncoSkipChaser = dummyChaser
    var nextSyncoTick: Long = -1
    var rhythmType = Rhythm.none
    var metroHandler = Handler()

    init {
        activity = context as Rhino
        // Only one of drumSong and playerSong is initialised here, and only for those two activity
        // types.
        if (activity is DrumSong) {
            drumSong = activity as DrumSong
        } else if (activity is PlayerSong) {
            playerSong = activity as PlayerSong
        }
        seqStartBar = 1
    }

    fun getFirstLoop() {
        if (activity is PlayerSong) {
            getFirstLoopForPlayerSong()
        } else if (activity is DrumSong) {

            // Export starts from the first loop so the written file covers the whole song; live
            // playback starts from the chosen startPos.
            if (EVENT.EXPORT) {
                drumSong.loopPosition = 0
            }
            else {
                drumSong.loopPosition = drumSong.startPos
            }
            drumSong.getLoopfromList(drumSong.loopPosition)
            totalBarCount = 1
        }
    }

    val seqFirstBar: Int
        get() {
            if (EVENT.EXPORT) {
                return 1
            }

            // A player song resumes from the focused bar of the player table unless it was opened
            // from the progression view or fromTop is set.
            if (activity is PlayerSong) {
                if (playerSong.FROM_PROG) {
                    return 1
                }

                if (playerSong.fromTop) {
                    return 1
                }

                return playerSong.playerTable.focusedChaser.bar
            }
            return 1
        }

    fun playLoop() {
        //set sound font for the synth
        FLUID_SYNTH.changeFont(APP_NAME, MAIN_CHAN, activity.soundFont)

        //generate a new CorePlay object
        corePlay = CorePlay(activity)

        //get first loop for song
        if (activity is SongActivity) {
            this.getFirstLoop()
        }
        tempPreCount = 0

        //get sequencing starting bar for player seq
        seqStartBar = seqFirstBar
        val startPreBar: Int
        if (activity is PlayerSong) {
            //for preCount
            if ((activity as PlayerSong).preCount > 0) {
                // With a pre-count of 2, startPreBar is -2 + 1 = -1, so bars -1 and 0 are counted
                // in before the song's bar 1.
                tempPreCount = (activity as PlayerSong).preCount
                startPreBar = -1 * (activity as PlayerSong).preCount + 1
            } else {
                startPreBar = 1
            }
        } else {
            startPreBar = 1
        }

        val chaser = BarChaser(startPreBar, 1, 0)

        //record the start time
        var systemTimeGap: Long = 0
        // Later tick times are measured from this point, so it is read only after all preparation
        // is done.
        playerStartTime = System.nanoTime() / 1000 // convert to microseconds
        EVENT.setStartTime(playerStartTime)
        // Tick state passed through looping: chaser, full tick count, scheduled elapsed
        // microseconds and measured drift.
        var loopResult = arrayOf<Any>(chaser, 0L, 0L, systemTimeGap)

        metroHandler = Handler()

        val runnable = object : Runnable {
            override fun run() {
                loopResult = looping(loopResult)
                //check if IS_RUNNING
                if (activity.IS_RUNNING) {
                    systemTimeGap = loopResult[3] as Long
                    // Delay for the next tick is the tick length minus the measured drift, in
                    // milliseconds; for example a 5000 µs tick with 1200 µs of drift gives 3800 /
                    // 1000 = 3 ms. Rescheduling stops as soon as IS_RUNNING is false.
                    val wait: Long = (Timing.timePerTick_Micros() - systemTimeGap) / 1000
                    metroHandler.postDelayed(this, wait)
                }
            }
        }

        // Export runs synchronously and EVENT.EXPORT is cleared only afterwards, because looping,
        // seqFirstBar and getFirstLoop read it during the run.
        if (EVENT.EXPORT) {
            midiProcess(chaser)
            EVENT.EXPORT = false
        } else {
            metroHandler.post(runnable)
        }
    }

    /**
     * Processes one tick from the state array and returns the state for the next tick, in the same
     * four-slot layout with the drift in slot 3.
     */
    private fun looping(loopResult: Array<Any>): Array<Any> {
        var chaser = loopResult[0] as BarChaser
        var fullTick = loopResult[1] as Long
        var passedTime = loopResult[2] as Long

        var bar = chaser.bar
        var beat = chaser.beat
        var tick = chaser.tick

        // Recomputed on every tick, so a BPM change takes effect at the next tick; for example at
        // 120 BPM with a resolution of 480, 60000000 / 120 / 480 gives 1041 µs after integer
        // division. The event time handed to players below is passedTime plus TIMING_SPACE
        // converted to microseconds, and the drift is the real elapsed time minus passedTime,
        // clamped to zero.
        Timing.TIME_PER_TICK = 60 * 1000 * 1000L / activity.BPM / Timing.RESOLUTION

        //time to wait
        val waitTiem = passedTime + Timing.TIMING_SPACE * 1000 // * 1000 for convert to MicSec

        //calcuate time Gap after the run loop block
        var systemTimeGap = System.nanoTime() / 1000 - playerStartTime - passedTime // per MicSec

        //just fot the 1st loop just set
        systemTimeGap = if (systemTimeGap < 0) 0 else systemTimeGap

        //reset bar # to the start bar cause if preCount > 0, bar # started from negative value
        if (activity is PlayerSong && tempPreCount == 0) {
            // While tempPreCount is 0, the first real bar is forced to seqStartBar on every tick;
            // with a pre-count of 2 this happens after bars -1 and 0 end, and stops once that bar
            // ends and the count drops to -1.
            bar = seqStartBar
            chaser = BarChaser(bar, beat, tick)
        }

        //metronome
        if (MAIN_CHAN != drumChannel) {
            metronome.metronomeRoll(beat, tick, fullTick, waitTiem)
        }

        //sequencing block
        if (activity is PlayerSong) {
            // A true result means a rhythm chord owns this tick, so the normal chord play and
            // chord lookup are skipped.
            val rhythmFlag: Boolean = rhythmPlay(chaser, fullTick, waitTiem)

            if (!rhythmFlag) {
                //corePlay
                corePlay.applyCorePlay(
                    MAIN_CHAN, chaser, playerSong.subDivision,
                    playerSong.swing, playerSong.human, activity.sampleChord,
                    Rhythm.none, playerSong.voicing, playerSong.topNote,
                    fullTick, waitTiem
                )
                //process for chord
                if (playerSong.chordList.containsKey(chaser)) {
                    //sub play
                    playerSong.subPlay.subChordPlay(chaser, Rhythm.none, fullTick, waitTiem)
                    // Called after each chord plays so the following chord's rhythm shift is known
                    // before the playhead reaches it.
                    findNextChord(chaser, fullTick)
                }
            }

            //indicator
            if (!EVENT.EXPORT) {
                if (!playerSong.FROM_PROG) {
                    playerSong.playerTable.indicatorRoll(bar, beat, tick)
                }
            }

            //indicate in RWCP
            if (playerSong.FROM_PROG) {
                playerSong.indicateRwcpProg(bar)
            }
        }
        else if (MAIN_CHAN == drumChannel) {
            //drum seq
            corePlay.applyCorePlay(
                drumChannel, chaser, activity.subDivision,
                activity.swing, activity.human, activity.sampleChord,
                "", 0, 0, fullTick, waitTiem
            )

            //drum indicator
            if (activity is DrumSequence) {
                if (activity.INDICATOR_FLAG) {
                    activity.drumInput.indicatorRoll(bar, beat, tick)
                }
            } else if (activity is DrumSong) {
                // The drum-song indicator is refreshed once per bar, on beat 1 tick 0.
                if (beat == 1 && tick == 0) {
                    drumSong.indicatorRoll(
                        drumSong.loopPosition, totalBarCount, drumSong.totalBarNum,
                        bar, drumSong.sampleBar
                    )
                }
            }
        }
        else {
            //instrument seq
            corePlay.applyCorePlay(
                MAIN_CHAN, chaser, activity.subDivision,
                activity.swing, activity.human, activity.sampleChord,
                "", activity.voicing, activity.topNote,
                fullTick, waitTiem
            )

            if (activity is PlayerSequence) {
                if (activity.INDICATOR_FLAG) {
                    activity.noteInput.indicatorRoll(bar, beat, tick)
                }
            }
        }

        //prepare next tick
        tick += Timing.MIN_CYCLE_TICK
        // fullTick never wraps at the end of a bar or repeat, unlike tick, so it serves as the
        // absolute position passed to players and used for syncopation.
        fullTick += Timing.MIN_CYCLE_TICK
        passedTime += Timing.timePerTick_Micros()


        //beat work
        if (tick >= Timing.RESOLUTION) {
            // Tick overflow carries into the beat and beat overflow into the bar; the bar wraps to
            // 1 after repeatBar for player songs and after sampleBar otherwise.
            beat++
            tick = 0
            if (beat > activity.beatNum) {
                bar++
                if (activity is PlayerSong) {
                    // Counted on every bar change, including after the pre-count, which is what
                    // drives tempPreCount below zero.
                    tempPreCount--
                }
                else if (activity is DrumSong) {
                    totalBarCount++
                }
                if (activity is PlayerSong) {
                    beat = 1
                    bar = if (bar > activity.repeatBar) 1 else bar
                }
                else {
                    // sequences & drum song
                    beat = 1
                    bar = if (bar > activity.sampleBar) 1 else bar
                }
            }
        }

        //to find new loop
        if (activity is PlayerSong) {
            // Checked after advancing, so a loop keyed at the new position loads its pattern
            // before that tick is played.
            if (playerSong.loopList.containsKey(BarChaser(bar, beat, tick))) {
                val loop =
                    playerSong.loopList[BarChaser(bar, beat, tick)]
                if (loop != null) {
                    getPatternFromLoop(loop)
                }
            }
        }
        else if (activity is DrumSong) {
            // When the current loop's bars are used up, the next loop is loaded and the position
            // restarts at 1/1/0; past lastLoopPos playback stops through stopTable.
            if (totalBarCount > drumSong.totalBarNum) {
                drumSong.loopPosition++
                if (drumSong.loopPosition > drumSong.lastLoopPos) {
                    drumSong.stopTable()
                } else {
                    drumSong.getLoopfromList(drumSong.loopPosition)
                    bar = 1
                    beat = 1
                    tick = 0
                    totalBarCount = 1
                }
            }
        }

        //chaser
        chaser = BarChaser(bar, beat, tick)

        // Built after all wraps and loop switches so the next call starts from the corrected
        // position.
        return arrayOf(chaser, fullTick, passedTime, systemTimeGap)
    }

    //for chord rhythm play //return type: TRUE: to skip normal chord play for the current tick
    fun rhythmPlay(curChaser: BarChaser, fullTick: Long, seqTime: Long): Boolean {
        val playerSong = activity as PlayerSong
        // The early-sounded syncopated chord's own slot is silenced once, and the marker is
        // cleared so the next repeat plays normally.
        if (curChaser == syncoSkipChaser) {
            syncoSkipChaser = dummyChaser
            return true
        }
        if (rhythmChordChaser == dummyChaser) {
            return false
        }

        // original position of the rhythm chord
        else if (curChaser == rhythmChordChaser) {
            return true
        }
        // reached the shifted position of the rhythm chord
        else if (curChaser == rhythmChaser) {
            // process in chord list
            if (playerSong.chordList.containsKey(rhythmChordChaser)) {
                // For syncopation the shifted tick comes first, and findNextChord below moves
                // rhythmChordChaser on, so syncoSkipChaser is what later silences the chord's
                // original slot.
                if (rhythmType.contains("syn")) {
                    syncoSkipChaser = rhythmChordChaser
                    nextSyncoTick = -1
                }
                // corePlay
                corePlay.applyCorePlay(
                    MAIN_CHAN, rhythmChordChaser, playerSong.subDivision,
                    playerSong.swing, playerSong.human, "",
                    rhythmType, playerSong.voicing, playerSong.topNote,
                    fullTick, seqTime
                )

                // sub play
                playerSong.subPlay.subChordPlay(rhythmChordChaser, rhythmType, fullTick, seqTime)
                // Prepares the next rhythm chord straight after this one sounds.
                findNextChord(curChaser, fullTick)
            }

            return true
        }
        return false
    }


    // to deal with rhythm
    fun findNextChord(curChaser: BarChaser, curFullTick: Long) {
        val playerSong = activity as PlayerSong
        // chordList is a sorted map; the next chord after curChaser is taken, wrapping to the
        // first chord when none follows.
        var nextChaser = playerSong.chordList.higherKey(curChaser)

        //goto start of player block for nextchaser
        if (nextChaser == null) nextChaser = playerSong.chordList.firstKey()

        if (nextChaser != null) {
            // in case the nextChaser is the current Syncokata CHASER
            if (nextChaser == syncoSkipChaser) {
                nextChaser = playerSong.chordList.higherKey(syncoSkipChaser)
                if (nextChaser == null) {
                    nextChaser = playerSong.chordList.firstKey()
                }
                if (nextChaser == null) {
                    return
                } //no next chord exist
            }
            // Chords beyond repeatBar are never reached, so the search wraps to the first chord
            // instead.
            if (nextChaser.bar > playerSong.repeatBar) {
                nextChaser = playerSong.chordList.firstKey()
            }
            val infor = playerSong.chordList[nextChaser]
            if (infor != null) {
                if (infor.rhythm.length > 0) { // if there is a rhythm
                    rhythmChordChaser = nextChaser
                    val bar = nextChaser.bar
                    val beat = nextChaser.beat
                    var tick = nextChaser.tick
                    rhythmChaser = BarChaser(bar, beat, tick)

                    //False -> Triplet, True -> Normal
                    val isStraight =
                        RhinoUtil.isStraight(playerSong.subDivision)
                    if (infor.rhythm == Rhythm.synco_8th) {
                        rhythmType = Rhythm.synco_8th
                        tick -= if (isStraight) Duration._8 else Duration._8_tri
                    } else if (infor.rhythm == Rhythm.synco_16th) {
                        rhythmType = Rhythm.synco_16th
                        tick -= if (isStraight) Duration._16 else Duration._16_tri
                    } else if (infor.rhythm == Rhythm.delay_8th) {
                        rhythmType = Rhythm.delay_8th
                        tick += if (isStraight) Duration._8 else Duration._8_tri
                    } else if (infor.rhythm == Rhythm.delay_16th) {
                        rhythmType = Rhythm.delay_16th
                        tick += if (isStraight) Duration._16 else Duration._16_tri
                    }
                    // A negative tick borrows a quarter from the previous beat, and beat 0 borrows
                    // from the previous bar at its last beat.
                    if (tick < Tick._0) {
                        val newTick = tick + Duration._4
                        val newBeat = beat - 1
                        if (newBeat < 1) {
                            val beatNum = playerSong.beatNum //beat num
                            val newBar = bar - 1
                            // Before bar 1: on the first search it stays in a pre-count bar if
                            // there is a pre-count, otherwise the rhythm is dropped; later
                            // searches wrap to the last beat of repeatBar.
                            if (newBar < 1) {
                                if (curChaser == dummyChaser) { // for the 1st data
                                    if (playerSong.preCount != 0) {
                                        rhythmChaser = BarChaser(newBar, beatNum, newTick)
                                    } else {
                                        rhythmChaser = dummyChaser
                                        rhythmChordChaser = dummyChaser
                                        rhythmType = Rhythm.none
                                    }
                                } else {
                                    rhythmChaser =
                                        BarChaser(playerSong.repeatBar, beatNum, newTick)
                                }
                            } else rhythmChaser =
                                BarChaser(newBar, beatNum, newTick)
                        } else rhythmChaser =
                            BarChaser(nextChaser.bar, newBeat, newTick)
                    } else if (tick >= Tick._480) {
                        val newTick = tick - Duration._4
                        val newBeat = beat + 1
                        if (newBeat > playerSong.beatNum) {
                            val newBar = bar + 1
                            if (newBar > playerSong.repeatBar) rhythmChaser =
                                BarChaser(
                                    1, 1,
                                    newTick
                                )
                            else rhythmChaser =
                                BarChaser(
                                    newBar, 1,
                                    newTick
                                )
                        } else rhythmChaser =
                            BarChaser(nextChaser.bar, newBeat, newTick)
                    } else {
                        rhythmChaser = BarChaser(
                            bar, beat,
                            tick
                        )
                    }

                    // Tick distance from curChaser to the shifted chord on the flattened
                    // bar/beat/tick line; for example with 4 bars of 4 beats and Q = Duration._4,
                    // a current position of 15Q and a target of 0 give -15Q, so nextSyncoTick
                    // becomes curFullTick + 16Q - 15Q = curFullTick + Q.
                    if (rhythmType.contains("syn") && rhythmChaser != dummyChaser) { //syncopation
                        val totalTickInRepeat =
                            playerSong.repeatBar * playerSong.beatNum * Duration._4
                        val startRhythmChaser =
                            (curChaser.bar - 1) * playerSong.beatNum * Duration._4 + (curChaser.beat - 1) * Duration._4 + curChaser.tick
                        val nextRhythmChaser =
                            (rhythmChaser.bar - 1) * playerSong.beatNum * Duration._4 + (rhythmChaser.beat - 1) * Duration._4 + rhythmChaser.tick - startRhythmChaser

                        if (nextRhythmChaser > 0) {
                            nextSyncoTick = curFullTick + nextRhythmChaser
                        } else if (nextRhythmChaser == 0) { //next chord tick == rhythm tick
                            nextSyncoTick = curFullTick + totalTickInRepeat
                        } else if (nextRhythmChaser < 0) {
                            nextSyncoTick =
                                curFullTick + totalTickInRepeat + nextRhythmChaser
                        }
                    }
                } else {
                    rhythmChordChaser = dummyChaser
                    rhythmType = Rhythm.none
                }
            }
        }
    }

    //for Player song
    fun getFirstLoopForPlayerSong() {
        // Sets the first loop and the first pending rhythm chord; nothing happens without chords.
        val playerSong = activity as PlayerSong

        //check if there is any data for chord
        if (playerSong.chordList.size > 0) {
            val loop: String?
            val focusedChaser: BarChaser

            if (playerSong.FROM_PROG) {
                loop = null
                focusedChaser = dummyChaser
            } else {
                playerSong.fromTop =
                    playerSong.prefsHandler.optionSetting.getBoolean("fromTop", true)

                if (playerSong.fromTop) {
                    // fromTop is read from preferences, defaulting to true; in that case the first
                    // loop is used, otherwise the loop in force at the focused chaser, found
                    // through floorKey.
                    loop = if (playerSong.loopList.size > 0) {
                        playerSong.loopList.firstEntry().value
                    } else null
                    focusedChaser = dummyChaser
                } else {
                    loop = if (playerSong.loopList.size > 0) {
                        playerSong.loopList[playerSong.loopList.floorKey(playerSong.playerTable.focusedChaser)]
                    } else null
                    // Starting somewhere other than the first chaser begins the chord search at
                    // the start of the bar before the focused one.
                    focusedChaser =
                        if (playerSong.playerTable.focusedChaser ==
                            playerSong.playerTable.firstChaser
                        ) {
                            dummyChaser
                        } else {
                            BarChaser(
                                playerSong.playerTable.focusedChaser.bar - 1, 1, 0
                            )
                        }
                }

                if (loop != null) {
                    getPatternFromLoop(loop)
                }
            }

            // A start of 0 is passed as fullTick because playback has not run yet.
            findNextChord(focusedChaser, 0)
        }
    }

    /**
     * Loads the pattern and the subdivision, voicing and top note that looping and findNextChord
     * read from playerSong.
     */
    fun getPatternFromLoop(loop: String) {
        val playerSong = activity as PlayerSong
        // get pattern from loop in JsonString
        playerSong.samplePattern = playerSong.dataHandler.loop_Json_pattern_Map(loop)

        // get subdivision, voicing & top note
        playerSong.subDivision = playerSong.dataHandler.getIntInforFromLoop(
            loop, JsonKeys.SUBDIVISION
        )
        playerSong.voicing = playerSong.dataHandler.getIntInforFromLoop(
            loop, JsonKeys.VOICING
        )
        playerSong.topNote = playerSong.dataHandler.getIntInforFromLoop(
            loop, JsonKeys.TOP_NOTE
        )
    }

    //export midi files
    fun midiProcess(curChaser: BarChaser) {
        if (activity is DrumSong) {
            // Despite its name, totalBar sums the repeat count times BEAT_NUM for each loop, so it
            // counts beats; for example 4 repeats of a 4-beat loop and 2 of a 3-beat loop give 22.
            var totalBar = 0

            //get total beat count
            for ((key, loop) in drumSong.drumLoopList) {
                val repeat = key.total
                totalBar += repeat * drumSong.dataHandler.getIntInforFromLoop(
                    loop,
                    JsonKeys.BEAT_NUM
                )
            }
            // With 22 beats and a resolution of 480 this gives 10559, the last tick, which the
            // loop below includes.
            val endTick = (totalBar * Timing.RESOLUTION - 1).toLong()
            var looResult = arrayOf<Any>(curChaser, 0L, 0L)
            var i = 0
            // Every tick is run back to back, with no Handler delay, so the events are written as
            // fast as looping runs.
            while (i <= endTick) {
                looResult = looping(looResult)
                i += Timing.MIN_CYCLE_TICK
            }
            drumSong.makeMidiFile(endTick)
        } else if (activity is PlayerSong) {
            // Pre-count bars are included so the exported length covers the count-in as well as
            // the song.
            val totalBar = (activity as PlayerSong).repeatBar + (activity as PlayerSong).preCount
            val endTick =
                (totalBar * (activity as PlayerSong).beatNum * Timing.RESOLUTION - 1).toLong()
            var loopResult = arrayOf<Any>(curChaser, 0L, 0L)
            var i = 0
            while (i <= endTick) {
                loopResult = looping(loopResult)
                i += Timing.MIN_CYCLE_TICK
            }

            //Stop subPlay
            val subPlay = playerSong.subPlay
            // Sub bass and sub key notes still held at the end are stopped just before endTick,
            // less duraReduct, so the file ends with them closed.
            subPlay.subPlayEvent.stopSubBass(
                subPlay.oldSubBassNum, endTick - subPlay.duraReduct, 0
            )
            subPlay.subPlayEvent.stopSubKey(
                subPlay.oldSubChordSet, endTick - subPlay.duraReduct, 0
            )
            playerSong.makeMidiFile(endTick)
        }
    }
}

/*
 * Turns one bass event into MIDI events by passing it to a CommonPlay single line. BassPlay keeps
 * that CommonPlay in a field and reuses it on the next call, so the last key sent and the
 * NoteFinder reference carry over.
 */
package com.alnetec.sequencer.midi.instrument

import android.util.SparseArray
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.PlayInfor
import java.util.HashMap
import java.util.TreeMap

class BassPlay {

    private var commonPlay: CommonPlay? = null

    /**
     * The CommonPlay is kept between calls (CommonPlay.keep), so a slur end finds the note its
     * slur start left sounding.
     */
    fun bassCorePlay(channelInput: Int, chordDeg: Int, chordInfor: ChordInfor, velocity: Int, tech: Int, noteOnTick: Long, noteOnTime: Long, noteOffTick: Long, noteOffTime: Long, barChaser: BarChaser, octave: Int, factoryLine: FactoryLine, samplePattern: TreeMap<BarChaser, SparseArray<PlayInfor>>, fullChordList: TreeMap<BarChaser, HashMap<ChordInfor, SparseArray<PlayInfor>>>){
        // keep compares the line and both maps by identity (===), so passing a different map
        // object, even with equal contents, starts a fresh CommonPlay.
        val commonPlay = CommonPlay.keep(this.commonPlay, factoryLine, samplePattern, fullChordList)
        this.commonPlay = commonPlay
        commonPlay.singleLinePlay(channelInput, chordDeg, chordInfor, velocity, tech, noteOnTick, noteOnTime, noteOffTick, noteOffTime, barChaser, octave)
    }

}

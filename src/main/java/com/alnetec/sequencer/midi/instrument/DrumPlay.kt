/*
 * Sends a drum hit as a note-on and a note-off at the given positions, using the key as passed,
 * with no range limiting.
 */
package com.alnetec.sequencer.midi.instrument

import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.midi.Type

class DrumPlay {

    fun drumCorePlay(channelInput: Int, nodeNoteToPlay: Int, velocity: Int, noteOnTick: Long, noteOnTime: Long, noteOffTick: Long, noteOffTime: Long){
        Sequencer.EVENT.send(Type.on, noteOnTick, noteOnTime, channelInput, nodeNoteToPlay, velocity, 0)
        Sequencer.EVENT.send(Type.off, noteOffTick, noteOffTime, channelInput, nodeNoteToPlay, velocity, 0)
    }

}

/*
 * Constructing a Sequencer fills the shared lateinit FluidSynth and Event slots; reading them
 * earlier throws, and each new instance replaces both.
 */
package com.alnetec.sequencer

import com.alnetec.sequencer.midi.Event
import com.alnetec.sequencer.midi.FluidSynth

class Sequencer {

    companion object {
        lateinit var FLUID_SYNTH: FluidSynth
        lateinit var EVENT: Event

        var mainInst: String = ""
        var soundFont: String = ""
    }

    init {
        FLUID_SYNTH = FluidSynth()
        EVENT = Event()
    }
}

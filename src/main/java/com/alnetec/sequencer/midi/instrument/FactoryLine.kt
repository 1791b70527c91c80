/*
 * Names the play lines; CommonPlay reads samplePattern only for PLAY_SAMPLE and fullChordList
 * otherwise.
 */
package com.alnetec.sequencer.midi.instrument

enum class FactoryLine{PLAY_SONG, DRUM_SONG, PLAY_SAMPLE}

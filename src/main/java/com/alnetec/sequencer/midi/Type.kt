/*
 * Event kinds passed first to EVENT.send to choose what is sent.
 */
package com.alnetec.sequencer.midi

enum class Type {
    off,
    on,
    allOff,
    pitchBand,
    pedal,
    remove
}

package com.alnetec.sequencer.infor

/**
 * A drum of the kit: its name (the "drumSetting" key), General MIDI key, "#RRGGBB" colour and
 * whether it is switched on.
 */
class Drum(val name: String, val key: Int, val color: String, val show: Boolean)

// Stand-in for the mididroid channel events: each becomes a javax.sound.midi ShortMessage.
package com.pdrogfer.mididroid.event

import javax.sound.midi.MidiMessage
import javax.sound.midi.ShortMessage

abstract class MidiEvent(@get:JvmName("tick") val tick: Long) {
    fun getTick() = tick
    internal abstract fun message(): MidiMessage
}

// type is the status nibble: 8 note off, 9 note on, 11 controller, 12 program change, 14 pitch bend
open class ChannelEvent(tick: Long, private val type: Int, private val channel: Int, protected var p1: Int, protected var p2: Int) : MidiEvent(tick) {
    override fun message(): MidiMessage = ShortMessage(type shl 4, channel, p1, p2)
}

class NoteOn(tick: Long, channel: Int, note: Int, velocity: Int) : ChannelEvent(tick, 9, channel, note, velocity)
class NoteOff(tick: Long, channel: Int, note: Int, velocity: Int) : ChannelEvent(tick, 8, channel, note, velocity)
class Controller(tick: Long, channel: Int, controller: Int, value: Int) : ChannelEvent(tick, 11, channel, controller, value)
class ProgramChange(tick: Long, channel: Int, program: Int) : ChannelEvent(tick, 12, channel, program, 0)

class PitchBend(tick: Long, channel: Int, lsb: Int, msb: Int) : ChannelEvent(tick, 14, channel, lsb, msb) {
    fun setBendAmount(amount: Int) {
        val a = amount.coerceIn(0, 0x3FFF)
        p1 = a and 0x7F
        p2 = a shr 7
    }
}

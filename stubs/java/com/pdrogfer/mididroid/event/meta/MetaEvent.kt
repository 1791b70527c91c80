// Stand-in for the mididroid meta events: each becomes a javax.sound.midi MetaMessage.
package com.pdrogfer.mididroid.event.meta

import com.pdrogfer.mididroid.event.MidiEvent
import javax.sound.midi.MetaMessage

class Tempo : MidiEvent(0) {
    var bpm = 120f

    override fun message(): MetaMessage {
        val mpqn = (60000000 / bpm).toInt()
        return MetaMessage(0x51, byteArrayOf((mpqn shr 16).toByte(), (mpqn shr 8).toByte(), mpqn.toByte()), 3)
    }
}

// The delta is worked out from the ticks when written, so it is not kept.
class TimeSignature(tick: Long, delta: Long, private val num: Int, private val den: Int, private val meter: Int, private val div: Int) : MidiEvent(tick) {
    override fun message() = MetaMessage(0x58, byteArrayOf(num.toByte(), Integer.numberOfTrailingZeros(den).toByte(), meter.toByte(), div.toByte()), 4)
}

class EndOfTrack(tick: Long, delta: Long) : MidiEvent(tick) {
    override fun message() = MetaMessage(0x2F, ByteArray(0), 0)
}

/*
 * Immutable record of how one note is played, made of six integers, with value equality and a
 * colon-separated text form over all of them.
 */
package com.alnetec.sequencer.infor

class PlayInfor (
    val velocity: Int,
    val duration: Int,
    val start: Int,
    val end: Int,
    val tech: Int,
    val octave: Int
) {

    /**
     * Joins the six fields in declaration order with colons; velocity 100, duration 480 and zeros
     * elsewhere give 100:480:0:0:0:0.
     */
    override fun toString(): String {
        return velocity.toString() + ":" + duration.toString() + ":" + start.toString()+ ":" + end.toString()+ ":" +
                tech.toString()  + ":" + octave.toString()
    }

    /**
     * Reads the same six fields as equals, so equal instances always hash alike.
     */
    override fun hashCode(): Int {
        var result = 17
        result = 31 * result +  velocity
        result = 31 * result +   duration
        result = 31 * result +  start
        result = 31 * result +  end
        result = 31 * result +  tech
        result = 31 * result + octave
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, so a subclass instance never equals a PlayInfor.
        if (javaClass != other?.javaClass) return false
        other as PlayInfor

        if (velocity != other.velocity) return false
        if (duration != other.duration) return false
        if (start != other.start) return false
        if (end != other.end) return false
        if (tech != other.tech) return false
        if (octave != other.octave) return false

        return true
    }
}

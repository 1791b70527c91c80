package com.alnetec.sequencer.chaser

class DrumChaser(val position: Int, val section: String, val total: Int) :
    Comparable<DrumChaser> {

    /**
     * Equality, ordering and the hash code depend on position alone, so compareTo returns 0
     * exactly when equals is true, whatever section and total hold.
     */
    override fun equals(other: Any?): Boolean {
        return other is DrumChaser && other.position == this.position
    }

    override fun toString(): String {
        return "$position:$section:$total"
    }

    override fun compareTo(other: DrumChaser): Int {
        return if (position > other.position) {
            1
        } else if (position < other.position) {
            -1
        } else {
            0
        }
    }

    override fun hashCode(): Int {
        return position
    }
}

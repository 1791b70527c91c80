package com.alnetec.sequencer.voicing

import kotlin.math.abs

/**
 * Chord formulas and the five-voice pad voicing used for the accompaniment and the guide chord.
 */
class ChordVoicing {

    /**
     * Semitones above the root: root, 3rd, 5th, 7th (or 6th), then the tensions in rising order.
     * "bass" is the root alone; "rest" and "nochord" have no chord tones.
     */
    fun getFormula(quality: String): IntArray = when (quality) {
        "ma" -> intArrayOf(0, 4, 7)
        "ma_a9" -> intArrayOf(0, 4, 7, 14)
        "aug" -> intArrayOf(0, 4, 8)
        "aug_a9" -> intArrayOf(0, 4, 8, 14)
        "ma_6" -> intArrayOf(0, 4, 7, 9)
        "ma_69" -> intArrayOf(0, 4, 7, 9, 14)
        "ma_7" -> intArrayOf(0, 4, 7, 11)
        "ma_7_b5" -> intArrayOf(0, 4, 6, 11)
        "ma_7_s5" -> intArrayOf(0, 4, 8, 11)
        "ma_7_s4" -> intArrayOf(0, 5, 7, 11)
        "ma_9" -> intArrayOf(0, 4, 7, 11, 14)
        "ma_7_s11" -> intArrayOf(0, 4, 7, 11, 18)
        "ma_9_s11" -> intArrayOf(0, 4, 7, 11, 14, 18)
        "ma_13" -> intArrayOf(0, 4, 7, 11, 14, 21)
        "ma_7_a13" -> intArrayOf(0, 4, 7, 11, 21)
        "ma_13_s11" -> intArrayOf(0, 4, 7, 11, 14, 18, 21)
        "mi" -> intArrayOf(0, 3, 7)
        "mi_a9" -> intArrayOf(0, 3, 7, 14)
        "mi_s5" -> intArrayOf(0, 3, 8)
        "mi_6" -> intArrayOf(0, 3, 7, 9)
        "mi_69" -> intArrayOf(0, 3, 7, 9, 14)
        "mi_7" -> intArrayOf(0, 3, 7, 10)
        "mi_7_s5" -> intArrayOf(0, 3, 8, 10)
        "mi_9" -> intArrayOf(0, 3, 7, 10, 14)
        "mi_ma7" -> intArrayOf(0, 3, 7, 11)
        "mi_ma9" -> intArrayOf(0, 3, 7, 11, 14)
        "mi_7_a11" -> intArrayOf(0, 3, 7, 10, 17)
        "mi_11" -> intArrayOf(0, 3, 7, 10, 14, 17)
        "mi_7_a13" -> intArrayOf(0, 3, 7, 10, 21)
        "mi_13" -> intArrayOf(0, 3, 7, 10, 14, 17, 21)
        "dim" -> intArrayOf(0, 3, 6)
        "dim_7" -> intArrayOf(0, 3, 6, 9)
        "mi_7_b5" -> intArrayOf(0, 3, 6, 10)
        "mi_9_b5" -> intArrayOf(0, 3, 6, 10, 14)
        "mi_7_b5_a11" -> intArrayOf(0, 3, 6, 10, 17)
        "mi_11_b5" -> intArrayOf(0, 3, 6, 10, 14, 17)
        "mi_7_b5b13" -> intArrayOf(0, 3, 6, 10, 20)
        "dom_7" -> intArrayOf(0, 4, 7, 10)
        "dom_9" -> intArrayOf(0, 4, 7, 10, 14)
        "dom_7_s11" -> intArrayOf(0, 4, 7, 10, 18)
        "dom_9_s11" -> intArrayOf(0, 4, 7, 10, 14, 18)
        "dom_13" -> intArrayOf(0, 4, 7, 10, 14, 21)
        "dom_13_s11" -> intArrayOf(0, 4, 7, 10, 14, 18, 21)
        "dom_7_b5" -> intArrayOf(0, 4, 6, 10)
        "dom_7_s5", "aug_7" -> intArrayOf(0, 4, 8, 10)
        "dom_9_b5" -> intArrayOf(0, 4, 6, 10, 14)
        "dom_9_s5" -> intArrayOf(0, 4, 8, 10, 14)
        "dom_9_b13" -> intArrayOf(0, 4, 7, 10, 14, 20)
        "dom_7_b9b5" -> intArrayOf(0, 4, 6, 10, 13)
        "dom_7_b9s5" -> intArrayOf(0, 4, 8, 10, 13)
        "dom_7_s9b5" -> intArrayOf(0, 4, 6, 10, 15)
        "dom_7_s9s5" -> intArrayOf(0, 4, 8, 10, 15)
        "dom_7_b9" -> intArrayOf(0, 4, 7, 10, 13)
        "dom_7_s9" -> intArrayOf(0, 4, 7, 10, 15)
        "dom_13_b9" -> intArrayOf(0, 4, 7, 10, 13, 21)
        "dom_13_s9" -> intArrayOf(0, 4, 7, 10, 15, 21)
        "dom_7_b9s11" -> intArrayOf(0, 4, 7, 10, 13, 18)
        "dom_7_s9s11" -> intArrayOf(0, 4, 7, 10, 15, 18)
        "dom_7_b9b13" -> intArrayOf(0, 4, 7, 10, 13, 20)
        "dom_7_s9b13" -> intArrayOf(0, 4, 7, 10, 15, 20)
        "altered" -> intArrayOf(0, 4, 6, 10, 13, 15, 20)
        "po" -> intArrayOf(0, 7)
        "po_a9" -> intArrayOf(0, 7, 14)
        "sus2" -> intArrayOf(0, 2, 7)
        "sus4" -> intArrayOf(0, 5, 7)
        "dom_7_s4" -> intArrayOf(0, 5, 7, 10)
        "dom_9_s4" -> intArrayOf(0, 5, 7, 10, 14)
        "dom_13_s4" -> intArrayOf(0, 5, 7, 10, 14, 21)
        "dom_9_s4_b13" -> intArrayOf(0, 5, 7, 10, 14, 20)
        "dom_7_s4_b9" -> intArrayOf(0, 5, 7, 10, 13)
        "dom_13_s4_b9" -> intArrayOf(0, 5, 7, 10, 13, 21)
        "dom_7_s4_b9b13" -> intArrayOf(0, 5, 7, 10, 13, 20)
        "bass" -> intArrayOf(0)
        else -> intArrayOf()
    }

    /**
     * Five sorted MIDI notes of the chord in LOW..LOW+23, led from oldChordSet with the least
     * total movement (START when there is no previous chord). Above five tones the root, then the
     * fifth, is left to the bass; below five the root, fifth and third are doubled, but never a
     * slash chord's bass note. A chord without tones sounds its bass note.
     */
    fun chord_voicing(rootNum: Int, quality: String, bassNum: Int, oldChordSet: IntArray): IntArray {
        val f = getFormula(quality).let { if (it.isEmpty()) intArrayOf(bassNum - rootNum) else it }
        val tones = f.toMutableList()
        if (tones.size > 5) tones.removeAt(0)
        if (tones.size > 5) tones.removeAt(1)
        val slash = Math.floorMod(rootNum - bassNum, 12) != 0
        val fill = listOf(0, 2, 1, 3).filter { it < f.size && !(slash && Math.floorMod(f[it] + rootNum - bassNum, 12) == 0) }
            .ifEmpty { listOf(0) }
        while (tones.size < 5) tones.add(f[fill[(tones.size - f.size) % fill.size]])
        val old = (if (oldChordSet.any { it <= 0 }) START else oldChordSet).sorted()
        var best = IntArray(0)
        var bestCost = Int.MAX_VALUE
        // each tone takes the lower or the upper of its two places; a unison counts as a big move
        for (mask in 0 until 32) {
            val v = IntArray(5) { LOW + Math.floorMod(rootNum + tones[it] - LOW, 12) + 12 * (mask shr it and 1) }.sortedArray()
            val cost = v.indices.sumOf { abs(v[it] - old[it]) + if (it > 0 && v[it] == v[it - 1]) 100 else 0 }
            if (cost < bestCost) {
                best = v
                bestCost = cost
            }
        }
        return best
    }

    companion object {
        const val LOW = 48
        val START = intArrayOf(48, 55, 60, 64, 67)
    }
}

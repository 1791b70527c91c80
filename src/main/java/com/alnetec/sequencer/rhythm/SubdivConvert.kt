/*
 * Rewrites a note pattern when the subdivision switches between straight and triplet eighths, or
 * between straight and triplet sixteenths. convert maps the old and new Division codes to a
 * Convert case. doConvert then walks each bar position, moves notes on off-beat Tick values onto
 * the new grid, and nudges their durations by one _16_tri or _32_tri step. The result is a new
 * TreeMap, but its SparseArrays are the input's, updated in place.
 */
package com.alnetec.sequencer.rhythm

import android.util.SparseArray
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.chaser.BarComparator
import com.alnetec.sequencer.infor.PlayInfor
import java.util.TreeMap

/**
 * Each pattern key is a bar position that maps int keys to PlayInfor entries.
 */
class SubdivConvert(private val pattern: TreeMap<BarChaser, SparseArray<PlayInfor>>) {
    private val barComparator = BarComparator()

    /**
     * Only the four straight/triplet pairs convert. Any other pair, including an unchanged
     * subdivision, returns this same pattern instance.
     */
    fun convert(oldSubDiv: Int, subDivision: Int) : TreeMap<BarChaser, SparseArray<PlayInfor>> {
        return if(oldSubDiv == Division.eight && subDivision == Division.eight_tri) doConvert(
            Convert._8_8T)
        else if(oldSubDiv == Division.eight_tri && subDivision == Division.eight) doConvert(
            Convert._8T_8)
        else if(oldSubDiv == Division.sixteen && subDivision == Division.sixteen_tri) doConvert(
            Convert._16_16T)
        else if(oldSubDiv == Division.sixteen_tri && subDivision == Division.sixteen) doConvert(
            Convert._16T_16)
        else pattern
    }

    // Moves off-beat notes onto the new subdivision grid and adjusts their durations.
    private fun doConvert(situation: Convert): TreeMap<BarChaser, SparseArray<PlayInfor>> {
        // Shifted BarChaser keys go into this fresh map, ordered by barComparator, rather than
        // into pattern.
        val toBarChase = TreeMap<BarChaser, SparseArray<PlayInfor>>(barComparator)
        var barChaser: BarChaser
        pattern.forEach { (bChaser, inforArray) ->
            var bar = bChaser.bar
            val beat = bChaser.beat
            val tick = bChaser.tick
            // This copies only the reference, so the put below also changes the array inside
            // pattern.
            val copyArray = inforArray
            for(i in 0 until copyArray.size()) {
                val key = copyArray.keyAt(i)
                val velocity = copyArray[key].velocity
                var duration = copyArray[key].duration
                val start = copyArray[key].start
                val end = copyArray[key].end
                val tech = copyArray[key].tech
                val octave = copyArray[key].octave
                // The default keeps the old position. A tick the inner when does not name, such as
                // 120 under _8_8T, keeps both its position and its duration.
                barChaser = bChaser
                when(situation){
                    Convert._8_8T -> {
                        when (tick) {
                            Tick._0 -> {
                                barChaser = bChaser
                                // At a resolution of 480, an odd count of eighths grows by 80, so
                                // 240 becomes 320 and 720 becomes 800, while 480 stays.
                                if(duration >= Duration._8 && duration/Duration._8 % 2 == 1) duration += Duration._16_tri
                            }
                            Tick._240 -> {
                                // The straight off-beat moves to the second triplet slot: 240
                                // becomes 320 at a resolution of 480.
                                barChaser = BarChaser(bar, beat, Tick._320)
                                // A length between a triplet eighth and an eighth snaps to the
                                // triplet. Otherwise an odd count of eighths shrinks by 80, so 240
                                // becomes 160.
                                if(duration > Duration._8_tri && duration < Duration._8) duration = Duration._8_tri
                                else if ( duration/Duration._8 % 2 == 1) duration -= Duration._16_tri
                            }
                        }
                    }

                    Convert._8T_8 -> {
                        when (tick) {
                            Tick._0 -> {
                                barChaser = bChaser
                                // This reverses _8_8T. Longer notes are classed by whole triplet
                                // eighths mod 3, so at 480, 320 (count 2) becomes 240 and 640
                                // (count 4) becomes 720.
                                if (duration == Duration._8_tri) duration = Duration._8
                                else if (duration >= Duration._8) {
                                    if ( duration/Duration._8_tri % 3 == 1 ) duration += Duration._16_tri
                                    else if( duration/Duration._8_tri % 3 == 2 ) duration -= Duration._16_tri
                                }
                            }
                            Tick._320 -> {
                                barChaser = BarChaser(bar, beat, Tick._240)

                                // The note at 320 has returned to 240. Lengths from 160 up to just
                                // below 240 become 240.
                                if (duration >= Duration._8_tri && duration < Duration._8)
                                    duration = Duration._8
                                else if (duration/Duration._8_tri % 3 == 1)
                                    duration += Duration._16_tri
                            }
                        }
                    }
                    // The same rules as _8_8T apply one level down, using _16 and _32_tri. Ticks 0
                    // and 240 only change length, so 120 grows to 160 at 480.
                    Convert._16_16T -> {
                        when (tick) {
                            Tick._0 -> {
                                barChaser = bChaser
                                if (duration >= Duration._16 && duration / Duration._16 % 2 == 1) duration += Duration._32_tri
                            }
                            Tick._240 -> {
                                barChaser = bChaser
                                if (duration >= Duration._16 && duration / Duration._16 % 2 == 1) duration += Duration._32_tri
                            }
                            Tick._120 -> {
                                // Off-beat sixteenths shift later by one _32_tri: 120 becomes 160,
                                // and below, 360 becomes 400.
                                barChaser = BarChaser(bar, beat, tick + Duration._32_tri)
                                if (duration > Duration._16_tri && duration < Duration._16) duration = Duration._16_tri
                                else if ( duration/Duration._16 % 2 == 1) duration -= Duration._32_tri
                            }
                            Tick._360 -> {
                                barChaser = BarChaser(bar, beat, tick + Duration._32_tri)

                                if (duration > Duration._16_tri && duration < Duration._16) duration = Duration._16_tri
                                else if ( duration/Duration._16 % 2 == 1) duration -= Duration._32_tri
                            }
                        }
                    }
                    Convert._16T_16 -> {
                        when (tick) {
                            Tick._0 -> {
                                barChaser = bChaser
                                // At 480, 80 becomes 120, and 160 (two triplet sixteenths) also
                                // becomes 120.
                                if (duration == Duration._16_tri) duration = Duration._16
                                else if (duration >= Duration._16) {
                                    if ( duration/Duration._16_tri % 3 == 1 ) duration += Duration._32_tri
                                    else if( duration/Duration._16_tri % 3 == 2 ) duration -= Duration._32_tri
                                }
                            }
                            Tick._240 -> {
                                barChaser = bChaser
                                if (duration == Duration._16_tri) duration = Duration._16
                                else if (duration >= Duration._16) {
                                    if ( duration/Duration._16_tri % 3 == 1 ) duration += Duration._32_tri
                                    else if( duration/Duration._16_tri % 3 == 2 ) duration -= Duration._32_tri
                                }
                            }
                            Tick._160 -> {
                                // Triplet off-beats 160 and 400 step back by one _32_tri to 120
                                // and 360, undoing the shift made by _16_16T.
                                barChaser = BarChaser(bar, beat, tick - Duration._32_tri)
                                if (duration >= Duration._16_tri && duration < Duration._16)
                                    duration = Duration._16
                                else if (duration/Duration._16_tri % 3 == 1)
                                    duration += Duration._32_tri
                            }
                            Tick._400 -> {
                                barChaser = BarChaser(bar, beat, tick - Duration._32_tri)
                                if (duration >= Duration._16_tri && duration < Duration._16)
                                    duration = Duration._16
                                else if (duration/Duration._16_tri % 3 == 1)
                                    duration += Duration._32_tri
                            }
                        }
                    }
                }
                // A new PlayInfor replaces the entry under the same key, and only its duration can
                // differ.
                copyArray.put(key, PlayInfor(velocity, duration, start, end, tech, octave))
                // barChaser depends only on the entry's tick, so every key of one entry repeats
                // this put with the same position and array.
                toBarChase.put(barChaser, copyArray)
            }
        }
        return toBarChase
    }
    /**
     * The conversion direction, old grid to new, as chosen by convert.
     */
    enum class Convert{_8_8T, _8T_8, _16_16T, _16T_16}
}

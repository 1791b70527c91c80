/*
 * Works out timing and velocity tweaks for one note. findDurationTickByAction moves a note's start
 * tick and changes its length by an eighth or sixteenth for syncopation or delay actions.
 * findFrontRearGapVeloBySwingHuman turns swing and human amounts into start and end offsets plus a
 * varied velocity. Both return plain IntArrays whose positions the caller must read in order.
 * Random values come from one Random per instance, so repeated calls can give different results.
 */
package com.alnetec.sequencer.midi.Secondary

import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.rhythm.Division
import com.alnetec.sequencer.rhythm.Duration
import com.alnetec.sequencer.rhythm.Rhythm
import com.alnetec.sequencer.rhythm.Tick
import java.util.Random

/**
 * Initial Variation data
 */
class Variation() {
    /**
     * Lower limit for a revised duration, applied before the final 98% scaling, so a clamped 5
     * still ends as (5*0.98-2).toInt() = 2.
     */
    internal val minDuration = 5
    /**
     * The returned front offset is never below -50.
     */
    val frontGapLimit = 50
    private val random = Random()


    fun findDurationTickByAction(curAction: String, subDivision: Int, duration: Int, tick: Int): IntArray {
        var retDuration = duration
        var retTick = tick
        var revisedValue = 0
        // An empty action skips the shift but not the scaling below; an unmatched action leaves
        // revisedValue at 0.
        if (curAction.length > 0) {
            val isStraight = RhinoUtil.isStraight(subDivision)

            if(curAction == Rhythm.synco_8th){
                // Syncopation lengthens the note and moves its tick earlier; delays use negative
                // values, so the note moves later and gets shorter. Triplet amounts are used
                // whenever RhinoUtil.isStraight reports false.
                revisedValue = 	if (isStraight) Duration._8 else Duration._8_tri
            }else if(curAction == Rhythm.synco_16th){
                revisedValue = if (isStraight) Duration._16 else Duration._16_tri

            }else if(curAction == Rhythm.delay_8th){
                revisedValue = if (isStraight) -Duration._8 else -Duration._8_tri
            }else if(curAction == Rhythm.delay_16th){
                revisedValue =if (isStraight) -Duration._16 else -Duration._16_tri
            }
            retDuration += revisedValue
            if (retDuration < minDuration) retDuration = minDuration
            retTick -= revisedValue
            // Wraps the tick into 0 until RESOLUTION with one add or subtract, which covers shifts
            // smaller than one RESOLUTION.
            if (retTick < Tick._0) {
                retTick += Timing.RESOLUTION
            } else if (retTick >= Timing.RESOLUTION) retTick -= Timing.RESOLUTION
        }
        // Example: a duration of 200 becomes (196.0 - 2).toInt() = 194.
        retDuration = (retDuration * 0.98f - 2).toInt()
        // Index 0 holds the duration and index 1 the tick.
        return intArrayOf(retDuration, retTick)
    }

    fun findFrontRearGapVeloBySwingHuman(subDivision: Int,swing: Int,human: Int,duration: Int,startTick: Int,velocity: Int,start: Int,
                      end: Int): IntArray {
        var swing = swing
        var velocity = velocity
        val div = Timing.RESOLUTION / subDivision
        var front = 0
        var rear = 0

        // triplet divisions are never swung
        if(subDivision == Division.eight_tri || subDivision == Division.sixteen_tri){
            swing = 0
        }

        if(swing > 0){
            // Integer steps run left to right: with div 240 and swing 50, gap = 120 * 50 / 100 =
            // 60.
            val gap = div/2 * swing/100
            // The rear window tests the note's end position within the cycle, while the front
            // tests use its start tick.
            val startTickPos = (startTick + duration) % Timing.RESOLUTION
            if(subDivision == Division.eight) {
                val r1 = Tick._240 - Duration._16
                val r2 = Tick._240
                rear = if (r1 <= startTickPos && r2 > startTickPos)  gap
                else  0
                if (Tick._240 <= startTick && Tick._240+ Duration._16 > startTick)  front = gap
            }else if(subDivision == Division.sixteen){
                val r1 = Tick._120 - Duration._32
                val r2 = Tick._120
                val r3 = Tick._360 - Duration._32
                val r4 = Tick._360
                if(r1 <= startTickPos && r2 > startTickPos){
                    rear = gap
                }else if(r3 <= startTickPos && r4 > startTickPos){
                    rear = gap
                }else rear = 0

                if(Tick._120 <= startTick && Tick._120+ Duration._32 > startTick){
                    front = gap
                }else if (Tick._360 <= startTick && Tick._360 + Duration._32 > startTick){
                    front = gap
                }else front =  0

            }else front = 0
        }else front = 0


        var randomvalue = 0
        if(human > 0){
            if(startTick == Tick._0){
                // Velocity is raised by human percent at Tick._0, kept at Tick._240 and lowered
                // elsewhere; e.g. 100 with human 10 at Tick._0 gives 110.
                velocity = (velocity * (1.0 + human * 0.01)).toInt()
            }else if(startTick != Tick._240){
                velocity = (velocity * (1.0 - human * 0.01)).toInt()
            }
            randomvalue = random.nextInt(human)
            // randomvalue*2 - human spreads from -human to human-2, and the result is then clamped
            // to 0..127.
            velocity =velocity+ (randomvalue*2 -human)
            if(velocity>127){
                velocity=127}
            else if(velocity<0){
                velocity=0}
            // A second draw, separate from the velocity one, sets the timing jitter.
            randomvalue = random.nextInt(human)
        }else{
            randomvalue = 0
        }

        var frontVal = start + front + randomvalue
        // Rear is pulled in by the jitter and by human itself, so a humanised note ends at least
        // human ticks before end + rear.
        var rearVal = (end + rear) - randomvalue  - human

        if (frontVal < -frontGapLimit) frontVal = -frontGapLimit
        // The order is front offset, rear offset, velocity.
        return intArrayOf(frontVal, rearVal, velocity)
    }
}

/*
 * Holds mutable settings for one loop: identifying strings, sound font, sample chord and bar,
 * meter, tempo, subdivision and feel values, with no behaviour.
 */
package com.alnetec.sequencer.infor

class LoopInfor (
    var protocol: Int,
    var type: String,
    var instrument: String,
    var loopName: String,
    var soundFont: String,
    var sampleChord: String,
    var sampleBar: Int,
    var beatNum: Int,
    var beatVal: Int,
    var BPM: Int,
    var subDivision: Int,
    var swing: Int,
    var human: Int,
    var voicing: Int,
    var topNote: Int
) {

}

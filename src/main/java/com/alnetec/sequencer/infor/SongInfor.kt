/*
 * Holds mutable song-level settings: identifying strings, sound font, master view, repeat bar,
 * meter, tempo, swing and human values.
 */
package com.alnetec.sequencer.infor

class SongInfor (
    var protocol: Int,
    var type: String,
    var instrument: String,
    var title: String,
    var soundFont: String,
    var masterView: String,
    var repeatBar: Int,
    var beatNum: Int,
    var beatVal: Int,
    var BPM: Int,
    var swing: Int,
    var human: Int
) {

}

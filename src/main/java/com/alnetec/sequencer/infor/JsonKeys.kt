/*
 * Gathers key names as plain String vals in one object for reading and writing JSON fields, plus
 * the CUR_PROTOCOL number.
 */
package com.alnetec.sequencer.infor

object JsonKeys {
    /**
     * The only Int here; every other member is a String.
     */
    val CUR_PROTOCOL = 2
    val LOOP_INFORS = "loopInfors"
    val SONG_INFORS = "songInfors"
    val PATTERN = "pattern"
    val CHORD_LIST = "chordList"
    val LOOP_LIST = "loopList"
    val PROTOCOL = "protocol"
    val TYPE = "type"
    val INSTRUMENT = "instrument"
    val TITLE = "title"
    val LOOP_NAME = "loopName"
    val SOUND_FONT = "soundFont"
    val SAMPLE_CHORD = "sampleChord"
    val SAMPLE_BAR = "sampleBar"
    val MASTER_VIEW = "masterView"
    val BEAT_NUM = "beatNum"
    val BEAT_VAL = "beatVal"
    /**
     * The constant is spelled REAPEAT_BAR but holds "repeatBar"; code refers to the name, while
     * the data holds the value.
     */
    val REAPEAT_BAR = "repeatBar"
    /**
     * The value is upper case, unlike the camelCase values around it, and JSON keys match case
     * exactly.
     */
    val BPM = "BPM"
    val SUBDIVISION ="subDivision"
    val SWING = "swing"
    val HUMAN = "human"
    val MODE = "mode"
    val VOICING = "voicing"
    val TOP_NOTE = "topNote"

}

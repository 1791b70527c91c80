/*
 * Maps note names with an octave digit to integer pitch numbers, one semitone apart, from 12
 * through 95. All values live as read-only properties of one shared object, and sharp and flat
 * spellings of the same pitch resolve to the same number.
 */
package com.alnetec.sequencer.note

/**
 * Each pitch has a public getter and a private setter, so outside code can read the numbers but
 * not assign them; no code in this object reassigns them, so each keeps its initial value.
 */
object Note {
    /**
     * Values follow 12 * (octave + 1) + semitone offset from C, so octave 0 starts at 12 rather
     * than 0: C_0 = 12 * 1 + 0 = 12.
     */
    var C_0 = 12
        private set
    /**
     * An s suffix raises a letter one semitone and a b suffix lowers the next letter one, so Cs_0
     * and Db_0 are both 13, and comparing by value treats such pairs as equal.
     */
    var Cs_0 = 13
        private set
    var Db_0 = 13
        private set
    var D_0 = 14
        private set
    var Ds_0 = 15
        private set
    var Eb_0 = 15
        private set
    var E_0 = 16
        private set
    var F_0 = 17
        private set
    var Fs_0 = 18
        private set
    var Gb_0 = 18
        private set
    var G_0 = 19
        private set
    var Gs_0 = 20
        private set
    var Ab_0 = 20
        private set
    var A_0 = 21
        private set
    var As_0 = 22
        private set
    var Bb_0 = 22
        private set
    /**
     * B is at offset 11, the last in each octave, so B_0 = 23 sits directly below C_1 = 24.
     */
    var B_0 = 23
        private set
    var C_1 = 24
        private set
    var Cs_1 = 25
        private set
    var Db_1 = 25
        private set
    var D_1 = 26
        private set
    var Ds_1 = 27
        private set
    var Eb_1 = 27
        private set
    var E_1 = 28
        private set
    var F_1 = 29
        private set
    var Fs_1 = 30
        private set
    var Gb_1 = 30
        private set
    var G_1 = 31
        private set
    var Gs_1 = 32
        private set
    var Ab_1 = 32
        private set
    var A_1 = 33
        private set
    var As_1 = 34
        private set
    var Bb_1 = 34
        private set
    var B_1 = 35
        private set
    var C_2 = 36
        private set
    var Cs_2 = 37
        private set
    var Db_2 = 37
        private set
    var D_2 = 38
        private set
    var Ds_2 = 39
        private set
    var Eb_2 = 39
        private set
    var E_2 = 40
        private set
    var F_2 = 41
        private set
    var Fs_2 = 42
        private set
    var Gb_2 = 42
        private set
    var G_2 = 43
        private set
    var Gs_2 = 44
        private set
    var Ab_2 = 44
        private set
    var A_2 = 45
        private set
    var As_2 = 46
        private set
    var Bb_2 = 46
        private set
    var B_2 = 47
        private set
    var C_3 = 48
        private set
    var Cs_3 = 49
        private set
    var Db_3 = 49
        private set
    var D_3 = 50
        private set
    var Ds_3 = 51
        private set
    var Eb_3 = 51
        private set
    var E_3 = 52
        private set
    var F_3 = 53
        private set
    var Fs_3 = 54
        private set
    var Gb_3 = 54
        private set
    var G_3 = 55
        private set
    var Gs_3 = 56
        private set
    var Ab_3 = 56
        private set
    var A_3 = 57
        private set
    var As_3 = 58
        private set
    var Bb_3 = 58
        private set
    var B_3 = 59
        private set
    /**
     * Octave 4 begins at 12 * 5 = 60; each property is exactly 12 above its same-named counterpart
     * one octave lower, e.g. C_5 = 72.
     */
    var C_4 = 60
        private set
    var Cs_4 = 61
        private set
    var Db_4 = 61
        private set
    var D_4 = 62
        private set
    var Ds_4 = 63
        private set
    var Eb_4 = 63
        private set
    var E_4 = 64
        private set
    var F_4 = 65
        private set
    var Fs_4 = 66
        private set
    var Gb_4 = 66
        private set
    var G_4 = 67
        private set
    var Gs_4 = 68
        private set
    var Ab_4 = 68
        private set
    /**
     * A is nine semitones above C, so A_4 = 60 + 9 = 69.
     */
    var A_4 = 69
        private set
    var As_4 = 70
        private set
    var Bb_4 = 70
        private set
    var B_4 = 71
        private set
    var C_5 = 72
        private set
    var Cs_5 = 73
        private set
    var Db_5 = 73
        private set
    var D_5 = 74
        private set
    var Ds_5 = 75
        private set
    var Eb_5 = 75
        private set
    var E_5 = 76
        private set
    var F_5 = 77
        private set
    var Fs_5 = 78
        private set
    var Gb_5 = 78
        private set
    var G_5 = 79
        private set
    var Gs_5 = 80
        private set
    var Ab_5 = 80
        private set
    var A_5 = 81
        private set
    var As_5 = 82
        private set
    var Bb_5 = 82
        private set
    var B_5 = 83
        private set
    var C_6 = 84
        private set
    var Cs_6 = 85
        private set
    var Db_6 = 85
        private set
    var D_6 = 86
        private set
    var Ds_6 = 87
        private set
    var Eb_6 = 87
        private set
    var E_6 = 88
        private set
    var F_6 = 89
        private set
    var Fs_6 = 90
        private set
    var Gb_6 = 90
        private set
    var G_6 = 91
        private set
    var Gs_6 = 92
        private set
    var Ab_6 = 92
        private set
    var A_6 = 93
        private set
    var As_6 = 94
        private set
    var Bb_6 = 94
        private set
    /**
     * B_6 = 12 * 7 + 11 = 95 is the highest value defined, and no property lies below C_0 = 12.
     */
    var B_6 = 95
        private set
}

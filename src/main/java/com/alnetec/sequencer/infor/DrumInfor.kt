/*
 * Holds the drum kit as a fixed table of name, key and colour, and maps between these three.
 * drumKeyList turns the table into Drum objects in table order and reads each drum's show flag
 * from SharedPreferences on every call, so a changed setting shows on the next call.
 */
package com.alnetec.sequencer.infor

import android.content.Context
import android.content.SharedPreferences

/**
 * The drum kit in row order, each Drum's show flag read from "drumSetting" (default on) every time
 * the list is built.
 */
class DrumInfor(context: Context) {
    private val drumSetting: SharedPreferences =
        context.getSharedPreferences("drumSetting", Context.MODE_PRIVATE)

    /**
     * Each name and each key appears only once in this table, so every lookup below finds at most
     * one entry.
     */
    private val kit = listOf(
        Triple("Kick1", 36, "#d32f2f"), Triple("Kick2", 35, "#e57373"),
        Triple("Snare1", 38, "#f57c00"), Triple("Snare2", 40, "#ffa726"),
        Triple("RimShot", 37, "#8d6e63"), Triple("Snare3", 39, "#ffcc80"),
        Triple("CloseH", 42, "#388e3c"), Triple("PedalH", 44, "#81c784"), Triple("OpenH", 46, "#1b5e20"),
        Triple("LowT2", 41, "#1565c0"), Triple("LowT1", 43, "#1e88e5"), Triple("MidT2", 45, "#42a5f5"),
        Triple("MidT1", 47, "#64b5f6"), Triple("HighT2", 48, "#0097a7"), Triple("HighT1", 50, "#26c6da"),
        Triple("Crash1", 49, "#7b1fa2"), Triple("Crash2", 57, "#ab47bc"), Triple("Ride1", 51, "#512da8"),
        Triple("Ride2", 59, "#7e57c2"), Triple("RideBell", 53, "#c2185b"), Triple("Splash", 55, "#f06292"),
        Triple("Tambour", 54, "#afb42b"), Triple("Cowbell", 56, "#5d4037")
    )

    /**
     * A drum with no saved flag counts as shown.
     */
    fun drumKeyList(): List<Drum> = kit.map { Drum(it.first, it.second, it.third, drumSetting.getBoolean(it.first, true)) }

    /**
     * An unknown name or key throws NoSuchElementException. For example, keyToName(38) returns
     * "Snare1" and keyToColor(38) returns "#f57c00".
     */
    fun nametoKey(name: String): Int = kit.first { it.first == name }.second

    fun nameToColor(name: String): String = kit.first { it.first == name }.third

    fun keyToColor(key: Int): String = kit.first { it.second == key }.third

    fun keyToName(key: Int): String = kit.first { it.second == key }.first
}

/*
 * Maps an application name to one fixed table of instrument names, each paired with a two-number
 * array, and answers lookups from it. The constructor compares the name against Alnetec constants
 * and runs one of five private builders. That builder creates a fresh ordered map, which is the
 * object's only state. After that, instrumentList exposes the names in insertion order, and
 * getBankProg returns the pair for one name, so a string taken from the list can be passed
 * straight back for lookup.
 */
package com.alnetec.sequencer.midi

import com.alnetec.sequencer.Alnetec

/**
 * Holds exactly one table for the life of the instance, because the builders are private and only
 * init calls them.
 */
class BankProgram(appName: String) {

    /**
     * Assigned once by whichever builder init runs; being lateinit, reading it when no builder ran
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var bankProgram: LinkedHashMap<String, IntArray>

    init {
        // Plain string equality, so appName must match a constant exactly; a name matching none
        // leaves bankProgram unset, and any later call to instrumentList or getBankProg throws.
        if (appName == Alnetec.BA_LOOP) {
            setBassBankProg()
        } else if (appName == Alnetec.BLUES_RHYTHM
            || appName == Alnetec.BLUES_LICK || appName == Alnetec.GT_LOOP) {
            // BLUES_RHYTHM, BLUES_LICK and GT_LOOP all load this same guitar table.
            setGuitarBankProg()
        } else if (appName == Alnetec.KEY_LOOP) {
            setKeyBankProg()
        } else if (appName == Alnetec.DR_LOOP) {
            setDrumBankProg()
        } else if (appName == Alnetec.CHORD_PROG) {
            setChordBankProg()
        }
    }

    /**
     * Copies the keys into a new ArrayList on every read, so order follows insertion (for guitar,
     * Nylon 1 first and Distortion 2 last) and edits to the list leave the map untouched.
     */
    val instrumentList: ArrayList<String>
        get() = ArrayList(bankProgram.keys)

    /**
     * Entries sharing a name stem keep the second value and differ in the first, e.g. Clean 1 to
     * Clean 4 are 0 to 3, each with 27.
     */
    private fun setGuitarBankProg() {
        bankProgram = LinkedHashMap()
        bankProgram["Nylon 1"] = intArrayOf(0, 24)
        bankProgram["Nylon 2"] = intArrayOf(1, 24)
        bankProgram["Steel 1"] = intArrayOf(0, 25)
        bankProgram["Steel 2"] = intArrayOf(1, 25)
        bankProgram["12 String 1"] = intArrayOf(2, 25)
        bankProgram["12 String 2"] = intArrayOf(3, 25)
        bankProgram["Jazz 1"] = intArrayOf(0, 26)
        bankProgram["Jazz 2"] = intArrayOf(1, 26)
        bankProgram["Clean 1"] = intArrayOf(0, 27)
        bankProgram["Clean 2"] = intArrayOf(1, 27)
        bankProgram["Clean 3"] = intArrayOf(2, 27)
        bankProgram["Clean 4"] = intArrayOf(3, 27)
        bankProgram["Muted 1"] = intArrayOf(0, 28)
        bankProgram["Muted 2"] = intArrayOf(1, 28)
        bankProgram["Muted 3"] = intArrayOf(3, 28)
        bankProgram["Overdrive 1"] = intArrayOf(0, 29)
        bankProgram["Overdrive 2"] = intArrayOf(1, 29)
        bankProgram["Distortion 1"] = intArrayOf(0, 30)
        bankProgram["Distortion 2"] = intArrayOf(1, 30)
    }

    /**
     * Every bass entry has 0 as its first value, while the second runs 32 through 39 in insertion
     * order.
     */
    private fun setBassBankProg() {
        bankProgram = LinkedHashMap()
        bankProgram["Acoustic Bass"] = intArrayOf(0, 32)
        bankProgram["Finger Bass"] = intArrayOf(0, 33)
        bankProgram["Pick Bass"] = intArrayOf(0, 34)
        bankProgram["Fretless Bass"] = intArrayOf(0, 35)
        bankProgram["Slap Bass 1"] = intArrayOf(0, 36)
        bankProgram["Slap Bass 2"] = intArrayOf(0, 37)
        bankProgram["Synth Bass 1"] = intArrayOf(0, 38)
        bankProgram["Synth Bass 2"] = intArrayOf(0, 39)
    }

    /**
     * Every drum entry has 128 as its first value; only the second varies, with gaps between
     * groups such as 19 to 24.
     */
    private fun setDrumBankProg() {
        bankProgram = LinkedHashMap()
        bankProgram["Standard"] = intArrayOf(128, 0)
        bankProgram["Standard 1"] = intArrayOf(128, 1)
        bankProgram["Standard 2"] = intArrayOf(128, 2)
        bankProgram["Standard 3"] = intArrayOf(128, 3)
        bankProgram["Standard 4"] = intArrayOf(128, 4)
        bankProgram["Standard 5"] = intArrayOf(128, 5)
        bankProgram["Standard 6"] = intArrayOf(128, 6)
        bankProgram["Standard 7"] = intArrayOf(128, 7)
        bankProgram["Room"] = intArrayOf(128, 8)
        bankProgram["Room 1"] = intArrayOf(128, 9)
        bankProgram["Room 2"] = intArrayOf(128, 10)
        bankProgram["Room 3"] = intArrayOf(128, 11)
        bankProgram["Room 4"] = intArrayOf(128, 12)
        bankProgram["Room 5"] = intArrayOf(128, 13)
        bankProgram["Room 6"] = intArrayOf(128, 14)
        bankProgram["Room 7"] = intArrayOf(128, 15)
        bankProgram["Power"] = intArrayOf(128, 16)
        bankProgram["Power 1"] = intArrayOf(128, 17)
        bankProgram["Power 2"] = intArrayOf(128, 18)
        bankProgram["Power 3"] = intArrayOf(128, 19)
        bankProgram["Electronic"] = intArrayOf(128, 24)
        bankProgram["TR-808"] = intArrayOf(128, 25)
        bankProgram["Jazz"] = intArrayOf(128, 32)
        bankProgram["Jazz 1"] = intArrayOf(128, 33)
        bankProgram["Jazz 2"] = intArrayOf(128, 34)
        bankProgram["Jazz 3"] = intArrayOf(128, 35)
        bankProgram["Jazz 4"] = intArrayOf(128, 36)
        bankProgram["Brush"] = intArrayOf(128, 40)
        bankProgram["Brush 1"] = intArrayOf(128, 41)
        bankProgram["Brush 2"] = intArrayOf(128, 42)
    }

    /**
     * A six-entry subset of the key table: each name here maps to the same pair as the unnumbered
     * entry of that name in setKeyBankProg.
     */
    private fun setChordBankProg() {
        bankProgram = LinkedHashMap()
        bankProgram["Grand Piano"] = intArrayOf(0, 0)
        bankProgram["Bright Piano"] = intArrayOf(0, 1)
        bankProgram["Electric Piano"] = intArrayOf(0, 2)
        bankProgram["Honky Tonk"] = intArrayOf(0, 3)
        bankProgram["Rhodes EP"] = intArrayOf(0, 4)
        bankProgram["Legend EP"] = intArrayOf(0, 5)
    }

    /**
     * Numbered variants can jump in the first value, e.g. Rhodes EP, Rhodes EP 1 and Rhodes EP 2
     * are 0, 8 and 11, each with 4.
     */
    private fun setKeyBankProg() {
        bankProgram = LinkedHashMap()
        bankProgram["Grand Piano"] = intArrayOf(0, 0)
        bankProgram["Grand Piano 1"] = intArrayOf(1, 0)
        bankProgram["Grand Piano 2"] = intArrayOf(2, 0)
        bankProgram["Bright Piano"] = intArrayOf(0, 1)
        bankProgram["Bright Piano 1"] = intArrayOf(1, 1)
        bankProgram["Bright Piano 2"] = intArrayOf(2, 1)
        bankProgram["Electric Piano"] = intArrayOf(0, 2)
        bankProgram["Electric Piano 1"] = intArrayOf(1, 2)
        bankProgram["Electric Piano 2"] = intArrayOf(2, 2)
        bankProgram["Honky Tonk"] = intArrayOf(0, 3)
        bankProgram["Rhodes EP"] = intArrayOf(0, 4)
        bankProgram["Rhodes EP 1"] = intArrayOf(8, 4)
        bankProgram["Rhodes EP 2"] = intArrayOf(11, 4)
        bankProgram["Legend EP"] = intArrayOf(0, 5)
        bankProgram["Legend EP 1"] = intArrayOf(8, 5)
        bankProgram["Legend EP 2"] = intArrayOf(11, 5)
        bankProgram["Clavinet"] = intArrayOf(0, 7)
        bankProgram["Drawbar Organ"] = intArrayOf(0, 16)
        bankProgram["Percussive Organ"] = intArrayOf(0, 17)
        bankProgram["Rock Organ"] = intArrayOf(0, 18)
        bankProgram["Church Organ"] = intArrayOf(0, 19)
        bankProgram["Reed Organ"] = intArrayOf(0, 20)
        bankProgram["Fantasia"] = intArrayOf(0, 88)
        bankProgram["Warm Pad"] = intArrayOf(0, 89)
        bankProgram["Polysynth"] = intArrayOf(0, 90)
        bankProgram["Space Voice"] = intArrayOf(0, 91)
        bankProgram["Bowed Glass"] = intArrayOf(0, 92)
        bankProgram["Metal Pad"] = intArrayOf(0, 93)
        bankProgram["Halo Pad"] = intArrayOf(0, 94)
        bankProgram["Sweep Pad"] = intArrayOf(0, 95)
        bankProgram["Ice Rain"] = intArrayOf(0, 96)
        bankProgram["Atmosphere"] = intArrayOf(0, 99)
        bankProgram["Brightness"] = intArrayOf(0, 100)
        bankProgram["Echo Drops"] = intArrayOf(0, 102)
        bankProgram["Star Theme"] = intArrayOf(0, 103)
    }

    /**
     * Exact, case-sensitive lookup in the loaded table only; an absent name yields null, not an
     * error. With BLUES_LICK, "Steel 2" gives [1, 25] but "Standard" gives null. The array
     * returned is the one stored in the map, not a copy.
     */
    fun getBankProg(font: String): IntArray? {
        return bankProgram[font]
    }
}

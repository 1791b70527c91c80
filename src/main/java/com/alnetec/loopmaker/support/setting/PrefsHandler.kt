/*
 * Seeds the app's SharedPreferences with default values the first time the app runs. Building a
 * PrefsHandler opens four private preference files (chord, option, drum, degree) and takes one
 * editor from each. The init block asks CheckAppFirstExecute whether this is the first run; that
 * call both answers and records the flag, and only a true answer leads to setDefaultPrefs.
 * setDefaultPrefs chooses which default sets to write from Config.APP_NAME, writes the option set
 * last in every case, and each set is saved with apply() on its own editor.
 */
package com.alnetec.loopmaker.support.setting

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.activity.Alnetec
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.sequencer.midi.InitialVol
import com.alnetec.sequencer.note.Note
import com.alnetec.sequencer.rhythm.MasterView
import com.alnetec.sequencer.voicing.GuitarVoicing

/**
 * Lint's CommitPrefEdits check flags edit() calls with no commit or apply in the same scope; here
 * the editors are made in field initializers and applied later inside the set methods.
 */
@SuppressLint("CommitPrefEdits")
class PrefsHandler(private val mContext: Context) {
    /**
     * Each file is paired with one editor taken once at construction and reused by the set
     * methods; the editors are public, so edits staged on them by other code are saved by the next
     * apply() on that editor.
     */
    var chordSetting: SharedPreferences = mContext.getSharedPreferences("chordSetting", Context.MODE_PRIVATE)
    var chordEditor: SharedPreferences.Editor = chordSetting.edit()

    var optionSetting: SharedPreferences = mContext.getSharedPreferences("optionSetting", Context.MODE_PRIVATE)
    var optionEditor: SharedPreferences.Editor = optionSetting.edit()

    var drumSetting: SharedPreferences = mContext.getSharedPreferences("drumSetting", Context.MODE_PRIVATE)
    var drumEditor: SharedPreferences.Editor = drumSetting.edit()

    var degreeSetting: SharedPreferences = mContext.getSharedPreferences("degreeSetting", Context.MODE_PRIVATE)
    var degreeEditor: SharedPreferences.Editor = degreeSetting.edit()

    /**
     * The check runs during construction, so on a first run the defaults are already in memory
     * before the constructor returns; on later runs nothing is written and stored user values are
     * kept.
     */
    init {
        if (CheckAppFirstExecute()) {
            setDefaultPrefs()
        }
    }

    // Returns true only on the app's first run, and marks it as run
    private fun CheckAppFirstExecute(): Boolean {
        // The run flag lives in a separate file named after the package, not in the four setting
        // files. If that file is cleared, the next construction rewrites every default key and
        // replaces the user's values for those keys.
        val pref = mContext.getSharedPreferences(mContext.packageName, Context.MODE_PRIVATE)

        // An absent key reads as false, so a stored true means the app has already run; the value
        // means the opposite of what the key's name suggests.
        val hasRun = pref.getBoolean("isFirst", false)
        // The flag is saved before any defaults are written, because setDefaultPrefs runs only
        // after this method returns.
        if (!hasRun) {
            val editor = pref.edit()
            editor.putBoolean("isFirst", true)
            editor.apply()
        }
        // Returns the inverse of the stored value: no stored flag gives true, which triggers the
        // defaults.
        return !hasRun
        // return true　ならばアプリ初回実行
    }

    /**
     * The three loop apps get both degree and chord defaults, the two chord apps get chord
     * defaults only, and DR_LOOP gets drum defaults only. The when has no else branch, so any
     * other app name writes only the option set.
     */
    private fun setDefaultPrefs() {
        val appName = Config.APP_NAME
        when (appName) {
            // For example, BA_LOOP writes the degree, chord and option files, while DR_LOOP writes
            // only the drum and option files.
            Alnetec.BA_LOOP, Alnetec.KEY_LOOP, Alnetec.GT_LOOP -> {
                setDegreeView()
                setChordView()
            }
            Alnetec.CHORD_PROG, Alnetec.CHORD_SEQ -> {
                setChordView()
            }
            Alnetec.DR_LOOP -> {
                setInitDrum()
            }
        }

        setOption()
    }

    /**
     * Writes one boolean per key into the degree file, grouped by key prefix. The same full set,
     * every prefix included, is written for BA_LOOP, KEY_LOOP and GT_LOOP alike.
     */
    private fun setDegreeView() {

        // In the b2 group only b2_root starts true.
        degreeEditor.putBoolean("b2_4th", false)
        degreeEditor.putBoolean("b2_3rd", false)
        degreeEditor.putBoolean("b2_2nd", false)
        degreeEditor.putBoolean("b2_root", true)

        // In b1, 7th, 5th, 3rd and root start true; 6th, 4th and 2nd start false.
        degreeEditor.putBoolean("b1_7th", true)
        degreeEditor.putBoolean("b1_6th", false)
        degreeEditor.putBoolean("b1_5th", true)
        degreeEditor.putBoolean("b1_4th", false)
        degreeEditor.putBoolean("b1_3rd", true)
        degreeEditor.putBoolean("b1_2nd", false)
        degreeEditor.putBoolean("b1_root", true)

        // b0 is given only its 7th to 4th keys, so a reader asking for another b0 key gets the
        // default it passes to getBoolean.
        degreeEditor.putBoolean("b0_7th", true)
        degreeEditor.putBoolean("b0_6th", false)
        degreeEditor.putBoolean("b0_5th", true)
        degreeEditor.putBoolean("b0_4th", false)

        // Every kc_ key starts true.
        degreeEditor.putBoolean("kc_voice_1", true)
        degreeEditor.putBoolean("kc_voice_2", true)
        degreeEditor.putBoolean("kc_voice_3", true)
        degreeEditor.putBoolean("kc_voice_4", true)
        degreeEditor.putBoolean("kc_voice_5", true)
        degreeEditor.putBoolean("kc_chord", true)

        // Every key from k5 down to k1 starts false. k1 has only 7th, 6th and 5th, the same short
        // pattern as b0 and g1.
        degreeEditor.putBoolean("k5_4th", false)
        degreeEditor.putBoolean("k5_3rd", false)
        degreeEditor.putBoolean("k5_2nd", false)
        degreeEditor.putBoolean("k5_root", false)
        degreeEditor.putBoolean("k4_7th", false)
        degreeEditor.putBoolean("k4_6th", false)
        degreeEditor.putBoolean("k4_5th", false)
        degreeEditor.putBoolean("k4_4th", false)
        degreeEditor.putBoolean("k4_3rd", false)
        degreeEditor.putBoolean("k4_2nd", false)
        degreeEditor.putBoolean("k4_root", false)
        degreeEditor.putBoolean("k3_7th", false)
        degreeEditor.putBoolean("k3_6th", false)
        degreeEditor.putBoolean("k3_5th", false)
        degreeEditor.putBoolean("k3_4th", false)
        degreeEditor.putBoolean("k3_3rd", false)
        degreeEditor.putBoolean("k3_2nd", false)
        degreeEditor.putBoolean("k3_root", false)
        degreeEditor.putBoolean("k2_7th", false)
        degreeEditor.putBoolean("k2_6th", false)
        degreeEditor.putBoolean("k2_5th", false)
        degreeEditor.putBoolean("k2_4th", false)
        degreeEditor.putBoolean("k2_3rd", false)
        degreeEditor.putBoolean("k2_2nd", false)
        degreeEditor.putBoolean("k2_root", false)
        degreeEditor.putBoolean("k1_7th", false)
        degreeEditor.putBoolean("k1_6th", false)
        degreeEditor.putBoolean("k1_5th", false)
        degreeEditor.putBoolean("kf_pedal", false)

        // Every gc_ key starts true.
        degreeEditor.putBoolean("gc_stroke_high", true)
        degreeEditor.putBoolean("gc_stroke", true)
        degreeEditor.putBoolean("gc_stroke_low", true)
        degreeEditor.putBoolean("gc_pluck_a", true)
        degreeEditor.putBoolean("gc_pluck_m", true)
        degreeEditor.putBoolean("gc_pluck_i", true)
        degreeEditor.putBoolean("gc_pluck_p", true)
        degreeEditor.putBoolean("gc_pluck_5", true)

        // Every key from g5 down to g1 starts false, mirroring the k groups.
        degreeEditor.putBoolean("g5_4th", false)
        degreeEditor.putBoolean("g5_3rd", false)
        degreeEditor.putBoolean("g5_2nd", false)
        degreeEditor.putBoolean("g5_root", false)
        degreeEditor.putBoolean("g4_7th", false)
        degreeEditor.putBoolean("g4_6th", false)
        degreeEditor.putBoolean("g4_5th", false)
        degreeEditor.putBoolean("g4_4th", false)
        degreeEditor.putBoolean("g4_3rd", false)
        degreeEditor.putBoolean("g4_2nd", false)
        degreeEditor.putBoolean("g4_root", false)
        degreeEditor.putBoolean("g3_7th", false)
        degreeEditor.putBoolean("g3_6th", false)
        degreeEditor.putBoolean("g3_5th", false)
        degreeEditor.putBoolean("g3_4th", false)
        degreeEditor.putBoolean("g3_3rd", false)
        degreeEditor.putBoolean("g3_2nd", false)
        degreeEditor.putBoolean("g3_root", false)
        degreeEditor.putBoolean("g2_7th", false)
        degreeEditor.putBoolean("g2_6th", false)
        degreeEditor.putBoolean("g2_5th", false)
        degreeEditor.putBoolean("g2_4th", false)
        degreeEditor.putBoolean("g2_3rd", false)
        degreeEditor.putBoolean("g2_2nd", false)
        degreeEditor.putBoolean("g2_root", false)
        degreeEditor.putBoolean("g1_7th", false)
        degreeEditor.putBoolean("g1_6th", false)
        degreeEditor.putBoolean("g1_5th", false)

        // apply() updates the in-memory values at once and writes to disk in the background, so
        // reads through degreeSetting right away see these defaults.
        degreeEditor.apply()

    }

    /**
     * Writes a true or false flag for each chord-type key into the chord file. The same defaults
     * serve the three loop apps and the two chord apps.
     */
    private fun setChordView() {

        // rest, nochord and bass all start false.
        chordEditor.putBoolean("rest", false)
        chordEditor.putBoolean("nochord", false)
        chordEditor.putBoolean("bass", false)

        // A chord-type key that is never written here reads back as the default its reader
        // supplies, not as false.
        chordEditor.putBoolean("ma", true)
        chordEditor.putBoolean("ma_a9", true)
        chordEditor.putBoolean("aug", true)
        chordEditor.putBoolean("aug_a9", false)
        chordEditor.putBoolean("ma_6", true)
        chordEditor.putBoolean("ma_69", false)
        chordEditor.putBoolean("ma_7", true)
        chordEditor.putBoolean("ma_7_b5", false)
        chordEditor.putBoolean("ma_7_s5", false)
        chordEditor.putBoolean("ma_9", true)
        chordEditor.putBoolean("ma_7_s11", false)
        chordEditor.putBoolean("ma_9_s11", false)
        chordEditor.putBoolean("ma_13", false)
        chordEditor.putBoolean("ma_7_a13", false)
        chordEditor.putBoolean("ma_13_s11", false)

        chordEditor.putBoolean("mi", true)
        chordEditor.putBoolean("mi_a9", false)
        chordEditor.putBoolean("mi_s5", false)
        chordEditor.putBoolean("mi_6", true)
        chordEditor.putBoolean("mi_69", false)
        chordEditor.putBoolean("mi_7", true)
        chordEditor.putBoolean("mi_7_s5", false)
        chordEditor.putBoolean("mi_9", true)
        chordEditor.putBoolean("mi_ma7", true)
        chordEditor.putBoolean("mi_ma9", false)
        chordEditor.putBoolean("mi_7_a11", false)
        chordEditor.putBoolean("mi_11", true)
        chordEditor.putBoolean("mi_7_a13", false)
        chordEditor.putBoolean("mi_13", false)

        chordEditor.putBoolean("dim", true)
        chordEditor.putBoolean("dim_7", true)
        chordEditor.putBoolean("mi_7_b5", true)
        chordEditor.putBoolean("mi_9_b5", false)
        chordEditor.putBoolean("mi_7_b5_a11", false)
        chordEditor.putBoolean("mi_11_b5", false)
        chordEditor.putBoolean("mi_7_b5b13", false)

        chordEditor.putBoolean("dom_7", true)
        chordEditor.putBoolean("dom_9", true)
        chordEditor.putBoolean("dom_7_s11", false)
        chordEditor.putBoolean("dom_9_s11", true)
        chordEditor.putBoolean("dom_13", true)
        chordEditor.putBoolean("dom_13_s11", false)

        chordEditor.putBoolean("dom_7_b5", true)
        chordEditor.putBoolean("dom_7_s5", true)
        chordEditor.putBoolean("aug_7", false)
        chordEditor.putBoolean("dom_9_b5", false)
        chordEditor.putBoolean("dom_9_s5", false)
        chordEditor.putBoolean("dom_9_b13", false)

        chordEditor.putBoolean("dom_7_b9b5", false)
        chordEditor.putBoolean("dom_7_b9s5", false)
        chordEditor.putBoolean("dom_7_s9b5", false)
        chordEditor.putBoolean("dom_7_s9s5", false)
        chordEditor.putBoolean("dom_7_b9", true)
        chordEditor.putBoolean("dom_7_s9", true)
        chordEditor.putBoolean("dom_13_b9", true)
        chordEditor.putBoolean("dom_13_s9", false)
        chordEditor.putBoolean("dom_7_b9s11", false)
        chordEditor.putBoolean("dom_7_s9s11", false)
        chordEditor.putBoolean("dom_7_b9b13", false)
        chordEditor.putBoolean("dom_7_s9b13", false)

        chordEditor.putBoolean("altered", true)

        chordEditor.putBoolean("po", true)
        chordEditor.putBoolean("po_a9", false)

        chordEditor.putBoolean("sus2", false)
        chordEditor.putBoolean("sus4", true)

        chordEditor.putBoolean("ma_7_s4", false)
        chordEditor.putBoolean("dom_7_s4", true)
        chordEditor.putBoolean("dom_9_s4", true)
        chordEditor.putBoolean("dom_13_s4", false)
        chordEditor.putBoolean("dom_9_s4_b13", false)
        chordEditor.putBoolean("dom_7_s4_b9", true)
        chordEditor.putBoolean("dom_13_s4_b9", false)
        chordEditor.putBoolean("dom_7_s4_b9b13", false)

        chordEditor.apply()

    }

    /**
     * Writes the general defaults that every app variant receives. Several values come from
     * constants in other classes (Config, InitialVol, MasterView, GuitarVoicing, Note,
     * PlayerSong.InputSound). They are copied at first run only, so later changes to those
     * constants do not reach an existing install.
     */
    private fun setOption() {

        // The device-buffer switch starts true while a custom buffer size of 192 is stored next to
        // it.
        optionEditor.putBoolean("useDeviceBuffer", true)
        optionEditor.putInt("customBufferSize", 192)

        optionEditor.putBoolean("fullScreen", true)
        optionEditor.putBoolean("standbyPlay", false)

        // These timing ints are stored together, so a reader sees sampleBar 1, beatNum 4, beatVal
        // 4 and subDivision 4 on a fresh install.
        optionEditor.putInt("sampleBar", 1)
        optionEditor.putInt("beatNum", 4)
        optionEditor.putInt("beatVal", 4)
        optionEditor.putInt("subDivision", 4)
        optionEditor.putBoolean("convert", false)

        optionEditor.putInt("BPM", 100)

        optionEditor.putInt("basicVelo", 90)
        optionEditor.putInt("basicDura", 120)

        // A colon-separated string whose middle field, "ma", matches the chord key written in
        // setChordView.
        optionEditor.putString("sampleChord", "C:ma:C")

        optionEditor.putInt("latency", 0)

        // The sound font stored is whatever Config.soundFont holds at first run.
        optionEditor.putString("soundFont", Config.soundFont)

        optionEditor.putBoolean("indicator", true)

        optionEditor.putString("note_flag", "flat")

        optionEditor.putInt("tableBar", 8)
        optionEditor.putInt("preCount", 2)

        // Each volume is copied from InitialVol, so the stored values stay fixed after the first
        // run.
        optionEditor.putInt("masterVolInt", InitialVol.masterVol)
        optionEditor.putInt("drumVol", InitialVol.drumVol)
        optionEditor.putInt("bassVol", InitialVol.bassVol)
        optionEditor.putInt("keyVol", InitialVol.keyVol)
        optionEditor.putInt("guitarVol", InitialVol.guitarVol)

        optionEditor.putInt("bassBankNum", 33)
        optionEditor.putInt("keyBankNum", 4)

        optionEditor.putBoolean("fromTop", false)
        // masterView is written with putString while voicing, topNote and inputSound use putInt,
        // so readers must use the matching getter for each key.
        optionEditor.putString("masterView", MasterView.V_1)
        optionEditor.putInt("voicing", GuitarVoicing.OPEN)
        optionEditor.putInt("topNote", Note.G_4)
        optionEditor.putInt("inputSound", PlayerSong.InputSound.simu)

        // groupName starts as the literal "Default".
        optionEditor.putString("groupName", "Default")

        // Because this runs last, the option file is saved after any degree, chord or drum
        // defaults have been applied.
        optionEditor.apply()

    }

    /**
     * Called only when the app name is DR_LOOP. It writes 23 drum-kit keys into the drum file, of
     * which six (Kick1, Snare1, CloseH, OpenH, Crash1, Ride1) start true.
     */
    private fun setInitDrum() {

        drumEditor.putBoolean("Kick1", true)
        drumEditor.putBoolean("Kick2", false)
        drumEditor.putBoolean("Snare1", true)
        drumEditor.putBoolean("Snare2", false)
        drumEditor.putBoolean("RimShot", false)
        drumEditor.putBoolean("Snare3", false)
        drumEditor.putBoolean("CloseH", true)
        drumEditor.putBoolean("PedalH", false)
        drumEditor.putBoolean("OpenH", true)
        drumEditor.putBoolean("LowT2", false)
        drumEditor.putBoolean("LowT1", false)
        drumEditor.putBoolean("MidT2", false)
        drumEditor.putBoolean("MidT1", false)
        drumEditor.putBoolean("HighT2", false)
        drumEditor.putBoolean("HighT1", false)
        drumEditor.putBoolean("Crash1", true)
        drumEditor.putBoolean("Crash2", false)
        drumEditor.putBoolean("Ride1", true)
        drumEditor.putBoolean("Ride2", false)
        drumEditor.putBoolean("RideBell", false)
        drumEditor.putBoolean("Splash", false)
        drumEditor.putBoolean("Tambour", false)
        drumEditor.putBoolean("Cowbell", false)

        // Like the other set methods, this uses apply(), so the drum defaults can be read in
        // memory at once while the disk write finishes in the background.
        drumEditor.apply()

    }

}

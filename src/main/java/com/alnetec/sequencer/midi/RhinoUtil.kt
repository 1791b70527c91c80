/*
 * Holds shared helpers: octave folding of notes into per-channel ranges, plus small logging,
 * parsing and text utilities.
 */
package com.alnetec.sequencer.midi

import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Log
import com.alnetec.sequencer.infor.Degree
import com.alnetec.sequencer.note.Note
import com.alnetec.sequencer.note.NoteHandler
import com.alnetec.sequencer.rhythm.Division
import java.io.PrintWriter
import java.io.StringWriter

object RhinoUtil {

    /**
     * Same numbers as the FluidSynth channel defaults; both range functions below compare against
     * these.
     */
    val bassChannel = 0
    var keyChannel = 1
        private set
    var guitarChannel = 2
        private set
    var drumChannel = 9
        private set

    /**
     * Moves the note by Degree.OCTA steps, one recursive call per octave, until it lies in
     * [GLimit, BLimit] for bass and guitar (E_1 to G_2) or key (C_1 to G_2); a note at G_2 plus
     * one octave returns G_2.
     */
    fun limitBaseBassRange(
            channel: Int,
            note: Int
    ): Int {

        var GLimit = 0
        var BLimit = 0

        if (channel == bassChannel || channel == guitarChannel) {
            GLimit = Note.E_1
            BLimit = Note.G_2
        } else if (channel == keyChannel) {
            GLimit = Note.C_1
            BLimit = Note.G_2
        }

        if (note < GLimit) return limitBaseBassRange(channel, note + Degree.OCTA)

        return if (note > BLimit) {
            limitBaseBassRange(channel, note - Degree.OCTA)
        } else note

    }

    /**
     * Same octave folding as limitBaseBassRange, but with wider ranges, each channel having its
     * own.
     */
    fun limitFinalNoteRange(
            channel: Int,
            note: Int
    ): Int {

        var GLimit = 0
        var BLimit = 0

        if (channel == bassChannel) {
            GLimit = Note.D_1
            BLimit = Note.G_4
        } else if (channel == keyChannel) {
            GLimit = Note.C_1
            BLimit = Note.G_6
        } else if (channel == guitarChannel) {
            GLimit = Note.D_2
            BLimit = Note.G_5
        }

        if (note < GLimit) return limitFinalNoteRange(channel, note + Degree.OCTA)

        return if (note > BLimit) {
            limitFinalNoteRange(channel, note - Degree.OCTA)
        } else note

    }

    /**
     * True only for the eighth and sixteenth subdivisions.
     */
    fun isStraight(subDivision: Int): Boolean {
        return subDivision == Division.eight || subDivision == Division.sixteen
    }

    /**
     * Logs each note with flat spelling, each followed by " / ", including the last.
     */
    fun showVoicing(voicing: IntArray) {
        val builder = StringBuilder()
        for (note in voicing) {
            builder.append(NoteHandler().voiceToString(note, "flat") + " / ")
        }
        Log.d("VOICING_VIEW", builder.toString())
    }

    /**
     * Parses as a Long, so "-5" is true while an empty string, a decimal or a value past the Long
     * range is false.
     */
    fun isNumeric(str: String): Boolean {
        return try {
            java.lang.Long.parseLong(str)
            true
        } catch (e: NumberFormatException) {
            false
        }

    }

    /**
     * Logs the full stack trace under the RHINO_ERROR tag.
     */
    fun viewRhinoError(e: Exception) {
        val outError = StringWriter()
        e.printStackTrace(PrintWriter(outError))
        val errorAsString = outError.toString()
        Log.e("RHINO_ERROR", errorAsString)
    }

    /**
     * Turns a file name into a font title: "My_Font.sf2" becomes "My Font"; null gives an empty
     * string.
     */
    fun checkSoundFont(soundFont: String?): String {
        if (soundFont == null) {
            return ""
        } else {
            var name = soundFont.replace(".sf2", "")
            name = name.replace("_", " ")
            name = name.trim()
            return name
        }
    }

    /**
     * Returns the input unchanged.
     */
    fun checkSpecialChar(checkStr:String): String{
        return checkStr
    }

    /**
     * API 24 and up use the legacy mode flag; older versions call the one-argument form.
     */
    fun fromHtml(source: String): Spanned {
        val result: Spanned
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            result = Html.fromHtml(source)
        }
        return result
    }

}

/*
 * Turns chord data into note numbers and display text for a sequencer's chord chart. Bass and root
 * pitches come from note names, and the octave for E through G is picked from the previous pitch
 * so the line stays in a narrow band. Note numbers turn back into names with an octave digit, and
 * half-step helpers respell names by a sharp or flat flag. Chord labels are built from a root, a
 * quality key looked up in qualityString, an optional slash bass and a rhythm glyph, either as an
 * HTML string or as Spanned; makeAlter can then restack paired alterations, and the switch methods
 * cycle the rhythm tag those labels show.
 */
package com.alnetec.sequencer.note

import android.text.Spanned
import com.alnetec.sequencer.infor.Degree
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.rhythm.Rhythm

/**
 * Has no fields, so calls share no state and can run in any order.
 */
class NoteHandler {
    // チャートの一覧で表示するコードをグループごとに集めたもの
    fun chordDisplay(): ArrayList<Array<String>>{
        // A new list is built on each call, so a caller may change it without affecting others.
        // The five groups keep this order, and every key in them has a case in qualityString, so
        // each entry can be labelled through getStringForChord; 'rest' sits last in the final
        // group.
        val displayChord = ArrayList<Array<String>>()
        val domAlt = arrayOf("altered", "dom_7_s4_b9b13", "dom_13_s4_b9", "dom_7_s4_b9", "dom_9_s4_b13", "dom_13_s4", "dom_9_s4", "dom_7_s4", "ma_7_s4", "sus4", "sus2", "po_a9", "po")
        val altC = arrayOf("dom_7_s9s5", "dom_7_b9s5", "dom_7_s9b5", "dom_7_b9b5", "dom_9_b13", "dom_9_s5", "dom_9_b5", "dom_7_s5", "dom_7_b5", "dom_13_s11", "dom_13", "dom_9_s11", "dom_7_s11", "dom_9", "dom_7")
        val domB = arrayOf("dom_7_s9b13", "dom_7_b9b13", "dom_7_s9s11", "dom_7_b9s11", "dom_13_s9", "dom_13_b9", "dom_7_s9", "dom_7_b9", "mi_7_b5b13", "mi_11_b5", "mi_7_b5_a11", "mi_9_b5", "mi_7_b5", "dim_7", "dim")
        val miA = arrayOf("mi_13", "mi_7_a13", "mi_11", "mi_7_a11", "mi_ma9", "mi_ma7", "mi_9", "mi_7_s5", "mi_7", "mi_69", "mi_6", "mi_s5", "mi_a9", "mi")
        val maAug = arrayOf("ma_13_s11", "ma_13", "ma_7_a13", "ma_9_s11", "ma_7_s11", "ma_9", "ma_7_s5", "ma_7_b5", "ma_7", "ma_69", "ma_6", "aug_a9", "aug", "ma_a9", "ma", "rest")
        displayChord.add(domAlt)
        displayChord.add(altC)
        displayChord.add(domB)
        displayChord.add(miA)
        displayChord.add(maAug)


        return displayChord
    }

    // ノートネームからベース音のノートナンバーを決定する
    // E, F, F#/Gb, G は直前のベース音に応じてオクターブを選ぶ
    fun bass_num(note:String, preBassNum: Int): Int{
        // A through Eb are fixed at 33..39 and Ab/G# at 32, so the result always lies in 28..43.
        // E, F, F#/Gb and G each have two candidates an octave apart. The upper one is taken only
        // when preBassNum falls in a window that closes at 43 and opens one step higher for each
        // later letter; otherwise the lower one is used. Names not listed, lowercase ones
        // included, fall back to 36.
        var bassNum: Int
        when(note){
            "A" -> bassNum = 33
            "Bb" -> bassNum = 34

            "A#" -> bassNum = 34
            "B" -> bassNum = 35
            "C" -> bassNum = 36
            "Db" -> bassNum = 37

            "C#" -> bassNum = 37
            "D" -> bassNum = 38
            "Eb" -> bassNum = 39
            "D#" -> bassNum = 39
            "E" -> {
                // E uses the window 38..43. After D at 38 the result is 40, two steps up; after C
                // at 36 the window misses and the result is 28.
                if(preBassNum > 37 && preBassNum < 44){
                    bassNum = 40
                } else {
                    bassNum = 28
                }
            }

            "F" -> {
                // F uses the window 39..43, so after D at 38 the result drops to 29.
                if(preBassNum > 38 && preBassNum < 44){
                    bassNum = 41
                } else {
                    bassNum = 29
                }
            }
            "F#" -> {
                // F# uses the window 40..43. For example, after E at 40 the result is 42.
                if(preBassNum > 39 && preBassNum < 44){
                    bassNum = 42
                } else {
                    bassNum = 30
                }
            }

            "Gb" -> {
                // This is the same choice as F#, so both spellings give the same pitch.
                if(preBassNum > 39 && preBassNum < 44){
                    bassNum = 42
                } else {
                    bassNum = 30
                }
            }

            "Ab" -> bassNum = 32
            "G" -> {
                // G uses the window 41..43, so only a previous F, F#/Gb or G keeps 43; a previous
                // 43 repeats 43.
                if(preBassNum > 40 && preBassNum < 44){
                    bassNum = 43
                } else {
                    bassNum = 31
                }
            }
            "G#" -> bassNum = 32

            else -> bassNum = 36
        }

        return bassNum

    } // bassNum

    // ルート音はベース音の1オクターブ上
    fun root_num(note:String, preRootNum: Int):Int{
        // Moves the previous root down an octave so it falls inside bass_num's windows, then lifts
        // the answer back up, giving results in 40..55. Example: preRootNum 52 becomes 40, 'F'
        // then picks 41, and the method returns 53.
        return bass_num(note,preRootNum-12) + 12
    } // root_num


    // ノートナンバーをサウンドの文字列に変換する
    fun voiceToString(noteNum: Int, flagStr: String): String{
        // Callers get 'X' for numbers under 12, and for black keys when flagStr matches neither
        // Accidental.SHARP nor Accidental.FLAT.
        var noteStr: String = "X"

        // Only numbers of 12 or more are named; smaller ones keep 'X'.
        if(noteNum >= 12){
            // The octave digit is the quotient minus one. With Degree.OCTA as the twelve steps
            // that the remainders 0..11 below assume, 60 gives 5 - 1, so 'C4', and 61 with FLAT
            // gives 'Db4'.
            var oc: Int = noteNum / Degree.OCTA
            oc -= 1

            when(noteNum % Degree.OCTA){
                0-> noteStr = "C" + oc
                1-> {
                    // Black keys are spelled by flagStr; with any other flag value the 'X' stays.
                    if(flagStr == Accidental.SHARP){
                        noteStr = "C#" + oc
                    } else if(flagStr == Accidental.FLAT){
                        noteStr = "Db" + oc
                    }
                }
                2-> {
                    noteStr = "D" + oc
                }
                3-> {
                    if(flagStr == Accidental.SHARP){
                        noteStr = "D#" + oc
                    } else if(flagStr == Accidental.FLAT){
                        noteStr = "Eb" + oc
                    }
                }
                4-> {
                    noteStr = "E" + oc
                }
                5-> {
                    noteStr = "F" + oc
                }
                6-> {
                    if(flagStr == Accidental.SHARP){
                        noteStr = "F#" + oc
                    } else if(flagStr == Accidental.FLAT){
                        noteStr = "Gb" + oc
                    }
                }
                7-> {
                    noteStr = "G" + oc
                }
                8-> {
                    if(flagStr == Accidental.SHARP){
                        noteStr = "G#" + oc
                    } else if(flagStr == Accidental.FLAT){
                        noteStr = "Ab" + oc
                    }
                }
                9-> {
                    noteStr = "A" + oc
                }
                10-> {
                    if(flagStr == Accidental.SHARP){
                        noteStr = "A#" + oc
                    } else if(flagStr == Accidental.FLAT){
                        noteStr = "Bb" + oc
                    }
                }
                11-> {
                    noteStr = "B" + oc
                }
            }
        }

        return noteStr
    } // voiceToString

    // 半音上のノート名を返す
    // 幹音から上げる場合は flagStr (シャープかフラット) で表記を選ぶ
    fun upHalfStep(note:String, flagStr: String):String{
        // Sharp and flat names always step to the natural above, and E and B step to F and C with
        // no octave change, so flagStr matters only for C, D, F, G and A.
        var upStepStr: String
        when(note){
            "C" -> {
                // For a natural whose upper neighbour is a black key, a flagStr that is neither
                // SHARP nor FLAT returns the note unchanged instead of a step.
                if(flagStr == Accidental.SHARP){
                    upStepStr = "C#"
                }else if(flagStr == Accidental.FLAT){
                    upStepStr = "Db"
                }else{
                    upStepStr = "C"
                }
            }
            "C#" -> upStepStr = "D"
            "Db" -> upStepStr = "D"
            "D" -> {
                if(flagStr == Accidental.SHARP){
                    upStepStr = "D#"
                }else if(flagStr == Accidental.FLAT){
                    upStepStr = "Eb"
                }else{
                    upStepStr = "D"
                }
            }
            "D#" -> upStepStr = "E"
            "Eb" -> upStepStr = "E"
            "E" -> upStepStr = "F"
            "F" -> {
                if(flagStr == Accidental.SHARP){
                    upStepStr = "F#"
                }else if(flagStr == Accidental.FLAT){
                    upStepStr = "Gb"
                }else{
                    upStepStr = "F"
                }
            }
            "F#" -> upStepStr = "G"
            "Gb" -> upStepStr = "G"
            "G" -> {
                if(flagStr == Accidental.SHARP){
                    upStepStr = "G#"
                }else if(flagStr == Accidental.FLAT){
                    upStepStr = "Ab"
                }else{
                    upStepStr = "G"
                }
            }
            "G#" -> upStepStr = "A"
            "Ab" -> upStepStr = "A"
            "A" -> {
                if(flagStr == Accidental.SHARP){
                    upStepStr = "A#"
                }else if(flagStr == Accidental.FLAT){
                    upStepStr = "Bb"
                }else{
                    upStepStr = "A"
                }
            }
            "A#" -> upStepStr = "B"
            "Bb" -> upStepStr = "B"
            "B" -> upStepStr = "C"
            else -> upStepStr = note
        }
        // Names outside the table, such as Cb or E#, come back unchanged.
        return upStepStr
    } // upHalfStep

    /**
     * Mirrors upHalfStep. C and F fall to the white keys B and E, black-key names fall to the
     * natural below, and D, E, G, A and B are respelled by flagStr, so ('E', FLAT) gives 'Eb'. An
     * unknown flag returns the natural itself, and an unknown name is returned as is.
     */
    fun downHalfStep(note:String, flagStr: String):String{
        var downStepStr: String
        when(note){
            "C" -> downStepStr = "B"
            "C#" -> downStepStr = "C"
            "Db" -> downStepStr = "C"
            "D" -> {
                if(flagStr == Accidental.SHARP){
                    downStepStr = "C#"
                }else if(flagStr == Accidental.FLAT){
                    downStepStr = "Db"
                }else{
                    downStepStr = "D"
                }
            }
            "D#" -> downStepStr = "D"
            "Eb" -> downStepStr = "D"
            "E" -> {
                if(flagStr == Accidental.SHARP){
                    downStepStr = "D#"
                }else if(flagStr == Accidental.FLAT){
                    downStepStr = "Eb"
                }else{
                    downStepStr = "E"
                }
            }
            "F" -> downStepStr = "E"
            "F#" -> downStepStr = "F"
            "Gb" -> downStepStr = "F"
            "G" -> {
                if(flagStr == Accidental.SHARP){
                    downStepStr = "F#"
                }else if(flagStr == Accidental.FLAT){
                    downStepStr = "Gb"
                }else{
                    downStepStr = "G"
                }
            }
            "G#" -> downStepStr = "G"
            "Ab" -> downStepStr = "G"
            "A" -> {
                if(flagStr == Accidental.SHARP){
                    downStepStr = "G#"
                }else if(flagStr == Accidental.FLAT){
                    downStepStr = "Ab"
                }else{
                    downStepStr = "A"
                }
            }
            "A#" -> downStepStr = "A"
            "Bb" -> downStepStr = "A"
            "B" -> {
                if(flagStr == Accidental.SHARP){
                    downStepStr = "A#"
                }else if(flagStr == Accidental.FLAT){
                    downStepStr = "Bb"
                }else{
                    downStepStr = "B"
                }
            }
            else -> downStepStr = note
        }
        return downStepStr
    } // downHalfStep

    // テンション表記を上下に重ねたHTML表記に置き換える
    fun makeAlter(symbolHtml:String?):String{
        // Works on the text qualityString produces: superscript pairs such as b9#5 and the plain
        // '69' are found and replaced by a span that puts one part over the other. A null input is
        // never searched and ends as the text 'null' through StringBuilder.append.
        var alteredHtml:String? = symbolHtml
        // These are the search patterns. Index i here must match index i in chart_S, since the
        // loop pairs them by position.
        val htmlSymbol = ArrayList<String>()
        htmlSymbol.add("<sup><small>b9b5</small></sup>")
        htmlSymbol.add("<sup><small>-9-5</small></sup>")
        htmlSymbol.add("<sup><small>b9#5</small></sup>")
        htmlSymbol.add("<sup><small>-9+5</small></sup>")
        htmlSymbol.add("<sup><small>#9b5</small></sup>")
        htmlSymbol.add("<sup><small>+9-5</small></sup>")
        htmlSymbol.add("<sup><small>#9#5</small></sup>")
        htmlSymbol.add("<sup><small>+9+5</small></sup>")
        htmlSymbol.add("69")

        // Each replacement puts the 9th or the 6 in sup and the 5th or the 9 in sub, followed by
        // three non-breaking spaces.
        val chart_S = ArrayList<String>()
        chart_S.add("<span class=\"subsup\"><small><sup>"+"b9"+"</sup><sub>"+"b5"+"</sub></small></span>&nbsp;&nbsp;&nbsp;")
        chart_S.add("<span class=\"subsup\"><small><sup>"+"-9"+"</sup><sub>"+"-5"+"</sub></small></span>&nbsp;&nbsp;&nbsp;")
        chart_S.add("<span class=\"subsup\"><small><sup>"+"b9"+"</sup><sub>"+"#5"+"</sub></small></span>&nbsp;&nbsp;&nbsp;")
        chart_S.add("<span class=\"subsup\"><small><sup>"+"-9"+"</sup><sub>"+"+5"+"</sub></small></span>&nbsp;&nbsp;&nbsp;")
        chart_S.add("<span class=\"subsup\"><small><sup>"+"#9"+"</sup><sub>"+"b5"+"</sub></small></span>&nbsp;&nbsp;&nbsp;")
        chart_S.add("<span class=\"subsup\"><small><sup>"+"+9"+"</sup><sub>"+"-5"+"</sub></small></span>&nbsp;&nbsp;&nbsp;")
        chart_S.add("<span class=\"subsup\"><small><sup>"+"#9"+"</sup><sub>"+"#5"+"</sub></small></span>&nbsp;&nbsp;&nbsp;")
        chart_S.add("<span class=\"subsup\"><small><sup>"+"+9"+"</sup><sub>"+"+5"+"</sub></small></span>&nbsp;&nbsp;&nbsp;")
        chart_S.add("<span class=\"subsup\"><small><sup>"+"6"+"</sup><sub>"+"9"+"</sub></small></span>&nbsp;&nbsp;&nbsp;")

        // 0..8 covers all nine pairs, so adding a pattern means widening this range. replace acts
        // on every occurrence, and no replacement text contains another pattern, so the order of
        // the pairs does not change the result. Example: 'm69' becomes 'm' plus the 6-over-9 span,
        // and '7<sup><small>b9#5</small></sup>' becomes '7' plus b9 over #5.
        for(i in 0..8){
            if(alteredHtml != null && htmlSymbol[i] in alteredHtml){
                alteredHtml = alteredHtml.replace(htmlSymbol[i], chart_S[i])
            }
        }
        return StringBuilder().append(alteredHtml).toString()
    } // makeAlter


    // ルート、コードクオリティ、ベース音からコードネームのHTML文字列を生成する
    // <small>など特殊フォントを使うのでHTMLコードとして処理を受け渡す
    fun getStringForChord(rootNote:String, chordQuality:String, bassNote:String, rhythmTag: String): String{
        var chordNameString: String
        // The glyph from getRhytmTag goes inside <big> before the root, or directly before '__'
        // for a rest.
        val rhytmTag: String = getRhytmTag(rhythmTag)
        // For a quality that qualityString does not know, the map is empty and symbol is null.
        // String concatenation then puts the text "null" into the name.
        val symbols:HashMap<String, String> = qualityString(chordQuality)
        val symbol = symbols.get("symbol_0")

        // A rest shows only the glyph and '__'; the root, the bass and the map's own 'rest' label
        // are all ignored.
        if(chordQuality == "rest"){
            chordNameString = rhytmTag + "__"
        } else {
            // Equal root and bass drop the slash. The check is plain string equality, so 'C#' and
            // 'Db' count as different. Example: root C, dom_7_b9, bass E and synco_8th give
            // '<big>〈C</big>7<sup><small>b9</small></sup>/E'.
            if(bassNote == rootNote){
                chordNameString = "<big>" + rhytmTag + rootNote + "</big>" + symbol
            } else {
                chordNameString = "<big>" + rhytmTag + rootNote + "</big>" + symbol + "/" + bassNote
            }

        }
        return chordNameString
    } // getStringForChord


    // getStringForChord と同じ文字列を Spanned に変換して返す
    fun getHtmlForChord(rootNote:String, chordQuality:String, bassNote:String, rhythmTag: String): Spanned{
        // Builds text identical to getStringForChord, step for step, so a change to one builder
        // must be made in the other or the two outputs drift apart.
        var chordAsHtmlString: String

        val rhytmTag: String = getRhytmTag(rhythmTag)

        val symbols:HashMap<String, String> = qualityString(chordQuality)
        val symbol = symbols.get("symbol_0")


        if(chordQuality == "rest"){
            chordAsHtmlString = rhytmTag + "__"
        } else {
            if(bassNote == rootNote){
                chordAsHtmlString = "<big>" + rhytmTag + rootNote + "</big>" + symbol
            } else {
                chordAsHtmlString = "<big>" + rhytmTag + rootNote + "</big>" + symbol + "/" + bassNote
            }

        }

        // Conversion to Spanned is left to RhinoUtil.fromHtml. makeAlter is not applied here, so
        // paired alterations stay as one superscript.
        return RhinoUtil.fromHtml(chordAsHtmlString)
    } // getHtmlForChord

    /**
     * Maps the four rhythm constants to bracket glyphs: 〈 and 《 for synco_8th and synco_16th, 〉
     * and 》 for delay_8th and delay_16th. Any other value, Rhythm.none included, yields the value
     * of Rhythm.none itself as the tag text.
     */
    private fun getRhytmTag(rhythmTag: String): String{
        var tag: String = Rhythm.none
        if(rhythmTag == Rhythm.synco_8th){ // 8分裏打ち
            tag = "〈"
        } else if(rhythmTag == Rhythm.synco_16th){
            tag = "《"
        } else if(rhythmTag == Rhythm.delay_8th){
            tag = "〉"
        } else if(rhythmTag == Rhythm.delay_16th){
            tag = "》"
        }
        return tag
    }


    /**
     * Repeated calls cycle none, then synco_8th, then synco_16th, then back to none. Any other
     * input, a delay tag included, goes to none, so calling this on a delayed chord clears the
     * delay instead of setting synco_8th.
     */
    fun switchSyncoTag(rhythmTag: String): String{
        var newTag: String = Rhythm.none
        if(rhythmTag ==  Rhythm.none){
            newTag = Rhythm.synco_8th
        } else if(rhythmTag ==  Rhythm.synco_8th){
            newTag = Rhythm.synco_16th
        } else {
            newTag = Rhythm.none
        }
        return newTag
    } // switchSyncoTag

    /**
     * Runs the same three-step cycle through delay_8th and delay_16th. A synco tag given here
     * resets to none, so the two cycles never mix.
     */
    fun switchDelayTag(rhythmTag: String): String{
        var newTag: String = Rhythm.none
        if(rhythmTag ==  Rhythm.none){
            newTag = Rhythm.delay_8th
        } else if(rhythmTag ==  Rhythm.delay_8th){
            newTag = Rhythm.delay_16th
        } else {
            newTag = Rhythm.none
        }
        return newTag
    } // switchDelayTag

    /**
     * Returns a fresh map with one entry under 'symbol_0', the HTML suffix that follows the root;
     * an unknown key gives an empty map. Labels use sup/small markup and plain digits, so
     * 'dom_7_b9s5' gives '7<sup><small>b9#5</small></sup>', which makeAlter can restack. 'aug_7',
     * 'bass' and 'nochord' have labels but are not in chordDisplay's groups.
     */
    fun qualityString(quality: String): HashMap<String, String> {
        var symbols: HashMap<String, String> = HashMap<String, String>()
        when(quality){
            "ma" -> symbols.put("symbol_0", "")
            "ma_6" -> symbols.put("symbol_0", "6")
            "ma_7" -> symbols.put("symbol_0", "M7")
            "ma_69" -> symbols.put("symbol_0", "69")
            "ma_a9" -> symbols.put("symbol_0", "<sup><small>add9</small></sup>")
            "ma_7_a13" -> symbols.put("symbol_0", "M7<sup><small>add13</small></sup>")
            "ma_7_s4" -> symbols.put("symbol_0", "M7<sup><small>sus4</small></sup>")
            "ma_7_b5" -> symbols.put("symbol_0", "M7<sup><small>b5</small></sup>")
            "ma_7_s5" -> symbols.put("symbol_0", "M7<sup><small>#5</small></sup>")
            "ma_7_s11" -> symbols.put("symbol_0", "M7<sup><small>#11</small></sup>")
            "ma_9" -> symbols.put("symbol_0", "M9")
            "ma_9_s11" -> symbols.put("symbol_0", "M9<sup><small>#11</small></sup>")
            "ma_13" -> symbols.put("symbol_0", "M13")
            "ma_13_s11" -> symbols.put("symbol_0", "M13<sup><small>#11</small></sup>")

            // miSeries:
            "mi" -> symbols.put("symbol_0", "m")
            "mi_6" -> symbols.put("symbol_0", "m6")
            "mi_7" -> symbols.put("symbol_0", "m7")
            "mi_9" -> symbols.put("symbol_0", "m9")
            "mi_7_a13" -> symbols.put("symbol_0", "m7<sup><small>add13</small></sup>")
            "mi_7_b5" -> symbols.put("symbol_0", "m7<sup><small>b5</small></sup>")
            "mi_9_b5" -> symbols.put("symbol_0", "m9<sup><small>b5</small></sup>")
            "mi_11_b5" -> symbols.put("symbol_0", "m11<sup><small>b5</small></sup>")
            "mi_11" -> symbols.put("symbol_0", "m11")
            "mi_13" -> symbols.put("symbol_0", "m13")
            "mi_7_b5_a11" -> symbols.put("symbol_0", "m7<sup><small>b5add11</small></sup>")
            "mi_a9" -> symbols.put("symbol_0", "m<sup><small>add9</small></sup>")
            "mi_7_s5" -> symbols.put("symbol_0", "m7<sup><small>+</small></sup>")
            "mi_s5" -> symbols.put("symbol_0", "m<sup><small>+</small></sup>")
            "mi_69" -> symbols.put("symbol_0", "m69")
            "mi_7_a11" -> symbols.put("symbol_0", "m7<sup><small>add11</small></sup>")
            "mi_ma7" -> symbols.put("symbol_0", "m<sup><small>M7</small></sup>")
            "mi_ma9" -> symbols.put("symbol_0", "m<sup><small>M9</small></sup>")
            "mi_7_b5b13" -> symbols.put("symbol_0", "m7<sup><small>b5b13</small></sup>")

            // dim / aug / power:
            "dim_7" -> symbols.put("symbol_0", "<sup>o</sup>7")
            "dim" -> symbols.put("symbol_0", "<small>dim</small>")
            "aug_7" -> symbols.put("symbol_0", "<sup><small>+</small></sup>7")

            "aug" -> symbols.put("symbol_0", "<sup>+</sup>")

            "aug_a9" -> symbols.put("symbol_0", "<sup>+add9</sup>")

            "po_a9" -> symbols.put("symbol_0", "5<sup><small>add9</small></sup>")
            "po" -> symbols.put("symbol_0", "5")

            // altSeries:
            "dom_7_s5" -> symbols.put("symbol_0", "7<sup><small>#5</small></sup>")
            "dom_7_b5" -> symbols.put("symbol_0", "7<sup><small>b5</small></sup>")
            "dom_7_s4" -> symbols.put("symbol_0", "7<small>sus</small>")
            "dom_7" -> symbols.put("symbol_0", "7")
            "dom_7_b9" -> symbols.put("symbol_0", "7<sup><small>b9</small></sup>")
            "dom_7_b9s5" -> symbols.put("symbol_0", "7<sup><small>b9#5</small></sup>")
            "dom_7_s9" -> symbols.put("symbol_0", "7<sup><small>#9</small></sup>")
            "dom_7_s9b13" -> symbols.put("symbol_0", "7<sup><small>#9b13</small></sup>")
            "altered" -> symbols.put("symbol_0", "7<small>alt</small>")
            "dom_7_s9s11" -> symbols.put("symbol_0", "7<sup><small>#9#11</small></sup>")
            "dom_7_s9b5" -> symbols.put("symbol_0", "7<sup><small>#9b5</small></sup>")
            "dom_7_b9s11" -> symbols.put("symbol_0", "7<sup><small>b9#11</small></sup>")
            "dom_7_s4_b9" -> symbols.put("symbol_0", "7<small>sus</small><sup><small>b9</small></sup>")
            "dom_7_b9b13" -> symbols.put("symbol_0", "7<sup><small>b9b13</small></sup>")
            "dom_13_b9" -> symbols.put("symbol_0", "13<sup><small>b9</small></sup>")
            "dom_13_s4_b9" -> symbols.put("symbol_0", "13<small>sus</small><sup><small>b9</small></sup>")
            "dom_7_s4_b9b13" -> symbols.put("symbol_0", "7<small>sus</small><sup><small>b9b13</small></sup>")
            "dom_9_b5" -> symbols.put("symbol_0", "9<sup><small>b5</small></sup>")
            "dom_9_s4" -> symbols.put("symbol_0", "9<small>sus</small>")
            "dom_9" -> symbols.put("symbol_0", "9")

            "dom_9_s5" -> symbols.put("symbol_0", "9<sup><small>#5</small></sup>")
            "dom_7_s9s5" -> symbols.put("symbol_0", "7<sup><small>#9#5</small></sup>")
            "dom_9_b13" -> symbols.put("symbol_0", "9<sup><small>b13</small></sup>")
            "dom_13_s9" -> symbols.put("symbol_0", "13<sup><small>#9</small></sup>")
            "dom_13" -> symbols.put("symbol_0", "13")
            "dom_7_s11" -> symbols.put("symbol_0", "7<sup><small>#11</small></sup>")
            "dom_9_s11" -> symbols.put("symbol_0", "9<sup><small>#11</small></sup>")
            "dom_13_s11" -> symbols.put("symbol_0", "13<sup><small>#11</small></sup>")
            "dom_13_s4" -> symbols.put("symbol_0", "13<small>sus</small>")
            "sus4" -> symbols.put("symbol_0", "<small>sus4</small>")
            "sus2" -> symbols.put("symbol_0", "<small>sus2</small>")
            "dom_9_s4_b13" -> symbols.put("symbol_0", "9<small>sus</small><sup><small>b13</small></sup>")
            "dom_7_b9b5" -> symbols.put("symbol_0", "7<sup><small>b9b5</small></sup>")

            "rest" -> symbols.put("symbol_0", "__")
            "bass" -> symbols.put("symbol_0", "bass")
            "nochord" -> symbols.put("symbol_0", "NC")
            else -> {}

        }
        // Within this class, callers read only the 'symbol_0' entry.
        return symbols
    } // qualityString
}

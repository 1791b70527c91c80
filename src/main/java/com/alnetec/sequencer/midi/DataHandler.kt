/*
 * Converts sequencer data between in-memory TreeMaps and the JSON or legacy text formats they are
 * stored in. Pattern maps go out through pattern_Map_Json and come back through pattern_Json_Map.
 * Each bar key maps to a string holding a second JSON object keyed by pitch, so reading needs two
 * parses. Loop and song settings are written with fixed type tags and read back with opt*
 * defaults. The legacy parsers (stringToSeqMap, stringToChordMap, stringToLoopListMap,
 * stringToSongMap) rebuild old text dumps. For loops, legacyloop_json turns the 0:0:0 settings bar
 * into a LoopInfor and wraps both parts as {LOOP_INFORS, PATTERN}, which the getters and
 * loop_Json_pattern_Map read back.
 */
package com.alnetec.sequencer.midi

import android.util.SparseArray
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.chaser.BarComparator
import com.alnetec.sequencer.chaser.DrumChaser
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.infor.LoopInfor
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.SongInfor
import com.alnetec.sequencer.note.Note
import com.alnetec.sequencer.rhythm.Division
import com.alnetec.sequencer.rhythm.MasterView
import org.json.JSONException
import org.json.JSONObject
import java.util.StringTokenizer
import java.util.TreeMap

/**
 * Holds no state besides the comparator, so calls do not depend on each other or on call order.
 */
class DataHandler {

    /**
     * Shared by every BarChaser-keyed TreeMap built here, so ordering and duplicate detection
     * follow BarComparator rather than equals; a second entry that compares equal replaces the
     * first.
     */
    private val barComparator: Comparator<BarChaser> = BarComparator()

    /**
     * Produces {barKey: "<inner JSON text>"} where the inner object is {pitch:
     * PlayInfor.toString()}. It round-trips through pattern_Json_Map only if those toString forms
     * are "int:int:int" for keys and six colon-separated ints for values.
     */
    fun pattern_Map_Json(pattern: TreeMap<BarChaser, SparseArray<PlayInfor>>): JSONObject {
        val jsonBase = JSONObject()
        for (entry in pattern) {
            val key = entry.key
            val value = entry.value
            val keyStr = key.toString()
            val jsonObject = JSONObject()
            // SparseArray is walked by index; keyAt gives the pitch that the next line uses to
            // fetch its PlayInfor.
            val size = value.size()
            for (i in 0..<size) {
                val pitch = value.keyAt(i)
                val playInfor = value[pitch]
                try {
                    jsonObject.put(pitch.toString(), playInfor.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            try {
                // The inner object goes in as a string, not a nested object, which is why
                // pattern_Json_Map parses each value again.
                jsonBase.put(keyStr, jsonObject.toString())
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return jsonBase
    }

    /**
     * The whole loop text must parse and must hold PATTERN as an object; either failure throws
     * JSONException out of this method, because nothing here catches it.
     */
    fun loop_Json_pattern_Map(loop: String): TreeMap<BarChaser, SparseArray<PlayInfor>> {
        val jsonBase = JSONObject(loop)
        val pattnetString = jsonBase.getJSONObject(JsonKeys.PATTERN)
        return pattern_Json_Map(pattnetString)
    }


    /**
     * Bar keys must be three colon-separated integers. Anything else throws NumberFormatException
     * or IndexOutOfBoundsException, which are not caught. Example: "2:1:0" gives BarChaser(2, 1,
     * 0).
     */
    fun pattern_Json_Map(patternJson: JSONObject): TreeMap<BarChaser, SparseArray<PlayInfor>> {
        val pattern = TreeMap<BarChaser, SparseArray<PlayInfor>>(this.barComparator)
        val barChasers = patternJson.keys()
        while (barChasers.hasNext()) {
            val barChaserStr = barChasers.next()
            val strs = barChaserStr.split(":")
            val barChaser =
                BarChaser(strs[0].trim().toInt(), strs[1].trim().toInt(), strs[2].trim().toInt())
            val playInforJson: String?
            var playJsonObject: JSONObject? = null
            try {
                playInforJson = patternJson.getString(barChaserStr)
                playJsonObject = JSONObject(playInforJson)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val pitch_PlayInfor = SparseArray<PlayInfor>()
            if (playJsonObject != null) {
                val pitchs = playJsonObject.keys()
                while (pitchs.hasNext()) {
                    val pitchStr = pitchs.next()
                    val pitch = pitchStr.toInt()
                    var play: String? = null
                    try {
                        play = playJsonObject.getString(pitchStr)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    if (play != null) {
                        // Each value needs six colon-separated ints in constructor order; fewer
                        // parts throw. Example: "100:240:0:240:64:0" gives PlayInfor(100, 240, 0,
                        // 240, 64, 0).
                        val datas = play.split(":")
                        val playInfor = PlayInfor(
                            datas[0].trim().toInt(),
                            datas[1].trim().toInt(),
                            datas[2].trim().toInt(),
                            datas[3].trim().toInt(),
                            datas[4].trim().toInt(),
                            datas[5].trim().toInt()
                        )
                        pitch_PlayInfor.put(pitch, playInfor)
                    }
                }
            }
            pattern.put(barChaser, pitch_PlayInfor)
        }
        return pattern
    }

    /**
     * Each value is "chord:type:slash:add", and trailing parts may be missing. Example: "F:mi"
     * gives ChordInfor("F", "mi", "", ""). A failed lookup leaves "", which splits to [""], giving
     * chord "" and type "ma".
     */
    fun chordList_Json_Map(chordJson: JSONObject): TreeMap<BarChaser, ChordInfor> {
        val chordList = TreeMap<BarChaser, ChordInfor>(this.barComparator)
        val barChasers = chordJson.keys()
        while (barChasers.hasNext()) {
            val barChaserStr = barChasers.next()
            var chordInforStr = ""
            try {
                chordInforStr = chordJson.getString(barChaserStr)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val data = barChaserStr.split(":")
            val barChaser = BarChaser(
                data[0].trim().toInt(),
                data[1].trim().toInt(),
                data[2].trim().toInt()
            )
            val chordInfor = chordInforStr.split(":")
            var chord = "C"
            var type = "ma"
            var slash = ""
            var add = ""
            // Each index is guarded on its own, so a short value keeps the defaults for every
            // later field.
            try {
                chord = chordInfor[0].trim()
            } catch (e: Exception) {
            }
            try {
                type = chordInfor[1].trim()
            } catch (e: Exception) {
            }
            try {
                slash = chordInfor[2].trim()
            } catch (e: Exception) {
            }
            try {
                add = chordInfor[3].trim()
            } catch (e: Exception) {
            }
            chordList.put(barChaser, ChordInfor(chord, type, slash, add))
        }
        return chordList
    }

    /**
     * Values are kept as raw strings; a key whose value cannot be read as a string maps to "".
     */
    fun loopList_Json_Map(loopJson: JSONObject): TreeMap<BarChaser, String> {
        val loopList = TreeMap<BarChaser, String>(this.barComparator)
        val barChasers = loopJson.keys()
        while (barChasers.hasNext()) {
            val barChaserStr = barChasers.next()
            var loop = ""
            try {
                loop = loopJson.getString(barChaserStr)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val data = barChaserStr.split(":")
            val barChaser = BarChaser(
                data[0].trim().toInt(),
                data[1].trim().toInt(),
                data[2].trim().toInt()
            )
            loopList.put(barChaser, loop)
        }
        return loopList
    }

    /**
     * No comparator is given, so DrumChaser must be Comparable or put throws ClassCastException.
     * Keys are "int:text:int", and the middle part stays a string.
     */
    fun drumLoopList_Json_Map(loopJson: JSONObject): TreeMap<DrumChaser, String> {
        val loopList = TreeMap<DrumChaser, String>()
        val drumChasers = loopJson.keys()
        while (drumChasers.hasNext()) {
            val drumChaserStr = drumChasers.next()
            var loop = ""
            try {
                loop = loopJson.getString(drumChaserStr)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val data = drumChaserStr.split(":")
            val drumChaser = DrumChaser(
                data[0].trim().toInt(),
                data[1].trim(),
                data[2].trim().toInt()
            )
            loopList.put(drumChaser, loop)
        }
        return loopList
    }

    /**
     * TYPE is always "loop" and INSTRUMENT is the current Sequencer.mainInst, not a value taken
     * from loopInfor.
     */
    fun putLoopinfor_Json(loopInfor: LoopInfor): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(JsonKeys.PROTOCOL, JsonKeys.CUR_PROTOCOL)
            jsonObject.put(JsonKeys.TYPE, "loop")
            jsonObject.put(JsonKeys.INSTRUMENT, Sequencer.mainInst)
            jsonObject.put(JsonKeys.LOOP_NAME, loopInfor.loopName)
            jsonObject.put(JsonKeys.SOUND_FONT, loopInfor.soundFont)
            jsonObject.put(JsonKeys.SAMPLE_CHORD, loopInfor.sampleChord)
            jsonObject.put(JsonKeys.SAMPLE_BAR, loopInfor.sampleBar)
            jsonObject.put(JsonKeys.BEAT_NUM, loopInfor.beatNum)
            jsonObject.put(JsonKeys.BEAT_VAL, loopInfor.beatVal)
            jsonObject.put(JsonKeys.BPM, loopInfor.BPM)
            jsonObject.put(JsonKeys.SUBDIVISION, loopInfor.subDivision)
            jsonObject.put(JsonKeys.SWING, loopInfor.swing)
            jsonObject.put(JsonKeys.HUMAN, loopInfor.human)
            jsonObject.put(JsonKeys.VOICING, loopInfor.voicing)
            jsonObject.put(JsonKeys.TOP_NOTE, loopInfor.topNote)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject
    }

    /**
     * Same layout as putLoopinfor_Json with TYPE "song"; instrument again comes from
     * Sequencer.mainInst.
     */
    fun putSonginfor_Json(songInfor: SongInfor): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(JsonKeys.PROTOCOL, JsonKeys.CUR_PROTOCOL)
            jsonObject.put(JsonKeys.TYPE, "song")
            jsonObject.put(JsonKeys.INSTRUMENT, Sequencer.mainInst)
            jsonObject.put(JsonKeys.TITLE, songInfor.title)
            jsonObject.put(JsonKeys.SOUND_FONT, songInfor.soundFont)
            jsonObject.put(JsonKeys.MASTER_VIEW, songInfor.masterView)
            jsonObject.put(JsonKeys.REAPEAT_BAR, songInfor.repeatBar)
            jsonObject.put(JsonKeys.BEAT_NUM, songInfor.beatNum)
            jsonObject.put(JsonKeys.BEAT_VAL, songInfor.beatVal)
            jsonObject.put(JsonKeys.BPM, songInfor.BPM)
            jsonObject.put(JsonKeys.SWING, songInfor.swing)
            jsonObject.put(JsonKeys.HUMAN, songInfor.human)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject
    }

    /**
     * Every field uses opt*, so missing or mistyped keys fall back to the defaults here. Arguments
     * must stay in LoopInfor's constructor order because they are passed by position.
     */
    fun getLoopInfor(inforJson: JSONObject): LoopInfor {

        val protocol = inforJson.optInt(JsonKeys.PROTOCOL, 0)
        val type = inforJson.optString(JsonKeys.TYPE, "loop")
        val instrument = inforJson.optString(JsonKeys.INSTRUMENT, Sequencer.mainInst)
        val loopName = inforJson.optString(JsonKeys.LOOP_NAME, "")
        var soundFont = inforJson.optString(JsonKeys.SOUND_FONT, Sequencer.soundFont)
        // The stored or default font name is always passed through RhinoUtil.checkSoundFont before
        // it reaches LoopInfor.
        soundFont = RhinoUtil.checkSoundFont(soundFont)
        val sampleChord = inforJson.optString(JsonKeys.SAMPLE_CHORD, "C:ma:C")
        val sampleBar = inforJson.optInt(JsonKeys.SAMPLE_BAR, 1)
        val beatNum = inforJson.optInt(JsonKeys.BEAT_NUM, 4)
        val beatVal = inforJson.optInt(JsonKeys.BEAT_VAL, 4)
        val bpm = inforJson.optInt(JsonKeys.BPM, 120)
        val subDivision = inforJson.optInt(JsonKeys.SUBDIVISION, Division.sixteen)
        val swing = inforJson.optInt(JsonKeys.SWING, 0)
        val human = inforJson.optInt(JsonKeys.HUMAN, 0)
        val voicing = inforJson.optInt(JsonKeys.VOICING, 0)
        val topNote = inforJson.optInt(JsonKeys.TOP_NOTE, Note.G_4)

        return LoopInfor(
            protocol,
            type,
            instrument,
            loopName,
            soundFont,
            sampleChord,
            sampleBar,
            beatNum,
            beatVal,
            bpm,
            subDivision,
            swing,
            human,
            voicing,
            topNote
        )
    }

    /**
     * Same pattern as getLoopInfor. The type defaults to "Song", the master view to
     * MasterView.V_1, and the repeat bar to 4; the master view is not checked with
     * checkMasterView.
     */
    fun getSongInfor(inforJson: JSONObject): SongInfor {

        val protocol = inforJson.optInt(JsonKeys.PROTOCOL, 0)
        val type = inforJson.optString(JsonKeys.TYPE, "Song")
        val instrument = inforJson.optString(JsonKeys.INSTRUMENT, Sequencer.mainInst)
        val title = inforJson.optString(JsonKeys.TITLE, "")
        var soundFont = inforJson.optString(JsonKeys.SOUND_FONT, Sequencer.soundFont)
        soundFont = RhinoUtil.checkSoundFont(soundFont)
        val masterView = inforJson.optString(JsonKeys.MASTER_VIEW, MasterView.V_1)
        val repeatBar = inforJson.optInt(JsonKeys.REAPEAT_BAR, 4)
        val beatNum = inforJson.optInt(JsonKeys.BEAT_NUM, 4)
        val beatVal = inforJson.optInt(JsonKeys.BEAT_VAL, 4)
        val bpm = inforJson.optInt(JsonKeys.BPM, 120)
        val swing = inforJson.optInt(JsonKeys.SWING, 0)
        val human = inforJson.optInt(JsonKeys.HUMAN, 0)

        return SongInfor(
            protocol,
            type,
            instrument,
            title,
            soundFont,
            masterView,
            repeatBar,
            beatNum,
            beatVal,
            bpm,
            swing,
            human
        )
    }

    /**
     * Reads one int from the LOOP_INFORS object of a full loop JSON. Only five keys are
     * recognised, each with its own default (TOP_NOTE defaults to 72). Any other key, malformed
     * JSON or a missing LOOP_INFORS returns 0.
     */
    fun getIntInforFromLoop(loop: String, jsonKeys: String): Int {

        try {

            val jsonObjectAll = JSONObject(loop)
            val loopInfor = jsonObjectAll.getJSONObject(JsonKeys.LOOP_INFORS)

            if (jsonKeys == JsonKeys.SAMPLE_BAR) {
                return loopInfor.optInt(jsonKeys, 1)
            } else if (jsonKeys == JsonKeys.SUBDIVISION) {
                return loopInfor.optInt(jsonKeys, Division.sixteen)
            } else if (jsonKeys == JsonKeys.VOICING) {
                return loopInfor.optInt(jsonKeys, 0)
            } else if (jsonKeys == JsonKeys.TOP_NOTE) {
                return loopInfor.optInt(jsonKeys, 72)
            } else if (jsonKeys == JsonKeys.BEAT_NUM) {
                return loopInfor.optInt(jsonKeys, 4)
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return 0
    }

    /**
     * LOOP_NAME may be absent and returns ""; any other key must exist, otherwise getString throws
     * and the catch also returns "", as it does for bad JSON.
     */
    fun getStringInforFromLoop(loop: String, jsonKeys: String): String {
        var jsonObjectAll: JSONObject? = null
        try {
            jsonObjectAll = JSONObject(loop)
            val loopInfor = jsonObjectAll.getJSONObject(JsonKeys.LOOP_INFORS)
            if (jsonKeys == JsonKeys.LOOP_NAME) {
                return loopInfor.optString(jsonKeys, "")
            }

            return loopInfor.getString(jsonKeys)
        } catch (e: JSONException) {
            e.printStackTrace()
            return ""
        }
    }

    /**
     * Parses the legacy text form "{a:b:c={p=v:d:s:e:pan:voice, ...}, ...}". lastIndex is taken on
     * the untrimmed text, while the substring is cut from the trimmed text.
     */
    private fun stringToSeqMap(pattern: String): TreeMap<BarChaser, SparseArray<PlayInfor>> {
        val seqMap = TreeMap<BarChaser, SparseArray<PlayInfor>>(this.barComparator)
        val lastIndex = pattern.lastIndexOf("}")
        var trimmedNewSeq = pattern.trim()
        // Drops the outer "{" and the last two characters, the inner and outer "}". Example:
        // "{0:0:0={60=1:2:3:4:5:6}}" leaves "0:0:0={60=1:2:3:4:5:6".
        trimmedNewSeq = trimmedNewSeq.substring(1, lastIndex - 1)
        // Splitting on "}," separates bars, because every bar but the last ends with "}" followed
        // by a comma.
        for (line in trimmedNewSeq.split("},")) {
            val start = 0
            val end = line.indexOf("=")
            var subTokens = line.substring(start, end).split(":")
            val barChaser = BarChaser(
                filterData(subTokens[0].trim()).toInt(),
                filterData(
                    subTokens[1].trim()).toInt(), filterData(
                    subTokens[2].trim()).toInt()
            )
            // end + 2 skips "={". The rest is split on "," into "pitch=fields" items, so field
            // values cannot contain commas.
            subTokens = line.substring(end + 2).split(",")
            val bar = SparseArray<PlayInfor>()
            for (s in subTokens) {
                val sequence = s.trim()
                val tokenizer = StringTokenizer(sequence)
                // Two "=" tokens give the pitch and the colon-joined fields; a missing "=" throws
                // NoSuchElementException.
                val pitch = tokenizer.nextToken("=")
                val playInforStr = tokenizer.nextToken("=")
                val pitchKey = pitch.toInt()
                val inforStr = playInforStr.split(":")
                var velocity = 0
                var duration = 0
                var start_0 = 0
                var end_0 = 0
                var pan = 0
                var voice = 0
                // Each field is parsed in its own try, so a missing or non-numeric field becomes 0
                // while later fields are still read. Example: "90:120" gives PlayInfor(90, 120, 0,
                // 0, 0, 0).
                try {
                    velocity = filterData(inforStr[0].trim()).toInt()
                } catch (e: Exception) {
                }
                try {
                    duration = filterData(inforStr[1].trim()).toInt()
                } catch (e: Exception) {
                }
                try {
                    start_0 = filterData(inforStr[2].trim()).toInt()
                } catch (e: Exception) {
                }
                try {
                    end_0 = filterData(inforStr[3].trim()).toInt()
                } catch (e: Exception) {
                }
                try {
                    pan = filterData(inforStr[4].trim()).toInt()
                } catch (e: Exception) {
                }
                try {
                    voice = filterData(inforStr[5].trim()).toInt()
                } catch (e: Exception) {
                }
                val playInfor = PlayInfor(velocity, duration, start_0, end_0, pan, voice)
                bar.put(pitchKey, playInfor)
            }
            seqMap[barChaser] = bar
        }
        return seqMap
    }

    fun stringToChordMap(chordMapStr: String): TreeMap<BarChaser, ChordInfor> {
        val chordMap = TreeMap<BarChaser, ChordInfor>(this.barComparator)
        // Strips the first and last character, the enclosing braces, before splitting entries on
        // ",". An empty map, "{}", gives an empty result.
        val trimmedChordMap = chordMapStr.substring(1, chordMapStr.length - 1)
        if (trimmedChordMap.isBlank()) return chordMap
        for (chordRaw in trimmedChordMap.split(",")) {
            val chord = chordRaw.trim()
            val chodeToken = StringTokenizer(chord)
            // Entry form is "a:b:c=chord:type[:slash[:add]]". Unlike slash and add, type is not
            // guarded, so an entry without it throws.
            val barChaserStr = chodeToken.nextToken("=")
            val chordInforStr = chodeToken.nextToken("=")
            val tokens = barChaserStr.split(":")
            val barChaser = BarChaser(
                tokens[0].trim().toInt(),
                tokens[1].trim().toInt(),
                tokens[2].trim().toInt()
            )
            val chordNames = chordInforStr.split(":")
            val chordName = chordNames[0].trim()
            val type = chordNames[1].trim()
            var slash = ""
            var add = ""
            try {
                slash = chordNames[2].trim()
            } catch (e: Exception) {
            }
            try {
                add = chordNames[3].trim()
            } catch (e: Exception) {
            }
            chordMap.put(barChaser, ChordInfor(chordName, type, slash, add))
        }
        return chordMap
    }

    fun stringToLoopListMap(loopListMapStr: String): TreeMap<BarChaser, String> {
        val loopListMap = TreeMap<BarChaser, String>(this.barComparator)
        // Strings of five characters or fewer, such as "{}", give an empty map.
        if (loopListMapStr.length > 5) {
            val trimmedLoopListStr = loopListMapStr.substring(1, loopListMapStr.length - 1)
            // Entries end with "#", and "#," separates them; only the last entry keeps its
            // trailing "#".
            for (subLine in trimmedLoopListStr.split("#,")) {
                // Each entry reads "bar:beat:tick=legacyLoop#loopName:soundFont"
                var start = 0
                var end = subLine.indexOf("=")
                val barChaserStr = subLine.substring(start, end).trim()
                start = end + 1
                // The first "#" ends the legacy loop text, so that text must not contain "#".
                end = subLine.indexOf("#")
                val loopStr = subLine.substring(start, end).trim()
                start = end + 1
                end = subLine.length
                var restStr = subLine.substring(start, end).trim()
                // Removes the "#" left on the final entry, which the "#," split does not consume.
                restStr = restStr.replace("#", "")
                val tokenizer = StringTokenizer(restStr)

                // loopName and soundFont cannot contain ":"; if either token is missing,
                // NoSuchElementException is thrown.
                val loopName = tokenizer.nextToken(":")
                val soundFont = tokenizer.nextToken(":")
                val tokens = barChaserStr.split(":")
                val barChaser = BarChaser(
                    tokens[0].trim().toInt(),
                    tokens[1].trim().toInt(),
                    tokens[2].trim().toInt()
                )

                // The stored value is the converted JSON string, not the legacy text.
                loopListMap.put(barChaser, legacyloop_json(loopStr, loopName, soundFont))
            }
        }
        return loopListMap
    }

    /**
     * The bar at 0:0:0 must exist with entries at pitches 0 and 1. The !! throws if the bar is
     * absent, and a missing pitch entry fails when its fields are read.
     */
    fun legacyloop_json(legacayLoop: String, loopName: String, soundFont: String?): String {
        val fontTitle = RhinoUtil.checkSoundFont(soundFont)
        val oldMap = stringToSeqMap(legacayLoop)
        // Legacy loops keep their settings in the bar at 0:0:0
        val barChaser = BarChaser(0, 0, 0)
        val detailBar = oldMap.get(barChaser)
        val beat = detailBar!!.get(0)
        val velocity = beat.velocity
        val duration = beat.duration
        val start = beat.start
        val chord = detailBar.get(1)
        val bpm = chord.velocity
        val lowTune = chord.duration
        val topTune = detailBar.get(1).end
        val swing = chord.start


        // Removed before encoding so the settings bar is not written into PATTERN as notes.
        oldMap.remove(barChaser)

        // Arguments go by position into LoopInfor. Pitch 0's velocity, duration and start become
        // sampleBar, beatNum and BPM, and beatVal is fixed at 4. Pitch 1's velocity, duration and
        // start become subDivision, swing and human. Pitch 1's end becomes the sample chord
        // through intToChord.
        val loopInfor = LoopInfor(
            JsonKeys.CUR_PROTOCOL,
            "loop",
            Sequencer.mainInst,
            loopName,
            fontTitle,
            intToChord(topTune),
            velocity,
            duration,
            4,
            start,
            bpm,
            lowTune,
            swing,
            0,
            Note.G_4
        )

        // Gives {LOOP_INFORS: {...}, PATTERN: {...}}, the shape that getIntInforFromLoop,
        // getStringInforFromLoop and loop_Json_pattern_Map read. A put failure leaves the object
        // partly filled rather than throwing.
        val newAllString = JSONObject()
        val newLoopInforStr = putLoopinfor_Json(loopInfor)
        val newPatternStr = pattern_Map_Json(oldMap)
        try {
            newAllString.put(JsonKeys.LOOP_INFORS, newLoopInforStr)
            newAllString.put(JsonKeys.PATTERN, newPatternStr)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return newAllString.toString()
    }

    /**
     * Only 3 and 2 change the chord type. Example: pitch 1's end of 2 gives "C:mi:C", while 0, 1
     * and every other value give "C:ma:C".
     */
    private fun intToChord(chordInt: Int): String {
        return when (chordInt) {
            3 -> "C:dom_7:C"
            0, 1 -> "C:ma:C"
            2 -> "C:mi:C"
            else -> "C:ma:C"
        }
    }

    /**
     * Removes every brace, bracket, colon and comma, so stray delimiters left by splitting do not
     * break toInt. Example: "{12" becomes "12", "0]" becomes "0".
     */
    fun filterData(string: String): String {
        return string.replace("{", "").replace("}", "")
            .replace("[", "").replace("]", "").replace(":", "")
            .replace(",", "")
    }

    /**
     * Case-sensitive exact match against the four listed strings; anything else, including "V_1",
     * returns false.
     */
    fun checkMasterView(str: String): Boolean {
        return if ((str == "v_1" || str == "v_4" || str == "v_8" || str == "v_16")) {
            true
        } else {
            false
        }
    }

    fun stringToSongMap(mapStr: String): TreeMap<DrumChaser, String> {

        val lastIndex = mapStr.lastIndexOf("}")
        val trimedSeq = mapStr.trim()
        // Index 2 skips a leading "{[" and lastIndex drops the final "}". Entries are then split
        // on ", [", so each starts with "group:name:midi:loopName:soundFont]". An empty map, "{}",
        // gives an empty result.
        if (lastIndex < 2) return TreeMap()
        val trimmedNewSeq = trimedSeq.substring(2, lastIndex)
        val seqMap = TreeMap<DrumChaser, String>()
        for (bar in trimmedNewSeq.split(", [")) {
            val start = 0
            // Each entry looks like "group:name:midi:loopName:soundFont] <legacy loop>". end is
            // the first "]", and end + 2 skips "] " to reach the loop text.
            val end = bar.indexOf("]")
            val barInfor = bar.substring(start, end).trim()
            val infors = barInfor.split(":")
            // group and midi must be integers after filterData; name, loopName and soundFont stay
            // text with delimiters stripped.
            val group = filterData(infors[0]).toInt()
            val name = filterData(infors[1])
            val midi = filterData(infors[2]).toInt()
            val loopName = filterData(infors[3])
            val soundFont = filterData(infors[4])
            val drumChaser = DrumChaser(group, name, midi)
            val trimmedBar = bar.substring(end + 2).trim()
            // Each drum loop is converted by legacyloop_json, so the same 0:0:0 settings bar is
            // required. The map orders DrumChaser keys by their natural ordering.
            val loop = legacyloop_json(trimmedBar, loopName, soundFont)
            seqMap[drumChaser] = loop
        }
        return seqMap
    }
}

/*
 * Turns a chord, given as a root name and a quality string, into a guitar voicing: an IntArray of
 * MIDI pitches from the low string s6 at index 0 up to s1 at index 5, with MUTE (-100) on unplayed
 * strings. The init block builds lookup tables once: fixed open shapes, moveable shapes rooted on
 * C (root on s5) and on G (root on s6), and Top 4 and Mid 4 interval shapes made from chord
 * formulas. dispatchVoicing then routes each chord to one style method. Each style falls back when
 * its table has no match: open goes to moveable, moveable and the four-string styles go to the
 * formula-based otherVoicing, and big band and jazz go to moveable. The instance keeps the
 * previous root, top, middle and bass pitches between calls, so each result depends on the chords
 * voiced before it.
 */
package com.alnetec.sequencer.voicing

import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.Degree
import com.alnetec.sequencer.note.Note
import com.alnetec.sequencer.note.NoteFinder
import com.alnetec.sequencer.note.NoteHandler
import java.util.Arrays
import java.util.Collections
import kotlin.math.abs

class GuitarVoicing {
    /**
     * Open shapes keyed "root:quality" such as "C:ma", plus the "nut" entry; every value is an
     * absolute pitch per string. getBasic_Open fills it; openVoicing either returns an entry or
     * transposes one.
     */
    private lateinit var openVoicing: HashMap<String?, IntArray>
    /**
     * Moveable shapes keyed "C:quality" (root on s5, from getBasic_Root_5) and "G:quality" (root
     * on s6, from getBasic_Root_6), plus "nut". moveableVoicing transposes them from C or G to the
     * requested root.
     */
    private lateinit var moveVoicing: HashMap<String?, IntArray>
    /**
     * For each quality name, a list of four-note shapes on s4 to s1 that hold offsets from the
     * root, not pitches; top4Voicing adds a root pitch to them. List order decides which shape
     * wins a tie.
     */
    private lateinit var top4Voicing: HashMap<String?, ArrayList<IntArray>?>
    /**
     * Same layout as top4Voicing, one string lower (s5 to s2); read by mid4Voicing.
     */
    private lateinit var mid4Voicing: HashMap<String?, ArrayList<IntArray>?>
    /**
     * Positions inside a formula array from which getFormula_C and getFormula_G read the third,
     * fifth, seventh, ninth, eleventh and thirteenth; init sets them to 1 through 6.
     */
    private val degree3Index: Int
    private val degree5Index: Int
    private val degree7Index: Int
    private val degree9Index: Int
    private val degree11Index: Int
    private val degree13Index: Int
    /**
     * getFormula from this object supplies the interval arrays behind the Top 4 and Mid 4 tables
     * and behind otherVoicing.
     */
    private val chordVoicing = ChordVoicing()
    /**
     * root_num takes a root name and the previous root pitch and yields the pitch used for the new
     * root; chordDisplay supplies the chord names for which the Top 4 and Mid 4 tables are built.
     */
    private val noteHandler = NoteHandler()
    /**
     * getDistance supplies the semitone shift that moveableVoicing passes to transpose, from the C
     * or G table root to the chord root.
     */
    private val keyFinder = NoteFinder()
    /**
     * Last root pitch chosen. It is passed back into root_num as context and updated by
     * powerVoicing, moveableVoicing and otherVoicing. Through moveableVoicing it also decides
     * which table root, C or G, is tried first.
     */
    private var preRootNum = Note.A_2

    // MIDI pitches of the open strings, low to high
    private val nut = intArrayOf(40, 45, 50, 55, 59, 64)
    /**
     * s1 pitch of the last Top 4 voicing. The next Top 4 chord prefers a shape whose s1 lies
     * within 2 semitones of it, and otherwise takes the nearest one.
     */
    private var preTopNote = 69
    /**
     * s2 pitch of the last Mid 4 voicing; it plays the same role for mid4Voicing that preTopNote
     * plays for Top 4.
     */
    private var preMidNote = 64
    /**
     * s6 bass pitch of the last big band or jazz voicing. Both styles share it and choose the
     * shape whose bass lies nearest to it.
     */
    private var preLowNote = Note.G_2
    /**
     * Index of the root inside a formula array, read by getFormula_C and getFormula_G.
     */
    private var rootIndex = 0

    /**
     * The "po" check runs first, so any quality containing "po" goes to powerVoicing whatever
     * curVoicing is. A mode id that matches no constant gets the open voicing. The nullable return
     * comes only from openVoicing, which returns some table entries by direct map lookup.
     */
    fun dispatchVoicing(chordInfor: ChordInfor, curVoicing: Int): IntArray? {
        if (chordInfor.quality.contains("po")) {
            return this.powerVoicing(chordInfor)
        }
        if (curVoicing == OPEN) {
            return this.openVoicing(chordInfor)
        }
        if (curVoicing == POWER) {
            return this.powerVoicing(chordInfor)
        }
        if (curVoicing == MOVE) {
            return this.moveableVoicing(chordInfor)
        }
        if (curVoicing == TOP4) {
            return this.top4Voicing(chordInfor)
        }
        if (curVoicing == MID4) {
            return this.mid4Voicing(chordInfor)
        }
        if (curVoicing == BIG) {
            return this.bigVoicing(chordInfor)
        }
        return if (curVoicing == JAZZ) {
            this.jazzVoicing(chordInfor)
        } else this.openVoicing(chordInfor)
    }

    /**
     * Builds openVoicing. The first five shapes add fret numbers to nut, so their entries are
     * absolute pitches: C:ma from 40,45,50,55,59,64 with frets MUTE,3,2,0,1,0 becomes
     * MUTE,48,52,55,60,64. Later calls edit those shapes by key, so each base shape must be added
     * before any shape derived from it, because makeVoicing skips a shape whose reference is
     * missing.
     */
    private fun getBasic_Open() {
        this.openVoicing = HashMap()
        // Must be stored before anything else, because every call with reference "nut" copies this
        // row.
        this.openVoicing["nut"] = nut
        this.makeVoicing(
            this.openVoicing,
            "C",
            "ma",
            "nut",
            intArrayOf(s6, s5, s4, s3, s2, s1),
            intArrayOf(MUTE, 3, 2, 0, 1, 0)
        )
        this.makeVoicing(
            this.openVoicing,
            "A",
            "ma",
            "nut",
            intArrayOf(s6, s5, s4, s3, s2, s1),
            intArrayOf(MUTE, 0, 2, 2, 2, 0)
        )
        this.makeVoicing(
            this.openVoicing,
            "G",
            "ma",
            "nut",
            intArrayOf(s6, s5, s4, s3, s2, s1),
            intArrayOf(3, 2, 0, 0, 0, 3)
        )
        this.makeVoicing(
            this.openVoicing,
            "E",
            "ma",
            "nut",
            intArrayOf(s6, s5, s4, s3, s2, s1),
            intArrayOf(0, 2, 2, 1, 0, 0)
        )
        // A fret of -2 lowers the open 40 on s6 to 38 rather than muting it; only values below -20
        // mute a string.
        this.makeVoicing(
            this.openVoicing,
            "D",
            "ma",
            "nut",
            intArrayOf(s6, s5, s4, s3, s2, s1),
            intArrayOf(-2, 0, 0, 2, 3, 2)
        )
        // Reference "ma" resolves to the same root's major, here "A:ma" (MUTE,45,52,57,61,64); -1
        // on s2 turns 61 into 60.
        this.makeVoicing(this.openVoicing, "A", "mi", "ma", intArrayOf(s2), intArrayOf(-1))
        this.makeVoicing(this.openVoicing, "E", "mi", "ma", intArrayOf(s3), intArrayOf(-1))
        this.makeVoicing(this.openVoicing, "D", "mi", "ma", intArrayOf(s1), intArrayOf(-1))
        // +3 on s3 raises C:ma's 55 to 58, giving MUTE,48,52,58,60,64.
        this.makeVoicing(this.openVoicing, "C", "dom_7", "ma", intArrayOf(s3), intArrayOf(3))
        this.makeVoicing(this.openVoicing, "A", "dom_7", "ma", intArrayOf(s3), intArrayOf(-2))
        this.makeVoicing(this.openVoicing, "G", "dom_7", "ma", intArrayOf(s1), intArrayOf(-2))
        this.makeVoicing(this.openVoicing, "E", "dom_7", "ma", intArrayOf(s4), intArrayOf(-2))
        this.makeVoicing(this.openVoicing, "D", "dom_7", "ma", intArrayOf(s2), intArrayOf(-2))

        // The diminished shapes start again from nut rather than from a major shape.
        this.makeVoicing(
            this.openVoicing,
            "F",
            "dim_7",
            "nut",
            intArrayOf(s6, s5, s4, s3, s2, s1),
            intArrayOf(1, MUTE, 0, 1, 0, MUTE)
        )
        this.makeVoicing(
            this.openVoicing,
            "A",
            "dim_7",
            "nut",
            intArrayOf(s6, s5, s4, s3, s2, s1),
            intArrayOf(MUTE, 0, 1, 2, 1, 2)
        )
        this.makeVoicing(
            this.openVoicing,
            "B",
            "dim_7",
            "nut",
            intArrayOf(s6, s5, s4, s3, s2, s1),
            intArrayOf(MUTE, 2, 3, 1, 3, MUTE)
        )
    }

    /**
     * Looks up an open shape by "root:quality" with sharps spelled as flats. A chord that is not
     * stored is made from a stored shape: single strings are edited, where each semitone equals
     * one fret on that string, and then every sounding string is transposed. Any key without a
     * case goes to moveableVoicing. The matched cases leave preRootNum unchanged.
     */
    private fun openVoicing(chordInfor: ChordInfor): IntArray? {
        val chordKey = convert_Sharp_Flat(chordInfor.root) + ":" + chordInfor.quality
        when (chordKey) {
            "Db:ma" -> {
                // transpose returns a new array, so the stored C:ma is not altered.
                return this.transpose(this.openVoicing["C:ma"], 1)
            }

            "Eb:ma_6" -> {
                // copyOpenVoicing gives a private copy, so the edits below never reach the table.
                // From MUTE,48,52,55,60,64, s3 rises to 57 and s1 is muted; moving up 3 then gives
                // MUTE,51,55,60,63,MUTE.
                var composition = this.copyOpenVoicing("C:ma")
                composition[s3] += 2
                composition[s1] = MUTE
                composition = transpose(composition, 3)
                return composition
            }

            "Db:ma_6" -> {
                var composition = this.copyOpenVoicing("C:ma")
                composition[s3] += 2
                composition[s1] = MUTE
                composition = this.transpose(composition, 1)
                return composition
            }

            "F:ma_6" -> {
                // E:ma is 40,47,52,56,59,64. With s5 muted and s2 raised to 61, moving up one
                // gives 41,MUTE,53,57,62,65.
                var composition = this.copyOpenVoicing("E:ma")
                composition[s5] = MUTE
                composition[s2] += 2
                composition = this.transpose(composition, 1)
                return composition
            }

            "E:ma_6" -> {
                // Raising s2 of E:ma by 2 turns 59 into 61, and the open low string stays.
                val composition = this.copyOpenVoicing("E:ma")
                composition[s2] += 2
                return composition
            }

            "A:ma_6" -> {
                // A:ma is MUTE,45,52,57,61,64; s1 rises from 64 to 66.
                var composition = this.copyOpenVoicing("A:ma")
                composition[s1] += 2
                return composition
            }

            "Bb:ma_6" -> {
                var composition = this.copyOpenVoicing("A:ma")
                composition[s1] += 2
                composition = this.transpose(composition, 1)
                return composition
            }

            "G:ma_6" -> {
                // G:ma is 43,47,50,55,59,67; lowering s1 by 3 gives 64.
                var composition = this.copyOpenVoicing("G:ma")
                composition[s1] -= 3
                return composition
            }

            "Gb:ma_6" -> {
                var composition = this.copyOpenVoicing("E:ma")
                composition[s5] = MUTE
                composition[s2] += 2
                composition = this.transpose(composition, 2)
                return composition
            }

            "D:ma_6" -> {
                // D:ma is 38,45,50,57,62,66; s2 drops from 62 to 59.
                var composition = this.copyOpenVoicing("D:ma")
                composition[s2] -= 3
                return composition
            }

            "B:ma_6" -> {
                var composition = this.copyOpenVoicing("A:ma")
                composition[s1] += 2
                composition = this.transpose(composition, 2)
                return composition
            }

            "C:ma_6" -> {
                var composition = this.copyOpenVoicing("C:ma")
                composition[s3] += 2
                return composition
            }

            "Eb:ma" -> {
                // Moving C:ma up 3 gives MUTE,51,55,58,63,67.
                return this.transpose(this.openVoicing["C:ma"], 3)
            }

            "C:ma_7" -> {
                // s2 of C:ma is lowered from 60 to 59.
                var composition = this.copyOpenVoicing("C:ma")
                composition[s2] -= 1
                return composition
            }

            "Db:ma_7" -> {
                var composition = this.copyOpenVoicing("C:ma")
                composition[s2] -= 1
                composition = this.transpose(composition, 1)
                return composition
            }

            "G:ma_7" -> {
                var composition = this.copyOpenVoicing("G:ma")
                composition[s1] -= 1
                return composition
            }

            "E:ma_7" -> {
                // From E:ma's 40,47,52,56,59,64, s4 becomes 51 and s1 is muted.
                var composition = this.copyOpenVoicing("E:ma")
                composition[s4] -= 1
                composition[s1] = MUTE
                return composition
            }

            "F:ma_7" -> {
                var composition = this.copyOpenVoicing("E:ma")
                composition[s5] = MUTE
                composition[s4] -= 1
                composition[s1] = MUTE
                composition = this.transpose(composition, 1)
                return composition
            }

            "Gb:ma_7" -> {
                var composition = this.copyOpenVoicing("E:ma")
                composition[s5] = MUTE
                composition[s4] -= 1
                composition[s1] = MUTE
                composition = this.transpose(composition, 2)
                return composition
            }
            "B:ma_7" -> {
                var composition = this.copyOpenVoicing("A:ma")
                composition[s3] -= 1
                composition = this.transpose(composition, 2)
                return composition
            }

            "Bb:ma_7" -> {
                var composition = this.copyOpenVoicing("A:ma")
                composition[s3] -= 1
                composition = this.transpose(composition, 1)
                return composition
            }

            "A:ma_7" -> {
                var composition = this.copyOpenVoicing("A:ma")
                composition[s3] -= 1
                return composition
            }

            "D:ma_7" -> {
                var composition = this.copyOpenVoicing("D:ma")
                composition[s2] -= 1
                return composition
            }

            "Db:mi_7" -> {
                // A:mi is MUTE,45,52,57,60,64. Lowering s3 by 2 gives 55, and the whole shape then
                // moves up 4.
                var composition = this.copyOpenVoicing("A:mi")
                composition[s3] -= 2
                composition = this.transpose(composition, 4)
                return composition
            }

            "Ab:mi_7" -> {
                // E:mi is 40,47,52,55,59,64; s4 drops by 2 to 50.
                var composition = this.copyOpenVoicing("E:mi")
                composition[s4] -= 2
                composition = this.transpose(composition, 4)
                return composition
            }

            "Bb:mi_7" -> {
                var composition = this.copyOpenVoicing("A:mi")
                composition[s3] -= 2
                composition = this.transpose(composition, 1)
                return composition
            }

            "A:mi_7" -> {
                val composition = this.copyOpenVoicing("A:mi")
                composition[s3] -= 2
                return composition
            }

            "C:mi_7" -> {
                var composition = this.copyOpenVoicing("A:mi")
                composition[s3] -= 2
                composition = this.transpose(composition, 3)
                return composition
            }

            "Gb:mi_7" -> {
                var composition = this.copyOpenVoicing("E:mi")
                composition[s4] -= 2
                composition = this.transpose(composition, 2)
                return composition
            }

            "E:mi_7" -> {
                val composition = this.copyOpenVoicing("E:mi")
                composition[s4] -= 2
                return composition
            }

            "F:mi_7" -> {
                var composition = this.copyOpenVoicing("E:mi")
                composition[s4] -= 2
                composition = this.transpose(composition, 1)
                return composition
            }

            "G:mi_7" -> {
                var composition = this.copyOpenVoicing("E:mi")
                composition[s4] -= 2
                composition = this.transpose(composition, 3)
                return composition
            }

            "B:mi_7" -> {
                var composition = this.copyOpenVoicing("A:mi")
                composition[s3] -= 2
                composition = this.transpose(composition, 2)
                return composition
            }

            "D:mi_7" -> {
                // D:mi is 38,45,50,57,62,65; s2 drops to 60.
                var composition = this.copyOpenVoicing("D:mi")
                composition[s2] -= 2
                return composition
            }

            "Eb:dim_7" -> {
                // B:dim_7 is MUTE,47,53,56,62,MUTE, so moving it up 4 gives MUTE,51,57,60,66,MUTE.
                return this.transpose(this.openVoicing["B:dim_7"], 4)
            }

            "Eb:dom_7" -> {
                return this.transpose(this.openVoicing["A:dom_7"], 6)
            }

            "E:dim_7" -> {
                // transpose leaves A:dim_7's muted s6 alone, so s6 is set to the absolute pitch 40
                // afterwards; this is the open value in nut.
                var composition: IntArray = this.transpose(this.copyOpenVoicing("A:dim_7"), 1)
                composition[s6] = 40
                composition[s5] = MUTE
                return composition
            }

            "Ab:dim_7" -> {
                return this.transpose(this.openVoicing["F:dim_7"], 3)
            }

            "A:dim_7", "A:dom_7", "B:dim_7", "C:dom_7", "D:dom_7", "E:dom_7", "F:dim_7", "G:dom_7" -> {
                // These keys are stored as they are. The table's own array is returned rather than
                // a copy, unlike the transposed cases.
                return this.openVoicing[chordKey]
            }

            "F:dom_7" -> {
                return this.transpose(this.openVoicing["E:dom_7"], 1)
            }

            "Ab:dom_7" -> {
                return this.transpose(this.openVoicing["E:dom_7"], 4)
            }

            "B:dom_7" -> {
                // C:dom_7 is MUTE,48,52,58,60,64. Raising s1 by 3 gives 67, and moving everything
                // down one semitone gives MUTE,47,51,57,59,66.
                var composition: IntArray = copyOpenVoicing("C:dom_7")
                composition[s1] += 3
                composition = transpose(composition, -1)
                return composition
            }

            "G:dim_7" -> {
                return this.transpose(this.openVoicing["F:dim_7"], 2)
            }

            "C:dim_7" -> {
                return this.transpose(this.openVoicing["B:dim_7"], 1)
            }

            "D:dim_7" -> {
                return this.transpose(this.openVoicing["B:dim_7"], 3)
            }

            "Db:dim_7" -> {
                return this.transpose(this.openVoicing["B:dim_7"], 2)
            }

            "Db:dom_7" -> {
                return this.transpose(this.openVoicing["A:dom_7"], 4)
            }

            "Gb:dim_7" -> {
                return this.transpose(this.openVoicing["F:dim_7"], 1)
            }

            "Gb:dom_7" -> {
                return this.transpose(this.openVoicing["E:dom_7"], 2)
            }

            "Bb:dim_7" -> {
                // A negative unit lowers the shape, here one semitone below B:dim_7.
                return this.transpose(this.openVoicing["B:dim_7"], -1)
            }

            "Bb:dom_7" -> {
                return this.transpose(this.openVoicing["A:dom_7"], 1)
            }

            "Ab:ma" -> {
                return this.transpose(this.openVoicing["E:ma"], 4)
            }

            "Ab:mi" -> {
                return this.transpose(this.openVoicing["E:mi"], 4)
            }

            "Bb:ma" -> {
                return this.transpose(this.openVoicing["A:ma"], 1)
            }

            "Bb:mi" -> {
                return this.transpose(this.openVoicing["A:mi"], 1)
            }

            "B:ma" -> {
                return this.transpose(this.openVoicing["A:ma"], 2)
            }

            "B:mi" -> {
                return this.transpose(this.openVoicing["A:mi"], 2)
            }

            "C:ma" -> {
                return this.openVoicing[chordKey]
            }

            "D:ma" -> {
                return this.openVoicing[chordKey]
            }

            "D:mi" -> {
                return this.openVoicing[chordKey]
            }

            "E:ma" -> {
                return this.openVoicing["E:ma"]
            }

            "E:mi" -> {
                return this.openVoicing["E:mi"]
            }

            "F:ma" -> {
                return this.transpose(this.openVoicing["E:ma"], 1)
            }

            "F:mi" -> {
                return this.transpose(this.openVoicing["E:mi"], 1)
            }

            "G:ma" -> {
                return this.openVoicing["G:ma"]
            }

            "Gb:ma" -> {
                return this.transpose(this.openVoicing["E:ma"], 2)
            }

            "Gb:mi" -> {
                return this.transpose(this.openVoicing["E:mi"], 2)
            }

            "A:ma" -> {
                return this.openVoicing["A:ma"]
            }

            "A:mi" -> {
                return this.openVoicing["A:mi"]
            }

            "C:mi" -> {
                return this.transpose(this.openVoicing["A:mi"], 3)
            }

            "G:mi" -> {
                return this.transpose(this.openVoicing["E:mi"], 3)
            }

            "Db:mi" -> {
                return this.transpose(this.openVoicing["A:mi"], 4)
            }

            "Eb:mi" -> {
                return this.transpose(this.openVoicing["A:mi"], 6)
            }
        }
        // Reached for every key without a case, including qualities with no open shape and root
        // names that convert_Sharp_Flat does not map.
        return moveableVoicing(chordInfor)
    }

    /**
     * Returns an editable copy of an open shape, so the caller's edits never reach the table. A
     * missing key yields a fresh all-MUTE array of COUNT strings instead of null.
     */
    private fun copyOpenVoicing(chord: String?): IntArray {
        val e = this.openVoicing[chord]
        if (e != null) {
            return Arrays.copyOf(e, e.size)
        } else {
            val array = IntArray(COUNT)

            for (i in array.indices) {
                array[i] = MUTE
            }

            return array
        }
    }

    /**
     * Updates preRootNum from the chord root, so later moveable and formula-based voicings start
     * from this root. Roots below Note.A_2 put the root, fifth and optional ninth on s6, s5 and
     * s4. Higher roots move the same stack up one string, to s5, s4 and s3. s1 and s2 are always
     * set to -100, the MUTE value.
     */
    private fun powerVoicing(chordInfor: ChordInfor): IntArray {
        val root = chordInfor.root
        // The result is stored so that later moveable and formula-based calls see this root.
        this.preRootNum = this.noteHandler.root_num(root, this.preRootNum)
        val quality = chordInfor.quality
        val voicing = IntArray(COUNT)
        if (this.preRootNum < Note.A_2) {
            voicing[s1] = MUTE
            voicing[s2] = MUTE
            voicing[s3] = MUTE
            // For a root pitch r, only "po_a9" adds r + 14 here; every other quality leaves this
            // string muted.
            voicing[s4] = if (quality == "po_a9") this.preRootNum + 14 else MUTE
            // "ma_6" has no "po", so it reaches this line only through the POWER mode; it puts the
            // sixth at r + 9 in place of the fifth at r + 7.
            voicing[s5] = if (quality == "ma_6") this.preRootNum + 9 else this.preRootNum + 7
            voicing[s6] = this.preRootNum
        } else {
            voicing[s1] = MUTE
            voicing[s2] = MUTE
            voicing[s3] = if (quality == "po_a9") this.preRootNum + 14 else MUTE
            voicing[s4] = if (quality == "ma_6") this.preRootNum + 9 else this.preRootNum + 7
            voicing[s5] = this.preRootNum
            voicing[s6] = MUTE
        }

        return voicing
    }

    /**
     * Creates moveVoicing and adds the C shapes with the root on s5, so it must run before
     * getBasic_Root_6, which adds to the same map. Two bases start from nut: C:ma is
     * MUTE,48,55,60,64,MUTE and C:ma_p1 is MUTE,48,52,55,60,MUTE. Every later line copies a named
     * C shape and edits it, so a shape must come after the shape it names.
     */
    private fun getBasic_Root_5() {
        this.moveVoicing = HashMap()
        this.moveVoicing["nut"] = this.nut
        this.makeVoicing(
            this.moveVoicing,
            "C",
            "ma",
            "nut",
            intArrayOf(s6, s5, s4, s3, s2, s1),
            intArrayOf(MUTE, 3, 5, 5, 5, MUTE)
        )
        this.makeVoicing(
            this.moveVoicing,
            "C",
            "ma_p1",
            "nut",
            intArrayOf(s6, s5, s4, s3, s2, s1),
            intArrayOf(MUTE, 3, 2, 0, 1, MUTE)
        )
        // Values between -20 and 20 shift by frets: +2 on s3 raises C:ma's 60 to 62.
        this.makeVoicing(this.moveVoicing, "C", "ma_a9", "ma", intArrayOf(s3), intArrayOf(2))
        // Built from ma_p1, so s3 goes from 55 to 56.
        this.makeVoicing(this.moveVoicing, "C", "aug", "ma_p1", intArrayOf(s3), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "C", "aug_a9", "aug", intArrayOf(s2), intArrayOf(2))
        this.makeVoicing(this.moveVoicing, "C", "ma_6", "ma_p1", intArrayOf(s3), intArrayOf(2))
        this.makeVoicing(this.moveVoicing, "C", "ma_69", "ma_6", intArrayOf(s2), intArrayOf(2))
        this.makeVoicing(this.moveVoicing, "C", "ma_7", "ma", intArrayOf(s3), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "C", "ma_7_b5", "ma_7", intArrayOf(s4), intArrayOf(-1))
        // Empty string and fret arrays store an unchanged copy under a second name, so ma_7_s11
        // equals ma_7_b5.
        this.makeVoicing(this.moveVoicing, "C", "ma_7_s11", "ma_7_b5", intArrayOf(), intArrayOf())
        this.makeVoicing(this.moveVoicing, "C", "ma_7_s5", "ma_7", intArrayOf(s4), intArrayOf(1))
        // From C:ma_7 (MUTE,48,55,59,64,MUTE), s4 drops 3 to 52 and s2 drops 2 to 62.
        this.makeVoicing(this.moveVoicing, "C", "ma_9", "ma_7", intArrayOf(s4, s2), intArrayOf(-3, -2))
        // 66 is above 20, so s1 is set to that pitch rather than shifted, and the muted s1 of ma_9
        // now sounds.
        this.makeVoicing(this.moveVoicing, "C", "ma_9_s11", "ma_9", intArrayOf(s1), intArrayOf(66))
        this.makeVoicing(this.moveVoicing, "C", "mi", "ma", intArrayOf(s2), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "C", "mi_p1", "ma_p1", intArrayOf(s4), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "C", "mi_a9", "mi", intArrayOf(s3), intArrayOf(2))
        this.makeVoicing(this.moveVoicing, "C", "mi_s5", "mi", intArrayOf(s4), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "C", "mi_6", "mi_p1", intArrayOf(s3), intArrayOf(2))
        this.makeVoicing(this.moveVoicing, "C", "mi_69", "mi_6", intArrayOf(s2), intArrayOf(2))
        this.makeVoicing(this.moveVoicing, "C", "mi_7", "mi", intArrayOf(s3), intArrayOf(-2))
        this.makeVoicing(this.moveVoicing, "C", "mi_7_s5", "mi_7", intArrayOf(s4), intArrayOf(1))
        // From mi_p1 (MUTE,48,51,55,60,MUTE), s3 rises to 58 and s2 to 62.
        this.makeVoicing(this.moveVoicing, "C", "mi_9", "mi_p1", intArrayOf(s3, s2), intArrayOf(3, 2))
        this.makeVoicing(this.moveVoicing, "C", "mi_ma7", "mi", intArrayOf(s3), intArrayOf(-1))
        this.makeVoicing(
            this.moveVoicing,
            "C",
            "mi_ma9",
            "mi",
            intArrayOf(s4, s3, s2),
            intArrayOf(-4, -1, -1)
        )
        this.makeVoicing(this.moveVoicing, "C", "mi_7_a11", "mi_7", intArrayOf(s4), intArrayOf(-2))
        this.makeVoicing(this.moveVoicing, "C", "mi_11", "mi_7_a11", intArrayOf(), intArrayOf())
        this.makeVoicing(this.moveVoicing, "C", "dim", "mi", intArrayOf(s4), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "C", "dim_7", "dim", intArrayOf(s3), intArrayOf(-3))
        this.makeVoicing(this.moveVoicing, "C", "mi_7_b5", "mi_7", intArrayOf(s4), intArrayOf(-1))
        // s3 drops from 60 to 58, giving MUTE,48,55,58,64,MUTE.
        this.makeVoicing(this.moveVoicing, "C", "dom_7", "ma", intArrayOf(s3), intArrayOf(-2))
        this.makeVoicing(this.moveVoicing, "C", "dom_9", "dom_7", intArrayOf(s4, s2), intArrayOf(-3, -2))
        this.makeVoicing(this.moveVoicing, "C", "dom_7_s11", "dom_7", intArrayOf(s4), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "C", "dom_9_s11", "dom_9", intArrayOf(s1), intArrayOf(66))
        this.makeVoicing(this.moveVoicing, "C", "dom_13", "dom_9", intArrayOf(s1), intArrayOf(69))
        this.makeVoicing(this.moveVoicing, "C", "dom_7_b5", "dom_7_s11", intArrayOf(), intArrayOf())
        this.makeVoicing(this.moveVoicing, "C", "dom_7_s5", "dom_7", intArrayOf(s4), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "C", "aug_7", "dom_7_s5", intArrayOf(), intArrayOf())
        this.makeVoicing(this.moveVoicing, "C", "dom_9_b5", "dom_9_s11", intArrayOf(), intArrayOf())
        this.makeVoicing(this.moveVoicing, "C", "dom_9_s5", "dom_9", intArrayOf(s1), intArrayOf(68))
        this.makeVoicing(this.moveVoicing, "C", "dom_9_b13", "dom_9_s5", intArrayOf(), intArrayOf())
        this.makeVoicing(this.moveVoicing, "C", "dom_7_b9", "ma_p1", intArrayOf(s3, s2), intArrayOf(3, 1))
        this.makeVoicing(this.moveVoicing, "C", "dom_7_b9b5", "dom_7_b9", intArrayOf(s1), intArrayOf(66))
        this.makeVoicing(this.moveVoicing, "C", "dom_7_b9s11", "dom_7_b9b5", intArrayOf(), intArrayOf())
        // Here s1 already holds 66 from dom_7_b9b5, so +2 is a shift that gives 68, not an
        // absolute pitch.
        this.makeVoicing(this.moveVoicing, "C", "dom_7_b9s5", "dom_7_b9b5", intArrayOf(s1), intArrayOf(2))
        this.makeVoicing(this.moveVoicing, "C", "dom_7_b9b13", "dom_7_b9s5", intArrayOf(), intArrayOf())
        this.makeVoicing(this.moveVoicing, "C", "dom_7_s9", "dom_7_b9", intArrayOf(s2), intArrayOf(2))
        this.makeVoicing(this.moveVoicing, "C", "dom_7_s9b5", "dom_7_s9", intArrayOf(s1), intArrayOf(66))
        this.makeVoicing(this.moveVoicing, "C", "dom_7_s9s11", "dom_7_s9b5", intArrayOf(), intArrayOf())
        this.makeVoicing(this.moveVoicing, "C", "dom_7_s9s5", "dom_7_s9b5", intArrayOf(s1), intArrayOf(2))
        this.makeVoicing(this.moveVoicing, "C", "dom_7_s9b13", "dom_7_s9s5", intArrayOf(), intArrayOf())
        this.makeVoicing(this.moveVoicing, "C", "dom_13_b9", "dom_13", intArrayOf(s2), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "C", "dom_13_s9", "dom_13", intArrayOf(s2), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "C", "sus2", "ma", intArrayOf(s2), intArrayOf(-2))
        this.makeVoicing(this.moveVoicing, "C", "sus4", "ma", intArrayOf(s2), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "C", "ma_7_s4", "sus4", intArrayOf(s3), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "C", "dom_7_s4", "dom_7", intArrayOf(s2), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "C", "dom_9_s4", "dom_9", intArrayOf(s4), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "C", "dom_13_s4", "dom_13", intArrayOf(s4), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "C", "dom_9_s4_b13", "dom_13_s4", intArrayOf(s1), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "C", "dom_7_s4_b9", "dom_9_s4", intArrayOf(s2), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "C", "dom_13_s4_b9", "dom_13_s4", intArrayOf(s2), intArrayOf(-1))
        // Both edits apply to the copy of dom_13_s4, which must already be stored.
        this.makeVoicing(
            this.moveVoicing,
            "C",
            "dom_7_s4_b9b13",
            "dom_13_s4",
            intArrayOf(s2, s1),
            intArrayOf(-1, -1)
        )
    }

    /**
     * Adds the G shapes with the root on s6 to the map that getBasic_Root_5 created. G:ma from nut
     * is 43,MUTE,55,59,62,MUTE, and each later shape derives from a named G shape, so order
     * matters here as it does for the C shapes.
     */
    private fun getBasic_Root_6() {
        this.makeVoicing(
            this.moveVoicing,
            "G",
            "ma",
            "nut",
            intArrayOf(s6, s5, s4, s3, s2, s1),
            intArrayOf(3, MUTE, 5, 4, 3, MUTE)
        )
        // 69 sets an absolute pitch on G:ma's muted s1, so it adds a top note.
        this.makeVoicing(this.moveVoicing, "G", "ma_a9", "ma", intArrayOf(s1), intArrayOf(69))
        this.makeVoicing(this.moveVoicing, "G", "aug", "ma", intArrayOf(s2), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "G", "aug_a9", "aug", intArrayOf(s1), intArrayOf(69))
        this.makeVoicing(this.moveVoicing, "G", "ma_6", "ma", intArrayOf(s2), intArrayOf(2))
        this.makeVoicing(this.moveVoicing, "G", "ma_69", "ma_6", intArrayOf(s1), intArrayOf(69))
        this.makeVoicing(this.moveVoicing, "G", "ma_7", "ma", intArrayOf(s4), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "G", "ma_7_b5", "ma_7", intArrayOf(s2), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "G", "ma_7_s5", "ma_7", intArrayOf(s2), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "G", "ma_9", "ma_7", intArrayOf(s1), intArrayOf(69))
        this.makeVoicing(this.moveVoicing, "G", "ma_7_s11", "ma_7_b5", intArrayOf(), intArrayOf())
        this.makeVoicing(this.moveVoicing, "G", "ma_9_s11", "ma_7_s11", intArrayOf(s1), intArrayOf(69))
        this.makeVoicing(this.moveVoicing, "G", "ma_7_a13", "ma_7", intArrayOf(s2), intArrayOf(2))
        this.makeVoicing(this.moveVoicing, "G", "ma_13", "ma_7_a13", intArrayOf(s1), intArrayOf(69))
        this.makeVoicing(this.moveVoicing, "G", "ma_13_s11", "ma_13", intArrayOf(), intArrayOf())
        // s3 drops from 59 to 58.
        this.makeVoicing(this.moveVoicing, "G", "mi", "ma", intArrayOf(s3), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "G", "mi_a9", "mi", intArrayOf(s4), intArrayOf(2))
        this.makeVoicing(this.moveVoicing, "G", "mi_s5", "mi", intArrayOf(s2), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "G", "mi_6", "mi", intArrayOf(s4), intArrayOf(-3))
        this.makeVoicing(this.moveVoicing, "G", "mi_69", "mi", intArrayOf(s2, s1), intArrayOf(2, 69))
        this.makeVoicing(this.moveVoicing, "G", "mi_7", "mi", intArrayOf(s4), intArrayOf(-2))
        this.makeVoicing(this.moveVoicing, "G", "mi_7_s5", "mi_7", intArrayOf(s2), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "G", "mi_9", "mi_7", intArrayOf(s1), intArrayOf(69))
        this.makeVoicing(this.moveVoicing, "G", "mi_ma7", "mi", intArrayOf(s4), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "G", "mi_ma9", "mi_ma7", intArrayOf(s1), intArrayOf(69))
        this.makeVoicing(this.moveVoicing, "G", "mi_7_a11", "mi_7", intArrayOf(s2), intArrayOf(-2))
        this.makeVoicing(this.moveVoicing, "G", "mi_11", "mi_7_a11", intArrayOf(s1), intArrayOf(69))
        this.makeVoicing(this.moveVoicing, "G", "mi_7_a13", "mi_7", intArrayOf(s2), intArrayOf(2))
        this.makeVoicing(this.moveVoicing, "G", "mi_13", "mi_7_a13", intArrayOf(s1), intArrayOf(69))
        this.makeVoicing(this.moveVoicing, "G", "dim", "mi", intArrayOf(s2), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "G", "dim_7", "dim", intArrayOf(s4), intArrayOf(-3))
        this.makeVoicing(this.moveVoicing, "G", "mi_7_b5", "mi_7", intArrayOf(s2), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "G", "mi_9_b5", "mi_7_b5", intArrayOf(s1), intArrayOf(69))
        // 48 gives a sounding pitch to s5, which is muted in every G shape built from G:ma.
        this.makeVoicing(this.moveVoicing, "G", "mi_7_b5_a11", "mi_7_b5", intArrayOf(s5), intArrayOf(48))
        this.makeVoicing(this.moveVoicing, "G", "mi_11_b5", "mi_7_b5_a11", intArrayOf(s1), intArrayOf(69))
        this.makeVoicing(this.moveVoicing, "G", "dom_7", "ma", intArrayOf(s4), intArrayOf(-2))
        this.makeVoicing(this.moveVoicing, "G", "dom_9", "dom_7", intArrayOf(s1), intArrayOf(69))
        this.makeVoicing(this.moveVoicing, "G", "dom_7_s11", "dom_7", intArrayOf(s2), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "G", "dom_9_s11", "dom_9", intArrayOf(s2), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "G", "dom_13", "dom_9", intArrayOf(s2), intArrayOf(2))
        // 49 is likewise an absolute pitch on the muted s5.
        this.makeVoicing(this.moveVoicing, "G", "dom_13_s11", "dom_13", intArrayOf(s5), intArrayOf(49))
        this.makeVoicing(this.moveVoicing, "G", "dom_7_b5", "dom_7", intArrayOf(s2), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "G", "dom_7_s5", "dom_7", intArrayOf(s2), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "G", "aug_7", "dom_7_s5", intArrayOf(), intArrayOf())
        this.makeVoicing(this.moveVoicing, "G", "dom_9_b5", "dom_9", intArrayOf(s2), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "G", "dom_9_s5", "dom_9", intArrayOf(s2), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "G", "dom_9_b13", "dom_9_s5", intArrayOf(), intArrayOf())
        this.makeVoicing(this.moveVoicing, "G", "dom_7_b9b5", "dom_9_b5", intArrayOf(s1), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "G", "dom_7_s9b5", "dom_9_b5", intArrayOf(s1), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "G", "dom_7_b9s5", "dom_9_s5", intArrayOf(s1), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "G", "dom_7_s9s5", "dom_9_s5", intArrayOf(s1), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "G", "dom_7_b9", "dom_9", intArrayOf(s1), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "G", "dom_7_s9", "dom_9", intArrayOf(s1), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "G", "dom_13_b9", "dom_13", intArrayOf(s1), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "G", "dom_13_s9", "dom_13", intArrayOf(s1), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "G", "dom_7_b9s11", "dom_7_b9", intArrayOf(s2), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "G", "dom_7_s9s11", "dom_7_s9", intArrayOf(s2), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "G", "dom_7_b9b13", "dom_7_b9s5", intArrayOf(), intArrayOf())
        this.makeVoicing(this.moveVoicing, "G", "dom_7_s9b13", "dom_7_s9s5", intArrayOf(), intArrayOf())
        this.makeVoicing(this.moveVoicing, "G", "sus2", "ma", intArrayOf(s3), intArrayOf(-2))
        this.makeVoicing(this.moveVoicing, "G", "sus4", "ma", intArrayOf(s3), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "G", "ma_7_s4", "ma_7", intArrayOf(s3), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "G", "dom_7_s4", "dom_7", intArrayOf(s3), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "G", "dom_9_s4", "dom_9", intArrayOf(s3), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "G", "dom_13_s4", "dom_13", intArrayOf(s3), intArrayOf(1))
        this.makeVoicing(this.moveVoicing, "G", "dom_9_s4_b13", "dom_13_s4", intArrayOf(s2), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "G", "dom_7_s4_b9", "dom_9_s4", intArrayOf(s1), intArrayOf(-1))
        this.makeVoicing(this.moveVoicing, "G", "dom_13_s4_b9", "dom_13_s4", intArrayOf(s1), intArrayOf(-1))
        // Derived from dom_13_s4_b9, so it inherits that shape's lowered s1 and adds a lowered s2.
        this.makeVoicing(
            this.moveVoicing,
            "G",
            "dom_7_s4_b9b13",
            "dom_13_s4_b9",
            intArrayOf(s2),
            intArrayOf(-1)
        )
    }

    /**
     * Copies the shape stored under the reference key (the bare key "nut", or otherwise
     * "root:reference"), applies one edit per entry of strings using the matching entry of frets,
     * and stores the result under "root:quality", replacing any earlier entry. If the reference is
     * absent, nothing is stored and nothing is reported, so later names built on it go missing
     * too. frets must be at least as long as strings.
     */
    private fun makeVoicing(
        voicingMap: HashMap<String?, IntArray>,
        root: String,
        quality: String,
        reference: String,
        strings: IntArray,
        frets: IntArray
    ) {
        val key = if ((reference == "nut")) {
            reference
        } else {
            "$root:$reference"
        }

        val referenceVoicing: IntArray? = voicingMap[key]

        if (referenceVoicing == null) return

        val qualityKey = root + ":" + quality
        // The reference is copied so that deriving a new shape leaves the stored reference
        // unchanged.
        val voicing = java.util.Arrays.copyOf(referenceVoicing, referenceVoicing.size)

        // below -20 mutes the string, above 20 sets an absolute pitch, otherwise shifts by that many frets
        for (i in strings.indices) {
            val stringIndex = strings[i]
            val fret = frets[i]

            if (fret < -20) {
                voicing[stringIndex] = MUTE
            } else if (frets[i] > 20) {
                voicing[stringIndex] = fret
            } else if (frets[i] < 0) {
                voicing[stringIndex] -= abs(fret)
            } else {
                voicing[stringIndex] += fret
            }
        }

        voicingMap[qualityKey] = voicing
    }

    /**
     * Transposes a stored moveable shape from C or G to the chord root. A root pitch in 41..47
     * tries the G root-6 table first, and any other pitch tries the C root-5 table first. If the
     * quality is missing there, the other table is tried, and only when both miss is a voicing
     * built from the formula in otherVoicing. preRootNum is updated first, so both the table
     * choice and any fallback use this chord's root.
     */
    private fun moveableVoicing(chordInfor: ChordInfor): IntArray {
        val root = chordInfor.root
        this.preRootNum = this.noteHandler.root_num(root, this.preRootNum)
        val quality = chordInfor.quality
        // For example, a root pitch of 45 tries "G:" first, while 48 or 40 tries "C:" first.
        val keyRoot = if (this.preRootNum in 41..47) "G" else "C"
        var qualityKey = keyRoot + ":" + quality
        if (this.moveVoicing.containsKey(qualityKey)) {
            // transpose returns a new array, so the stored shape stays at its C or G position.
            val space = this.keyFinder.getDistance(root, keyRoot)
            return this.transpose(this.moveVoicing[qualityKey], space)
        } else {
            // Reached when the first table lacks the quality; the same quality is looked up under
            // the other root.
            val otherKeyRoot = if (keyRoot == "C") "G" else "C"
            qualityKey = otherKeyRoot + ":" + quality
            return if (this.moveVoicing.containsKey(qualityKey)) {
                val space = this.keyFinder.getDistance(root, otherKeyRoot)
                this.transpose(this.moveVoicing[qualityKey], space)
            } else this.otherVoicing(chordInfor)
        }
    }

    /**
     * Reads the formula for every chord name from chordDisplay: offsets from the root, with the
     * root at index 0, then the third and the fifth. It stores inversion shapes on s4 to s1 with
     * s6 and s5 muted. Triads get three shapes, with the root, the third or the fifth in the bass.
     * A four-entry formula whose last entry exceeds 12 gets two added-ninth shapes, and other
     * formulas get up to four seventh-chord rotations. Names with fewer than three entries get no
     * key.
     */
    private fun getBasic_Top4() {
        this.top4Voicing = HashMap()
        val chordIterator = noteHandler.chordDisplay().iterator()

        while (chordIterator.hasNext()) {
            val chordArray = chordIterator.next()

            for (i in chordArray.indices) {
                val chord = chordArray[i]
                val formula = chordVoicing.getFormula(chord)
                val voicings: ArrayList<IntArray> = ArrayList()
                if (formula.size >= 3) {
                    val mute = MUTE
                    var rootNote = formula[0]
                    val thirdNote = formula[1]
                    var fifthNote = formula[2]
                    if (formula.size == 3) {
                        // With a formula of 0,4,7 these are 0,4,7,12, then 4,7,12,16, then
                        // -5,0,4,7 on s4 to s1.
                        val voicing = intArrayOf(mute, mute, rootNote, thirdNote, fifthNote, rootNote + 12)
                        val voicing3 = intArrayOf(mute, mute, thirdNote, fifthNote, rootNote + 12, thirdNote + 12)
                        val voicing5 = intArrayOf(mute, mute, fifthNote - 12, rootNote, thirdNote, fifthNote)
                        voicings.add(voicing)
                        voicings.add(voicing3)
                        voicings.add(voicing5)
                    } else if (formula.size == 4 && formula[3] > 12) {
                        // The ninth is brought down an octave so that adding 12 back places it
                        // above the other notes.
                        val ninthNote = formula[3] - 12
                        val voicing = intArrayOf(mute, mute, rootNote, thirdNote, fifthNote, ninthNote + 12)
                        val voicing2 = intArrayOf(mute, mute, ninthNote, fifthNote, rootNote + 12, thirdNote + 12)
                        voicings.add(voicing)
                        voicings.add(voicing2)
                    } else {
                        // With 5 to 7 entries, extensions take over slots: formula[4] minus 12
                        // replaces the root, and with 6 or 7 entries formula[5] or formula[6]
                        // minus 12 replaces the fifth. The four notes are then the third, the
                        // seventh and two colour tones.
                        var seventhNote = mute
                        if (formula.size == 4) {
                            seventhNote = formula[3]
                        } else if (formula.size == 5) {
                            seventhNote = formula[3]
                            rootNote = formula[4] - 12
                        } else if (formula.size == 6) {
                            seventhNote = formula[3]
                            rootNote = formula[4] - 12
                            fifthNote = formula[5] - 12
                        } else if (formula.size == 7) {
                            seventhNote = formula[3]
                            rootNote = formula[4] - 12
                            fifthNote = formula[6] - 12
                        }

                        val voicing = intArrayOf(MUTE, MUTE, rootNote, fifthNote, seventhNote, thirdNote + 12)
                        val voicing1 = intArrayOf(MUTE, MUTE, thirdNote, seventhNote, rootNote + 12, fifthNote + 12)
                        val voicing2 = intArrayOf(MUTE, MUTE, fifthNote, rootNote + 12, thirdNote + 12, seventhNote + 12)
                        val voicing4 = intArrayOf(MUTE, MUTE, seventhNote - 12, thirdNote, fifthNote, rootNote + 12)
                        // The order of these checks sets the list order (voicing1, voicing4,
                        // voicing2, voicing), which decides ties in top4Voicing.
                        if (checkTop4Voicing(voicing1)) {
                            voicings.add(voicing1)
                        }
                        if (checkTop4Voicing(voicing4)) {
                            voicings.add(voicing4)
                        }
                        if (checkTop4Voicing(voicing2)) {
                            voicings.add(voicing2)
                        }
                        if (checkTop4Voicing(voicing)) {
                            voicings.add(voicing)
                        }
                    }

                    this.top4Voicing[chord] = voicings
                }
            }
        }
    }

    /**
     * Rejects a shape whose s1 lies exactly 13 above s4. For a formula of 0,4,7,11, voicing4 is
     * -1,4,7,12, a span of 13, so it is dropped; the other three spans are 15, 16 and 16.
     */
    private fun checkTop4Voicing(voices: IntArray): Boolean {
        return voices[s1] - voices[s4] != 13
    }


    /**
     * Places every stored shape for the quality at the root's reference pitch, moved an octave if
     * needed so s1 lands in 67..76, and drops shapes that still miss that range. With none left it
     * uses otherVoicing; with one, it takes that one. With several, it takes the first whose s1
     * lies within 2 semitones of preTopNote, otherwise the nearest, and the earlier shape on a
     * tie. preTopNote takes the chosen s1 on every path except the fallback. The quality must be a
     * key of top4Voicing or the !! throws.
     */
    private fun top4Voicing(chordInfor: ChordInfor): IntArray {
        val root = chordInfor.root
        val quality = chordInfor.quality
        // A new list, and each shape is copied before it is shifted, so the stored shapes remain
        // offsets.
        val voicingPool: ArrayList<IntArray> = ArrayList(top4Voicing[quality]!!)
        val rootInt = getTop4RootInt(root)

        var i = 0
        while (i < voicingPool.size) {
            val voicing = IntArray(COUNT)
            System.arraycopy(voicingPool[i], 0, voicing, 0, COUNT)
            // If s1 plus rootInt is 64, mark is rootInt + 12 and s1 lands on 76; at 80 the mark is
            // rootInt − 12 and s1 lands on 68. One octave can overshoot: at 66, s1 would reach 78,
            // and the shape is removed below.
            val mark = if ((voicing[s1] + rootInt < 67)) rootInt + 12 else if ((voicing[s1] + rootInt > 76)) rootInt - 12 else rootInt

            // A separate loop instead of transpose, which moves only entries of 0 or more; these
            // offsets can be negative, such as fifthNote - 12, and must move too.
            for (j in voicing.indices) {
                if (voicing[j] != MUTE) {
                    voicing[j] += mark
                }
            }

            voicingPool[i] = voicing

            // removeAt shifts later items left, and the --i makes the loop look at the same index
            // again.
            if (((voicing[s1] < 67) || (voicing[s1] > 76))) {
                voicingPool.removeAt(i)
                --i
            }
            ++i
        }

        if (voicingPool.size == 0) {
            return otherVoicing(chordInfor)
        } else if (voicingPool.size == 1) {
            preTopNote = voicingPool[0][s1]
            return voicingPool[0]
        }

        val disArray = ArrayList<Int>()
        val poolSize = voicingPool.size

        var index = 0
        while (index < poolSize) {
            val offset = voicingPool[index][s1] - preTopNote
            // The first shape that is close enough wins at once, even when a later shape is
            // closer.
            if (abs(offset) < 3) {
                preTopNote = voicingPool[index][s1]
                return voicingPool[index]
            }
            disArray.add(abs(offset))
            ++index
        }

        // At least two distances exist here, so min never sees an empty list; indexOf returns the
        // first of equal distances.
        val minDis: Int = Collections.min(disArray)
        preTopNote = voicingPool[disArray.indexOf(minDis)][s1]
        return voicingPool[disArray.indexOf(minDis)]
    }

    /**
     * Builds the shapes the same way as getBasic_Top4, but on s5 to s2 with s6 and s1 muted, and
     * filters them with checkMidVoicing.
     */
    private fun getBasic_Mid4() {
        this.mid4Voicing = HashMap()
        val chordIterator = noteHandler.chordDisplay().iterator()

        while (chordIterator.hasNext()) {
            val chordArray = chordIterator.next()

            for (i in chordArray.indices) {
                val chord = chordArray[i]
                val formula = chordVoicing.getFormula(chord)
                val voicings: ArrayList<IntArray> = ArrayList()
                if (formula.size >= 3) {
                    val mute = MUTE
                    var rootNote = formula[0]
                    val thirdNote = formula[1]
                    var fifthNote = formula[2]
                    if (formula.size == 3) {
                        val voicing1: IntArray = intArrayOf(mute, rootNote, thirdNote, fifthNote, rootNote + 12, mute)
                        val voicing3: IntArray = intArrayOf(mute, thirdNote, fifthNote, rootNote + 12, thirdNote + 12, mute)
                        val voicing5: IntArray = intArrayOf(mute, fifthNote - 12, rootNote, thirdNote, fifthNote, mute)
                        voicings.add(voicing1)
                        voicings.add(voicing3)
                        voicings.add(voicing5)
                    } else if (formula.size == 4 && formula[3] > 12) {
                        val ninthNote = formula[3] - 12
                        val voicing1: IntArray = intArrayOf(mute, rootNote, thirdNote, fifthNote, ninthNote + 12, mute)
                        val voicing2: IntArray = intArrayOf(mute, ninthNote, fifthNote, rootNote + 12, thirdNote + 12, mute)
                        voicings.add(voicing1)
                        voicings.add(voicing2)
                    } else {
                        var seventhNote = mute
                        if (formula.size == 4) {
                            seventhNote = formula[3]
                        } else if (formula.size == 5) {
                            seventhNote = formula[3]
                            rootNote = formula[4] - 12
                        } else if (formula.size == 6) {
                            seventhNote = formula[3]
                            rootNote = formula[4] - 12
                            fifthNote = formula[5] - 12
                        } else if (formula.size == 7) {
                            seventhNote = formula[3]
                            rootNote = formula[4] - 12
                            fifthNote = formula[6] - 12
                        }

                        val voicing: IntArray = intArrayOf(MUTE, rootNote, fifthNote, seventhNote, thirdNote + 12, MUTE)
                        val voicing1: IntArray = intArrayOf(MUTE, thirdNote, seventhNote, rootNote + 12, fifthNote + 12, MUTE)
                        val voicing2: IntArray = intArrayOf(MUTE, fifthNote, rootNote + 12, thirdNote + 12, seventhNote + 12, MUTE)
                        val voicing4: IntArray = intArrayOf(MUTE, seventhNote - 12, thirdNote, fifthNote, rootNote + 12, MUTE)
                        if (checkMidVoicing(voicing1)) {
                            voicings.add(voicing1)
                        }
                        if (checkMidVoicing(voicing4)) {
                            voicings.add(voicing4)
                        }
                        if (checkMidVoicing(voicing2)) {
                            voicings.add(voicing2)
                        }
                        if (checkMidVoicing(voicing)) {
                            voicings.add(voicing)
                        }
                    }

                    this.mid4Voicing[chord] = voicings
                }
            }
        }
    }

    /**
     * Indices 4 and 1 are s2 and s5, the top and bottom of a Mid 4 shape; a span of exactly 13 is
     * rejected, as in checkTop4Voicing.
     */
    private fun checkMidVoicing(voices: IntArray): Boolean {
        return voices[4] - voices[1] != 13
    }

    /**
     * Mirrors top4Voicing, measured on s2, with the window 62..69 and preMidNote. The window spans
     * only 8 semitones, so more shapes miss it after one octave move and are dropped; with none
     * left, otherVoicing is used.
     */
    private fun mid4Voicing(chordInfor: ChordInfor): IntArray {
        val root = chordInfor.root
        val quality = chordInfor.quality
        val voicingPool: ArrayList<IntArray> = ArrayList(mid4Voicing[quality]!!)
        val rootInt = getMid4RootInt(root)

        var i = 0
        while (i < voicingPool.size) {
            val voicing = IntArray(COUNT)
            System.arraycopy(voicingPool[i], 0, voicing, 0, COUNT)
            // If s2 plus rootInt is 57, adding 12 gives 69 and the shape is kept; at 60, adding 12
            // gives 72, which is outside the window, so the shape is dropped below.
            val mark = if ((voicing[s2] + rootInt < 62)) rootInt + 12 else if ((voicing[s2] + rootInt > 69)) rootInt - 12 else rootInt

            for (j in voicing.indices) {
                if (voicing[j] != MUTE) {
                    voicing[j] += mark
                }
            }

            voicingPool[i] = voicing

            if (((voicing[s2] < 62) || (voicing[s2] > 69))) {
                voicingPool.removeAt(i)
                --i
            }
            ++i
        }

        if (voicingPool.size == 0) {
            return otherVoicing(chordInfor)
        } else if (voicingPool.size == 1) {
            preMidNote = voicingPool[0][s2]
            return voicingPool[0]
        }

        val disArray = ArrayList<Int>()
        val poolSize = voicingPool.size

        var index = 0
        while (index < poolSize) {
            val offset = voicingPool[index][s2] - preMidNote
            if (abs(offset) < 3) {
                preMidNote = voicingPool[index][s2]
                return voicingPool[index]
            }
            disArray.add(abs(offset))
            ++index
        }

        val minDis: Int = Collections.min(disArray)
        preMidNote = voicingPool[disArray.indexOf(minDis)][s2]
        return voicingPool[disArray.indexOf(minDis)]
    }

    /**
     * Chooses shapes by quality group (segment) from fixed Degree patterns with the bass on s6,
     * places each at the root pitch, and returns the one whose bass lies nearest preLowNote, the
     * earlier one on a tie. The root pitch comes from root_num with preRootNum as context but is
     * not stored back. Qualities outside every group go to moveableVoicing. A bass that is still
     * out of range after its octave move is kept, unlike in the four-string styles.
     */
    private fun bigVoicing(chordInfor: ChordInfor): IntArray {
        val root = chordInfor.root
        val rootNum = this.noteHandler.root_num(root, this.preRootNum)
        val quality = chordInfor.quality
        val voicings: ArrayList<IntArray> = ArrayList()
        // Several qualities share one pattern, so extended or altered chords get only their
        // group's core notes; dom_9 and dom_13, for example, get the same root, third and seventh
        // shapes as dom_7.
        val segment = when (quality) {
            "mi_s5", "mi_7_s5" -> 1
            "mi_6", "mi_69" -> 2
            "ma_6", "ma_69" -> 3
            "dim", "dim_7" -> 4
            "ma", "ma_a9" -> 5
            "ma_7", "ma_9", "ma_13", "ma_7_a13", "ma_7_s11", "ma_9_s11", "ma_7_b5", "ma_7_s5", "ma_13_s11" -> 6
            "dom_7_s11", "dom_9_s11", "dom_13_s11", "dom_7_b5", "dom_9_b5", "dom_7_b9b5", "dom_7_b9s11", "dom_7_s9b5", "dom_7_s9s11" -> 7
            "aug_7", "dom_7_s5", "dom_9_s5", "dom_9_b13", "dom_7_b9s5", "dom_7_s9s5", "dom_7_b9b13", "dom_7_s9b13" -> 8
            "mi", "mi_a9", "mi_ma7", "mi_ma9" -> 9
            "dom_7", "dom_9", "dom_13" -> 10
            "aug", "aug_a9" -> 11
            "mi_7", "mi_9", "mi_13", "mi_7_a11", "mi_7_a13" -> 12
            "mi_7_b5", "mi_9_b5", "mi_11_b5", "mi_7_b5_a11", "mi_7_b5b13" -> 13
            else -> 0
        }

        when (segment) {
            1 -> {
                val voicing111 = intArrayOf(Degree.MI_6 - 12, Degree.MI_3, MUTE, Degree.ROOT + 12, MUTE, MUTE)
                val voicing112 = intArrayOf(Degree.ROOT, MUTE, Degree.MI_6, Degree.MI_3 + 12, MUTE, MUTE)
                val voicing113 = intArrayOf(Degree.MI_3, MUTE, Degree.ROOT + 12, Degree.MI_6 + 12, MUTE, MUTE)
                voicings.add(voicing111)
                voicings.add(voicing112)
                voicings.add(voicing113)
            }

            2 -> {
                val voicing121 = intArrayOf(Degree.P_5 - 12, MUTE, Degree.MI_3, Degree.MA_6, MUTE, MUTE)
                val voicing122 = intArrayOf(Degree.ROOT, MUTE, Degree.MA_6, Degree.MI_3 + 12, MUTE, MUTE)
                voicings.add(voicing121)
                voicings.add(voicing122)
            }

            3 -> {
                val voicing131 = intArrayOf(Degree.P_5 - 12, MUTE, Degree.MA_3, Degree.MA_6, MUTE, MUTE)
                val voicing132 = intArrayOf(Degree.ROOT, MUTE, Degree.MA_6, Degree.MA_3 + 12, MUTE, MUTE)
                voicings.add(voicing131)
                voicings.add(voicing132)
            }

            4 -> {
                val voicing141 = intArrayOf(Degree.F_5 - 12, MUTE, Degree.MI_3, Degree.MA_6, MUTE, MUTE)
                val voicing142 = intArrayOf(Degree.MA_6 - 12, MUTE, Degree.F_5, Degree.ROOT, MUTE, MUTE)
                val voicing143 = intArrayOf(Degree.ROOT, MUTE, Degree.MA_6, Degree.MI_3 + 12, MUTE, MUTE)
                val voicing144 = intArrayOf(Degree.MI_3, MUTE, Degree.ROOT + 12, Degree.F_5 + 12, MUTE, MUTE)
                voicings.add(voicing141)
                voicings.add(voicing142)
                voicings.add(voicing143)
                voicings.add(voicing144)
            }

            5 -> {
                val voicing151 = intArrayOf(Degree.P_5 - 12, MUTE, Degree.MA_3, Degree.ROOT + 12, MUTE, MUTE)
                val voicing152 = intArrayOf(Degree.ROOT, Degree.P_5, MUTE, Degree.MA_3 + 12, MUTE, MUTE)
                val voicing153 = intArrayOf(Degree.MA_3, MUTE, Degree.ROOT + 12, Degree.P_5 + 12, MUTE, MUTE)
                voicings.add(voicing151)
                voicings.add(voicing152)
                voicings.add(voicing153)
            }

            6 -> {
                val voicing161 = intArrayOf(Degree.P_5 - 12, MUTE, Degree.MA_3, Degree.MA_7, MUTE, MUTE)
                val voicing162 = intArrayOf(Degree.ROOT, MUTE, Degree.MA_7, Degree.MA_3 + 12, MUTE, MUTE)
                voicings.add(voicing161)
                voicings.add(voicing162)
            }

            7 -> {
                val voicing171 = intArrayOf(Degree.F_5 - 12, MUTE, Degree.MA_3, Degree.MI_7, Degree.ROOT + 12, MUTE)
                val voicing172 = intArrayOf(Degree.ROOT, MUTE, Degree.MI_7, Degree.MA_3 + 12, Degree.F_5 + 12, MUTE)
                voicings.add(voicing171)
                voicings.add(voicing172)
            }

            8 -> {
                val voicing1 = intArrayOf(Degree.ROOT, MUTE, Degree.MI_7, Degree.MA_3 + 12, Degree.MI_6 + 12, MUTE)
                voicings.add(voicing1)
            }

            9 -> {
                val voicing91 = intArrayOf(Degree.P_5 - 12, MUTE, Degree.MI_3, Degree.ROOT + 12, MUTE, MUTE)
                val voicing92 = intArrayOf(Degree.ROOT, MUTE, Degree.P_5, Degree.MI_3 + 12, MUTE, MUTE)
                val voicing93 = intArrayOf(Degree.MI_3, MUTE, Degree.ROOT + 12, Degree.P_5 + 12, MUTE, MUTE)
                voicings.add(voicing91)
                voicings.add(voicing92)
                voicings.add(voicing93)
            }

            10 -> {
                val voicing10 = intArrayOf(Degree.P_5 - 12, MUTE, Degree.MA_3, Degree.MI_7, MUTE, MUTE)
                val voicing101 = intArrayOf(Degree.ROOT, MUTE, Degree.MI_7, Degree.MA_3 + 12, MUTE, MUTE)
                voicings.add(voicing10)
                voicings.add(voicing101)
            }

            11 -> {
                val voicing111 = intArrayOf(Degree.MI_6 - 12, MUTE, Degree.MA_3, Degree.ROOT + 12, MUTE, MUTE)
                val voicing112 = intArrayOf(Degree.ROOT, MUTE, Degree.MI_6, Degree.MA_3 + 12, MUTE, MUTE)
                val voicing113 = intArrayOf(Degree.MA_3, MUTE, Degree.ROOT + 12, Degree.MI_6 + 12, MUTE, MUTE)
                voicings.add(voicing111)
                voicings.add(voicing112)
                voicings.add(voicing113)
            }

            12 -> {
                val voicing121 = intArrayOf(Degree.P_5 - 12, MUTE, Degree.MI_3, Degree.MI_7, MUTE, MUTE)
                val voicing122 = intArrayOf(Degree.ROOT, MUTE, Degree.MI_7, Degree.MI_3 + 12, MUTE, MUTE)
                voicings.add(voicing121)
                voicings.add(voicing122)
            }

            13 -> {
                val voicing131 = intArrayOf(Degree.F_5 - 12, MUTE, Degree.MI_3, Degree.MI_7, MUTE, MUTE)
                val voicing132 = intArrayOf(Degree.ROOT, MUTE, Degree.MI_7, Degree.MI_3 + 12, Degree.F_5 + 12, MUTE)
                voicings.add(voicing131)
                voicings.add(voicing132)
            }
        }

        // Every group fills the list; only segment 0 leaves it empty.
        if (voicings.size != 0) {
            val disArray = ArrayList<Int>()
            val voicingCount = voicings.size

            for (index in 0 until voicingCount) {
                val voicing = voicings[index]
                val absRootDisp = voicing[s6] + rootNum
                // Moves the whole shape by an octave when its lowest note would fall below
                // Note.G_2 or above Note.E_3. The shapes are built fresh on each call, so shifting
                // in place changes no stored data.
                val mark = if ((absRootDisp < Note.G_2)) rootNum + 12 else if (absRootDisp > Note.E_3) rootNum - 12 else rootNum

                for (j in 0 until COUNT) {
                    if (voicing[j] != MUTE) {
                        voicing[j] += mark
                    }
                }

                // Distance is measured on s6, which holds a note in every shape built above.
                disArray.add(abs(voicing[s6] - this.preLowNote))
            }

            // indexOf returns the first match, so a tie goes to the shape listed first.
            val minDis: Int = Collections.min(disArray)
            this.preLowNote = voicings[disArray.indexOf(minDis)][s6]
            return voicings[disArray.indexOf(minDis)]
        } else {
            return this.moveableVoicing(chordInfor)
        }
    }


    /**
     * Uses the same segment table as bigVoicing and the same shapes in the same order, and shares
     * preLowNote with it, so switching between the two styles continues from the last bass.
     * Segment 0 goes to moveableVoicing, and the root pitch from root_num is not stored in
     * preRootNum.
     */
    private fun jazzVoicing(chordInfor: ChordInfor): IntArray {
        val root = chordInfor.root
        val rootNum = noteHandler.root_num(root, preRootNum)
        val quality = chordInfor.quality
        val voicings: ArrayList<IntArray> = ArrayList()
        val segment = when (quality) {
            "mi_s5", "mi_7_s5" -> 1
            "mi_6", "mi_69" -> 2
            "ma_6", "ma_69" -> 3
            "dim", "dim_7" -> 4
            "ma", "ma_a9" -> 5
            "ma_7", "ma_9", "ma_13", "ma_7_a13", "ma_7_s11", "ma_9_s11", "ma_7_b5", "ma_7_s5", "ma_13_s11" -> 6
            "dom_7_s11", "dom_9_s11", "dom_13_s11", "dom_7_b5", "dom_9_b5", "dom_7_b9b5", "dom_7_b9s11", "dom_7_s9b5", "dom_7_s9s11" -> 7
            "aug_7", "dom_7_s5", "dom_9_s5", "dom_9_b13", "dom_7_b9s5", "dom_7_s9s5", "dom_7_b9b13", "dom_7_s9b13" -> 8
            "mi", "mi_a9", "mi_ma7", "mi_ma9" -> 9
            "dom_7", "dom_9", "dom_13" -> 10
            "aug", "aug_a9" -> 11
            "mi_7", "mi_9", "mi_13", "mi_7_a11", "mi_7_a13" -> 12
            "mi_7_b5", "mi_9_b5", "mi_11_b5", "mi_7_b5_a11", "mi_7_b5b13" -> 13
            else -> 0
        }

        when (segment) {
            1 -> {
                val voicing10 = intArrayOf(Degree.MI_6 - 12, Degree.MI_3, MUTE, Degree.ROOT + 12, MUTE, MUTE)
                val voicing11 = intArrayOf(Degree.ROOT, MUTE, Degree.MI_6, Degree.MI_3 + 12, MUTE, MUTE)
                val voicing12 = intArrayOf(Degree.MI_3, MUTE, Degree.ROOT + 12, Degree.MI_6 + 12, MUTE, MUTE)
                voicings.add(voicing10)
                voicings.add(voicing11)
                voicings.add(voicing12)
            }

            2 -> {
                val voicing20 = intArrayOf(Degree.P_5 - 12, MUTE, Degree.MI_3, Degree.MA_6, MUTE, MUTE)
                val voicing21 = intArrayOf(Degree.ROOT, MUTE, Degree.MA_6, Degree.MI_3 + 12, MUTE, MUTE)
                voicings.add(voicing20)
                voicings.add(voicing21)
            }

            3 -> {
                val voicing30 = intArrayOf(Degree.P_5 - 12, MUTE, Degree.MA_3, Degree.MA_6, MUTE, MUTE)
                val voicing31 = intArrayOf(Degree.ROOT, MUTE, Degree.MA_6, Degree.MA_3 + 12, MUTE, MUTE)
                voicings.add(voicing30)
                voicings.add(voicing31)
            }

            4 -> {
                val voicing40 = intArrayOf(Degree.F_5 - 12, MUTE, Degree.MI_3, Degree.MA_6, MUTE, MUTE)
                val voicing41 = intArrayOf(Degree.MA_6 - 12, MUTE, Degree.F_5, Degree.ROOT, MUTE, MUTE)
                val voicing42 = intArrayOf(Degree.ROOT, MUTE, Degree.MA_6, Degree.MI_3 + 12, MUTE, MUTE)
                val voicing43 = intArrayOf(Degree.MI_3, MUTE, Degree.ROOT + 12, Degree.F_5 + 12, MUTE, MUTE)
                voicings.add(voicing40)
                voicings.add(voicing41)
                voicings.add(voicing42)
                voicings.add(voicing43)
            }

            5 -> {
                val voicing50 = intArrayOf(Degree.P_5 - 12, MUTE, Degree.MA_3, Degree.ROOT + 12, MUTE, MUTE)
                val voicing51 = intArrayOf(Degree.ROOT, Degree.P_5, MUTE, Degree.MA_3 + 12, MUTE, MUTE)
                val voicing52 = intArrayOf(Degree.MA_3, MUTE, Degree.ROOT + 12, Degree.P_5 + 12, MUTE, MUTE)
                voicings.add(voicing50)
                voicings.add(voicing51)
                voicings.add(voicing52)
            }

            6 -> {
                val voicing60 = intArrayOf(Degree.P_5 - 12, MUTE, Degree.MA_3, Degree.MA_7, MUTE, MUTE)
                val voicing61 = intArrayOf(Degree.ROOT, MUTE, Degree.MA_7, Degree.MA_3 + 12, MUTE, MUTE)
                voicings.add(voicing60)
                voicings.add(voicing61)
            }

            7 -> {
                val voicing70 = intArrayOf(Degree.F_5 - 12, MUTE, Degree.MA_3, Degree.MI_7, Degree.ROOT + 12, MUTE)
                val voicing71 = intArrayOf(Degree.ROOT, MUTE, Degree.MI_7, Degree.MA_3 + 12, Degree.F_5 + 12, MUTE)
                voicings.add(voicing70)
                voicings.add(voicing71)
            }

            8 -> {
                val voicing8 = intArrayOf(Degree.ROOT, MUTE, Degree.MI_7, Degree.MA_3 + 12, Degree.MI_6 + 12, MUTE)
                voicings.add(voicing8)
            }

            9 -> {
                val voicing90 = intArrayOf(Degree.P_5 - 12, MUTE, Degree.MI_3, Degree.ROOT + 12, MUTE, MUTE)
                val voicing91 = intArrayOf(Degree.ROOT, MUTE, Degree.P_5, Degree.MI_3 + 12, MUTE, MUTE)
                val voicing92 = intArrayOf(Degree.MI_3, MUTE, Degree.ROOT + 12, Degree.P_5 + 12, MUTE, MUTE)
                voicings.add(voicing90)
                voicings.add(voicing91)
                voicings.add(voicing92)
            }

            10 -> {
                val voicing100 = intArrayOf(Degree.P_5 - 12, MUTE, Degree.MA_3, Degree.MI_7, MUTE, MUTE)
                val voicing101 = intArrayOf(Degree.ROOT, MUTE, Degree.MI_7, Degree.MA_3 + 12, MUTE, MUTE)
                voicings.add(voicing100)
                voicings.add(voicing101)
            }

            11 -> {
                val voicing110 = intArrayOf(Degree.MI_6 - 12, MUTE, Degree.MA_3, Degree.ROOT + 12, MUTE, MUTE)
                val voicing111 = intArrayOf(Degree.ROOT, MUTE, Degree.MI_6, Degree.MA_3 + 12, MUTE, MUTE)
                val voicing112 = intArrayOf(Degree.MA_3, MUTE, Degree.ROOT + 12, Degree.MI_6 + 12, MUTE, MUTE)
                voicings.add(voicing110)
                voicings.add(voicing111)
                voicings.add(voicing112)
            }

            12 -> {
                val voicing120 = intArrayOf(Degree.P_5 - 12, MUTE, Degree.MI_3, Degree.MI_7, MUTE, MUTE)
                val voicing121 = intArrayOf(Degree.ROOT, MUTE, Degree.MI_7, Degree.MI_3 + 12, MUTE, MUTE)
                voicings.add(voicing120)
                voicings.add(voicing121)
            }

            13 -> {
                val voicing130 = intArrayOf(Degree.F_5 - 12, MUTE, Degree.MI_3, Degree.MI_7, MUTE, MUTE)
                val voicing131 = intArrayOf(Degree.ROOT, MUTE, Degree.MI_7, Degree.MI_3 + 12, Degree.F_5 + 12, MUTE)
                voicings.add(voicing130)
                voicings.add(voicing131)
            }
        }

        if (voicings.size == 0) {
            return moveableVoicing(chordInfor)
        } else {
            val disArray = ArrayList<Int>()
            val voicingCount = voicings.size

            for (index in 0 until voicingCount) {
                val voicing = voicings[index]
                val absRootDisp = voicing[s6] + rootNum
                // Moves the bass by at most one octave, as in bigVoicing, and keeps the shape even
                // if it is still out of range.
                val mark = if ((absRootDisp < Note.G_2)) rootNum + 12 else if (absRootDisp > Note.E_3) rootNum - 12 else rootNum

                for (j in 0 until COUNT) {
                    if (voicing[j] != MUTE) {
                        voicing[j] += mark
                    }
                }

                // The distance is taken after the shift, so it compares real pitches.
                disArray.add(abs(voicing[s6] - preLowNote))
            }

            val minDis: Int = Collections.min(disArray)
            preLowNote = voicings[disArray.indexOf(minDis)][s6]
            return voicings[disArray.indexOf(minDis)]
        }
    }

    /**
     * Builds a voicing directly from the quality's formula when no stored shape fits. Roots C, D,
     * E, F, Db, Eb and Gb try the getFormula_C layout first, and A, B, G, Ab and Bb try
     * getFormula_G first; each falls back to the other layout. Both layouts return null only for
     * formulas with fewer than two entries, and then the !! below throws.
     */
    private fun otherVoicing(chordInfor: ChordInfor): IntArray {
        val root = chordInfor.root
        val quality = chordInfor.quality
        val formula = this.chordVoicing.getFormula(quality)
        var sourceVoices: IntArray? = IntArray(COUNT)
        // Sharp names are matched by their flat spelling, so "C#" takes the C layout as "Db".
        when (convert_Sharp_Flat(root)) {
            "C", "D", "E", "F", "Db", "Eb", "Gb" -> {
                // Null only when the formula is too short for any C layout, and the G layout has
                // the same limit.
                sourceVoices = this.getFormula_C(formula)
                if (sourceVoices == null) {
                    sourceVoices = this.getFormula_G(formula)
                }
            }
            "A", "B", "G", "Ab", "Bb" -> {
                sourceVoices = this.getFormula_G(formula)
                if (sourceVoices == null) {
                    sourceVoices = this.getFormula_C(formula)
                }
            }
        }

        // Updated here so that the next chord's root_num call sees this root.
        this.preRootNum = this.noteHandler.root_num(root, this.preRootNum)
        // The layout holds intervals from the root, so it is shifted by the root pitch preRootNum,
        // updated just before this; muted strings stay muted.
        return this.transpose(sourceVoices!!, this.preRootNum)
    }

    /**
     * Lays formula entries onto strings, with the root on s5 for 2 to 6 entries and on s6 for more
     * than 6. With 6 entries the fifth is left out; with 5 it moves up an octave onto s1. For
     * 0,4,7,10, s5 gets 0, s4 7, s3 10 and s2 16, and the rest are MUTE; transposed by a root
     * pitch r this becomes r, r+7, r+10, r+16.
     */
    private fun getFormula_C(formula: IntArray): IntArray? {
        val voices = IntArray(COUNT)
        // Beyond 6 entries only indices 0 to 6 are read, and the fifth at index 2 is not used.
        if (formula.size > 6) {
            voices[s1] = formula[degree13Index]
            voices[s2] = formula[degree11Index]
            voices[s3] = formula[degree9Index]
            voices[s4] = formula[degree7Index]
            voices[s5] = formula[degree3Index]
            voices[s6] = formula[rootIndex]
            return voices
        } else if (formula.size == 6) {
            voices[s1] = formula[degree11Index]
            voices[s2] = formula[degree9Index]
            voices[s3] = formula[degree7Index]
            voices[s4] = formula[degree3Index]
            voices[s5] = formula[rootIndex]
            voices[s6] = MUTE
            return voices
        } else if (formula.size == 5) {
            voices[s1] = formula[degree5Index] + 12
            voices[s2] = formula[degree9Index]
            voices[s3] = formula[degree7Index]
            voices[s4] = formula[degree3Index]
            voices[s5] = formula[rootIndex]
            voices[s6] = MUTE
            return voices
        } else if (formula.size == 4) {
            voices[s1] = MUTE
            voices[s2] = formula[degree3Index] + 12
            voices[s3] = formula[degree7Index]
            voices[s4] = formula[degree5Index]
            voices[s5] = formula[rootIndex]
            voices[s6] = MUTE
            return voices
        } else if (formula.size == 3) {
            voices[s1] = MUTE
            voices[s2] = formula[degree3Index] + 12
            voices[s3] = formula[rootIndex] + 12
            voices[s4] = formula[degree5Index]
            voices[s5] = formula[rootIndex]
            voices[s6] = MUTE
            return voices
        } else {
            // With two entries, degree3Index reads formula[1] whatever interval it holds.
            if (formula.size == 2) {
                voices[s1] = MUTE
                voices[s2] = MUTE
                voices[s3] = formula[rootIndex] + 12
                voices[s4] = formula[degree3Index]
                voices[s5] = formula[rootIndex]
                voices[s6] = MUTE
                return voices
            }

            return null
        }
    }

    /**
     * Same approach as getFormula_C, but the root sits on s6 and s5 is muted for 3 to 6 entries,
     * with upper notes raised an octave onto s3 to s1. For 0,4,7,10, s6 gets 0, s4 10, s3 16 and
     * s2 19.
     */
    private fun getFormula_G(formula: IntArray): IntArray? {
        val voices = IntArray(COUNT)
        if (formula.size > 6) {
            voices[s1] = formula[degree13Index]
            voices[s2] = formula[degree11Index]
            voices[s3] = formula[degree9Index]
            voices[s4] = formula[degree5Index]
            voices[s5] = formula[degree3Index]
            voices[s6] = formula[rootIndex]
            return voices
        }
        if (formula.size == 6) {
            voices[s1] = formula[degree9Index] + 12
            voices[s2] = formula[degree11Index]
            voices[s3] = formula[degree3Index] + 12
            voices[s4] = formula[degree7Index]
            voices[s5] = MUTE
            voices[s6] = formula[rootIndex]
            return voices
        }
        if (formula.size == 5) {
            voices[s1] = formula[degree9Index] + 12
            voices[s2] = formula[degree5Index] + 12
            voices[s3] = formula[degree3Index] + 12
            voices[s4] = formula[degree7Index]
            voices[s5] = MUTE
            voices[s6] = formula[rootIndex]
            return voices
        }
        if (formula.size == 4) {
            voices[s1] = MUTE
            voices[s2] = formula[degree5Index] + 12
            voices[s3] = formula[degree3Index] + 12
            voices[s4] = formula[degree7Index]
            voices[s5] = MUTE
            voices[s6] = formula[rootIndex]
            return voices
        }
        if (formula.size == 3) {
            voices[s1] = MUTE
            voices[s2] = formula[degree5Index] + 12
            voices[s3] = formula[degree3Index] + 12
            voices[s4] = formula[rootIndex] + 12
            voices[s5] = MUTE
            voices[s6] = formula[rootIndex]
            return voices
        }
        if (formula.size == 2) {
            voices[s1] = MUTE
            voices[s2] = MUTE
            voices[s3] = MUTE
            voices[s4] = formula[rootIndex] + 12
            voices[s5] = formula[degree3Index]
            voices[s6] = formula[rootIndex]
            return voices
        }
        return null
    }

    /**
     * Maps five sharp names to their flat spelling, so open-chord keys and the root lists in
     * otherVoicing need only flats. Any other string, including a flat name or an unrecognised
     * one, passes through unchanged.
     */
    private fun convert_Sharp_Flat(string: String): String {
        return when (string) {
            "C#" -> "Db"
            "D#" -> "Eb"
            "F#" -> "Gb"
            "G#" -> "Ab"
            "A#" -> "Bb"
            else -> string
        }
    }

    /**
     * Returns a new array in which each entry of 0 or more is raised by unit semitones (a negative
     * unit lowers it), while MUTE and other negative entries stay as they are. MUTE,48,52,55,60,64
     * moved by 1 gives MUTE,49,53,56,61,65. A null origin gives a fresh all-MUTE array of COUNT
     * strings, so a missed table lookup can be passed in directly.
     */
    fun transpose(origin: IntArray?, unit: Int): IntArray {
        if (origin == null) {
            val array = IntArray(COUNT)
            for (i in array.indices) {
                array[i] = MUTE
            }
            return array
        }

        val output = IntArray(origin.size)
        System.arraycopy(origin, 0, output, 0, output.size)
        for (i in origin.indices) {
            if (output[i] >= 0) {
                output[i] += unit
            }
        }
        return output
    }

    /**
     * Mode ids 0 to 6 for dispatchVoicing and gt_To_Str, the MUTE marker and the string indices:
     * s6 is index 0 and s1 is index 5, so arrays run from the lowest string to the highest.
     */
    companion object {
        val OPEN: Int = 0
        var POWER: Int = 1
            private set
        var MOVE: Int = 2
            private set
        var TOP4: Int = 3
            private set
        var MID4: Int = 4
            private set
        var BIG: Int = 5
            private set
        var JAZZ: Int = 6
            private set
        /**
         * Lies below the -20 threshold that makeVoicing treats as mute, and transpose skips it
         * because it is negative.
         */
        var MUTE: Int = -100
            private set
        var COUNT: Int = 6
            private set
        val s6: Int = 0
        var s5: Int = 1
            private set
        var s4: Int = 2
            private set
        var s3: Int = 3
            private set
        var s2: Int = 4
            private set
        var s1: Int = 5
            private set

        /**
         * Display name for a mode id; any other id gives an empty string.
         */
        fun gt_To_Str(voicing: Int): String {
            if (voicing == OPEN) {
                return "Open"
            } else if (voicing == POWER) {
                return "Power"
            } else if (voicing == MOVE) {
                return "Moveable"
            } else if (voicing == TOP4) {
                return "Top 4"
            } else if (voicing == MID4) {
                return "Mid 4"
            } else if (voicing == BIG) {
                return "Big Band"
            } else {
                return if (voicing == JAZZ) "Jazz" else ""
            }
        }
    }

    /**
     * Reference pitch for the root in Top 4 voicings. Sharp and flat spellings share a value, and
     * unknown names fall back to Note.C_4.
     */
    fun getTop4RootInt(root: String): Int {
        // Matches the name as given, without convert_Sharp_Flat, which is why both spellings are
        // listed. top4Voicing then moves each shape by an octave as needed.
        return when (root) {
            "C" -> Note.C_4
            "D" -> Note.D_4
            "E" -> Note.E_4
            "F" -> Note.F_3
            "G" -> Note.G_3
            "A" -> Note.A_3
            "B" -> Note.B_3
            "Gb", "F#" -> Note.Fs_3
            "Ab", "G#" -> Note.Gs_3
            "Bb", "A#" -> Note.As_3
            "Db", "C#" -> Note.Cs_4
            "Eb", "D#" -> Note.Ds_4
            else -> Note.C_4
        }
    }

    /**
     * Reference pitch for the root in Mid 4 voicings. Sharp and flat spellings share a value, and
     * unknown names fall back to Note.C_3.
     */
    fun getMid4RootInt(root: String): Int {
        // Also matched without convert_Sharp_Flat; mid4Voicing then moves shapes by an octave to
        // bring s2 into 62..69.
        return when (root) {
            "C" -> Note.C_3
            "D" -> Note.D_3
            "E" -> Note.E_3
            "F" -> Note.F_3
            "G" -> Note.G_3
            "A" -> Note.A_3
            "B" -> Note.B_3
            "Gb", "F#" -> Note.Fs_3
            "Ab", "G#" -> Note.Gs_3
            "Bb", "A#" -> Note.As_3
            "Db", "C#" -> Note.Cs_3
            "Eb", "D#" -> Note.Ds_3
            else -> Note.C_3
        }
    }

    /**
     * Runs after every property initializer above it, so nut, chordVoicing and noteHandler already
     * exist when the tables are built. getBasic_Root_5 creates moveVoicing and must run before
     * getBasic_Root_6. The Top 4 and Mid 4 builders create their own maps from the formulas.
     */
    init {
        this.degree3Index = 1
        this.degree5Index = 2
        this.degree7Index = 3
        this.degree9Index = 4
        this.degree11Index = 5
        this.degree13Index = 6
        this.getBasic_Open()
        this.getBasic_Root_5()
        this.getBasic_Root_6()
        this.getBasic_Top4()
        this.getBasic_Mid4()
    }
}

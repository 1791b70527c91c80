/*
 * Holds one chord's four text parts and joins them, colon-separated, in toString.
 */
package com.alnetec.sequencer.infor

class ChordInfor(val root: String, val quality: String, val bass: String,  val rhythm: String) {
    override fun toString(): String {
        return "$root:$quality:$bass:$rhythm"
    }
}

/*
 * Holds the string action keys shared across screens, each equal to its own property name.
 */
package com.alnetec.loopmaker.support.util

object Action {
    val getTitle = "getTitle"
    val loopSave = "loopSave"
    val groupNew = "groupNew"
    val groupSave = "groupSave"
    val songSave = "songSave"
    val songExport = "songExport"
    val exchange = "exchange"
    val modify = "modify"
    val insert = "insert"
    val progression = "progression"
}

/*
 * Process-wide mutable settings, empty or zero until a launcher activity assigns them before
 * Gateway reads them.
 */
package com.alnetec.loopmaker

object Config {
    var MAIN_CHAN = 0

    var APP_NAME     = ""
    var storageDir   = ""
    var soundFile    = ""
    var soundFont    = ""
    var mainInst     = ""

    var groupExtension = ""
    var songExtension = ""

    var dbVer        = ""
    var dbName       = ""
    var dbLoop       = ""
    var loopTable    = ""
    var oldTable     = ""

    var howto        = ""
}

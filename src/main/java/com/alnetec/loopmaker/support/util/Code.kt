/*
 * Integer codes for the app's screens and actions, numbered 0 to 11; TITLE is fixed, and the rest
 * can be read from anywhere but set only inside this object.
 */
package com.alnetec.loopmaker.support.util

object Code {
    val TITLE = 0
    var PALETTE = 1
        private set
    var LOOP = 2
        private set
    var ADD = 3
        private set
    var INSERT = 4
        private set
    var EXCHANGE = 5
        private set
    var MODI = 6
        private set
    var OPEN = 7
        private set
    var SAVE = 8
        private set
    var EXPORT = 9
        private set
    var FAVOR = 10
        private set
    var IMPORT = 11
        private set
}

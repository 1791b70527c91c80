/*
 * Five rhythm-option string keys, each settable only inside this object.
 */
package com.alnetec.sequencer.rhythm

object Rhythm {
    var none = ""
        private set
    var synco_8th = "syn8"
        private set
    var synco_16th = "syn16"
        private set
    var delay_8th = "del8"
        private set
    var delay_16th = "del16"
        private set
}

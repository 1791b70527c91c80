package com.alnetec.sequencer.rhythm

/**
 * `private set` keeps these strings read-only outside this object.
 */
object MasterView {
    var v_1 = "v_1"
        private set
    var v_4 = "v_4"
        private set
    var v_8 = "v_8"
        private set
    var v_16= "v_16"
        private set
}

/*
 * Four string keys, readable anywhere but settable only inside this object.
 */
package com.alnetec.sequencer.rhythm

object MasterView {
    var V_1 = "v_1"
        private set
    var V_4 = "v_4"
        private set
    var V_8 = "v_8"
        private set
    var V_16= "v_16"
        private set
}

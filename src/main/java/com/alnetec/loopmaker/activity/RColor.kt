/*
 * Holds two color ints, parsed once from hex strings, for selected and unselected states.
 */
package com.alnetec.loopmaker.activity

import android.graphics.Color

object RColor {
    val seleColor = Color.parseColor("#ce0606")
    val unSeleColor = Color.parseColor("#707070")
}

/*
 * Four subdivision codes that SubdivConvert compares against, plus a lookup that turns a code into
 * a label.
 */
package com.alnetec.sequencer.rhythm

object Division {
    var eight = 2
        private set
    var eight_tri = 3
        private set
    var sixteen = 4
        private set
    var sixteen_tri = 6
        private set

    /**
     * Any code other than the four gives "16".
     */
    fun subDivToString(subDivision:  Int): String{
        return when(subDivision){
            eight -> "8"
            eight_tri -> "8T"
            sixteen -> "16"
            sixteen_tri -> "16T"
            else -> "16"
        }
    }

}

/*
 * Holds two float text sizes, one for quality and one for degree.
 */
package com.alnetec.loopmaker.activity

object Demension {
    val qualityText = 16f
    val degreeText = 18f

}

package com.alnetec.loopmaker.support.util

import androidx.appcompat.app.AlertDialog

import com.alnetec.loopmaker.activity.Rhino
import com.alnetec.loopmaker.support.setting.Setting

/**
 * Confirmation popup dialogs for the rhino and setting activities
 */

class RhinoDialog {
    /**
     * Shows a confirmation that cannot be dismissed by tapping outside. The positive label and the
     * activity both go to the positive listener; cancel uses the shared RhinoCancelListener.
     */
    fun popDialog(activity: Rhino, comment: String, positive: String) {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        // set dialog message, and provide Button to click
        alertDialogBuilder.setMessage(comment)
            .setCancelable(false)
            .setPositiveButton(positive, RhinoDialogPositiveListener(positive, activity))
            .setNegativeButton("Cancle", RhinoCancelListener)
        // create alert dialog
        val alertDialog = alertDialogBuilder.create()
        // show it
        alertDialog.show()
    }

    /**
     * Same as popDialog but for Setting, using the Setting positive and cancel listeners.
     */
    fun popDialogSetting(activity: Setting, comment: String, positive: String) {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        // set dialog message, and provide Button to click
        alertDialogBuilder.setMessage(comment)
            .setCancelable(false)
            .setPositiveButton(positive, SettingDialogPositiveListener(positive, activity))
            .setNegativeButton("Cancle", SettingDialogCancelListener)
        // create alert dialog
        val alertDialog = alertDialogBuilder.create()
        // show it
        alertDialog.show()
    }
}

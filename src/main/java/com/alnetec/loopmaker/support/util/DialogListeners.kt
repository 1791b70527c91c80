/*
 * Button handlers for the app's dialogs. Each positive listener chooses an action of Rhino or
 * Setting by its button label, and each cancel listener only cancels the dialog.
 */
package com.alnetec.loopmaker.support.util

import android.content.DialogInterface
import com.alnetec.loopmaker.activity.Rhino
import com.alnetec.loopmaker.support.setting.Setting

// The positive label of RhinoDialog picks the action.
class RhinoDialogPositiveListener(private val positive: String, private val activity: Rhino) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The label must match exactly, and any other label makes the button do nothing.
        when (positive) {
            "Reset" -> activity.reset()
            "Delete" -> activity.delete()
            "Back" -> activity.backToSongWithout()
        }
    }
}

/**
 * An object, because it holds no state, so one instance serves every dialog.
 */
object RhinoCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.cancel()
}

class SettingDialogPositiveListener(private val positive: String, private val activity: Setting) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (positive) {
            "Set" -> activity.setDefault()
            "Call" -> activity.callDefault()
        }
    }
}

object SettingDialogCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.cancel()
}

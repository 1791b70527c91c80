/*
 * Long-click handler that adds one audio item to the favorite table, reaching the database and the
 * toasts through the holder's adapter's activity.
 */
package com.alnetec.loopmaker.activity.progression

import android.database.SQLException
import android.view.View
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast

// Adds the long-clicked audio item to the favorites
internal class AudioItemLongClickListener(
    private val holder: AudioAdapter.ViewHolder,
    private val favId: Int,
    private val favName: String
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        try {
            // Values go in by column position: favId, a fixed 0, then favName.
            holder.adapter!!.activity!!.farvoriteDb.execSQL(
                "INSERT INTO favorite VALUES (?, 0, ?);",
                arrayOf<Any>(favId, favName)
            )
            RhinoToast.rhinoToast(holder.adapter!!.activity!!, RToast.NORMAL, "Added")
        } catch (e: SQLException) {
            // Any SQLException, whatever its cause, is reported with this warning toast.
            RhinoToast.rhinoToast(holder.adapter!!.activity!!, RToast.WARNING, "Aleady exist")
        }

        // Returning true consumes the long press, so no ordinary click follows it.
        return true
    }
}

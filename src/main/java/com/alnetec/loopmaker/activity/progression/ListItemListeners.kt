/*
 * Click and long-click handlers for a saved progression's row. Both find the UserAdapter's
 * activity through holder.bindingAdapter when the event arrives, not when the listener is built.
 */
package com.alnetec.loopmaker.activity.progression

import android.app.Activity
import android.content.Intent
import android.view.View

// Hands the saved progression back to the song player (Code.OPEN).
internal class ListItemClickListener(
    private val holder: UserAdapter.ViewHolder,
    private val item: UserAdapter.ListItem
) : View.OnClickListener {
    override fun onClick(view: View) {
        val activity = (holder.bindingAdapter as UserAdapter).activity
        // The caller gets RESULT_OK, with the row's progression under the extra "progression".
        activity.setResult(Activity.RESULT_OK, Intent().putExtra("progression", item.progression))
        activity.finish()
    }
}

// Deletes the saved progression and reloads the list.
internal class ListItemLongClickListener(
    private val holder: UserAdapter.ViewHolder,
    private val item: UserAdapter.ListItem
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        val activity = (holder.bindingAdapter as UserAdapter).activity
        activity.playerDb.execSQL("DELETE FROM `progression` WHERE `_id` = ?;", arrayOf<Any?>(item.idStr))
        activity.refresh()
        // Returning true consumes the long press, so no click follows it.
        return true
    }
}

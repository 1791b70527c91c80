/*
 * Sets up the drum song screen buttons that add, insert, exchange or modify loops, and each one
 * starts another activity for a result under its own request code. Add opens LoopActivity with no
 * position. Insert, exchange and modify need a checked row and send checkedPos as the "position"
 * extra. Modify also sends that row's loop JSON to DrumSequence. When no row is checked, these
 * three show a warning toast and start nothing.
 */
package com.alnetec.loopmaker.activity.song.drum

import android.content.Context
import android.content.Intent
import android.widget.ImageButton

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Control
import com.alnetec.loopmaker.activity.loop.LoopActivity
import com.alnetec.loopmaker.activity.sequence.drum.DrumSequence
import com.alnetec.loopmaker.support.util.Action
import com.alnetec.loopmaker.support.util.Code
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast

class DrumControl(context: Context) : Control(context) {

    /**
     * The context must be a DrumSong, because any other context fails this cast during
     * construction.
     */
    private val activity: DrumSong = context as DrumSong

    /**
     * The listeners are set once, at construction, so the activity's layout with these buttons
     * must already be in place.
     */
    init {
        addLoop()
        insertLoop()
        modifyDrumLoop()
        exchangeLoop()
    }

    private fun addLoop() {
        activity.findViewById<FloatingActionButton>(R.id.plusLoop).setOnClickListener {
            val intent = Intent(activity, LoopActivity::class.java)
            // If LoopActivity is already on the back stack, CLEAR_TOP closes the activities above
            // it rather than starting another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivityForResult(intent, Code.ADD)
        }
    }

    private fun modifyDrumLoop() {
        activity.findViewById<ImageButton>(R.id.modiDrumLoop).setOnClickListener {
            if (activity.checkedPos >= 0) {
                // Builds the key list in the same sorted order the adapter uses, so checkedPos
                // picks the same entry that the checked row shows.
                val list = ArrayList(activity.drumLoopList.keys)
                val loop = activity.drumLoopList[list[activity.checkedPos]]
                val intent = Intent(activity, DrumSequence::class.java)
                intent.putExtra("position", activity.checkedPos)
                intent.putExtra("loop", loop)
                // Unlike add, this goes to DrumSequence and does not set CLEAR_TOP.
                intent.action = Action.modify
                activity.startActivityForResult(intent, Code.MODI)
            } else {
                RhinoToast.rhinoToast(activity, RToast.WARNING, "Nothing Checked")
            }
        }
    }

    private fun exchangeLoop() {
        activity.findViewById<ImageButton>(R.id.exchange).setOnClickListener {
            if (activity.checkedPos >= 0) {
                val intent = Intent(activity, LoopActivity::class.java)
                intent.putExtra("position", activity.checkedPos)
                intent.action = Action.exchange
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivityForResult(intent, Code.EXCHANGE)
            } else {
                RhinoToast.rhinoToast(activity, RToast.WARNING, "Nothing Checked")
            }
        }
    }

    private fun insertLoop() {
        activity.findViewById<ImageButton>(R.id.insert).setOnClickListener {
            if (activity.checkedPos >= 0) {
                val intent = Intent(activity, LoopActivity::class.java)
                intent.putExtra("position", activity.checkedPos)
                // Uses the literal action "insert", while exchange and modify use Action
                // constants.
                intent.action = "insert"
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivityForResult(intent, Code.INSERT)
            } else {
                RhinoToast.rhinoToast(activity, RToast.WARNING, "Nothing Checked")
            }
        }
    }
}

/*
 * Sets up the three floating buttons on the Progression screen: one that returns to the first
 * category level, one that opens favourites, and one that opens the song player. The work runs
 * once, from the constructor, and reads views straight from the activity, so that activity's
 * layout must already be in place. Home and favourites change Progression's shared static mode and
 * then call updateList to redraw the list. Button positions are set in code, and the middle
 * button's placement depends on the current orientation.
 */
package com.alnetec.loopmaker.activity.progression

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.Gravity
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.song.player.PlayerSong

// Not a screen of its own: wires up and places the floating buttons of the given Progression activity.
@SuppressLint("Registered")
class FloatButton(context: Context): Activity() {
    /**
     * The cast fails with a ClassCastException if the context is anything other than a
     * Progression.
     */
    private var activity: Progression = context as Progression

    /**
     * Runs during construction, so it must come after the activity has called setContentView, or
     * findViewById finds no buttons.
     */
    init {
        initialFloatBtn()
    }

    internal fun initialFloatBtn() {
        val fab_home = activity.findViewById<FloatingActionButton>(R.id.fab_home)
        val fab_favor = activity.findViewById<FloatingActionButton>(R.id.fab_favor)
        val fab_seq_play = activity.findViewById<FloatingActionButton>(R.id.fab_seq)

        fab_home.setOnClickListener {
            // Clears the favourites flag so the list no longer counts as opened from favourites.
            activity.fromFavor = false
            Progression.CURRENT_MODE = Progression.MODE_CATE_1
            activity.updateList()
        }

        fab_favor.setOnClickListener {
            // The mode is saved only when not already in favourites, so a second tap cannot
            // replace the mode to return to with MODE_FAVOR itself.
            if (Progression.CURRENT_MODE != Progression.MODE_FAVOR)
                Progression.PREVIOUS_MODE = Progression.CURRENT_MODE
            Progression.CURRENT_MODE = Progression.MODE_FAVOR
            activity.updateList()
        }

        fab_seq_play.setOnClickListener {
            val intent = Intent(activity, PlayerSong::class.java)
            // REORDER_TO_FRONT brings an existing PlayerSong instance forward instead of stacking
            // a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            activity.startActivity(intent)
        }

        val orientation = activity.resources.configuration.orientation
        val btnLeftLayout = CoordinatorLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // setMargins takes raw pixels, so the 35 px gap does not scale with screen density.
        btnLeftLayout.setMargins(35, 35, 35, 35)
        btnLeftLayout.gravity = Gravity.START or Gravity.BOTTOM
        fab_home.layoutParams = btnLeftLayout
        val btnRightLayout = CoordinatorLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        btnRightLayout.setMargins(35, 35, 35, 35)
        btnRightLayout.gravity = Gravity.END or Gravity.BOTTOM
        fab_favor.layoutParams = btnRightLayout
        val btnCenterLayout = CoordinatorLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        btnCenterLayout.setMargins(35, 35, 35, 35)
        // If the orientation is neither portrait nor landscape, the sequence button keeps its
        // layout parameters from XML.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            btnCenterLayout.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            fab_seq_play.layoutParams = btnCenterLayout
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            btnCenterLayout.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            fab_seq_play.layoutParams = btnCenterLayout
        }
    }
}

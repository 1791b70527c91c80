/*
 * Shows the rows of a progression cursor in a RecyclerView, one text cell per row. Which column
 * each row shows depends on Progression.CURRENT_MODE. Tapping a row moves one level deeper:
 * category 1, then category 2, then names, then chord. Each step stores the chosen value in
 * Progression's static fields and calls updateList. At the name level, a row whose file mentions
 * "pdf" opens a description screen instead. The adapter only reads the cursor; it never closes it.
 */
package com.alnetec.loopmaker.activity.progression

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.support.util.DescActivity

/**
 * The cursor is shared and moved on every bind, so it must stay open and unchanged for as long as
 * the adapter is attached.
 */
class ListAdapter (context: Context, private val mCursor: Cursor) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {

    private val activity: Progression = context as Progression

    override fun onCreateViewHolder (parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.list_cate, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder (holder: ViewHolder, position: Int) {
        // ListItem reads whatever row the cursor is on, so the move must come first.
        mCursor.moveToPosition(position)
        holder.setListItem(ListItem(mCursor), position)
        activity.setFadeAnimation(holder.itemView)
    }

    override fun getItemCount () = mCursor.count

    @Suppress("unused")
    class ListItem(cursor: Cursor) {
        /**
         * Every column is read once when the object is built, so each ListItem is a snapshot that
         * later cursor moves do not change. A SQL NULL in any column throws, because each field is
         * a non-null String.
         */
        val prog_id: String = cursor.getString(cursor.getColumnIndex("prog_id"))
        val cate1: String = cursor.getString(cursor.getColumnIndex("cate1"))
        val cate2: String = cursor.getString(cursor.getColumnIndex("cate2"))
        val name: String = cursor.getString(cursor.getColumnIndex("name"))
        val file: String = cursor.getString(cursor.getColumnIndex("file"))
        val rate: String = cursor.getString(cursor.getColumnIndex("rate"))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal var cate_name: TextView = itemView.findViewById(R.id.cate_name)
        // The layout's own gravity and colours, given back when a recycled view binds a plain row.
        private val plainGravity = cate_name.gravity
        private val plainColors = cate_name.textColors

        internal fun setListItem (item: ListItem, position: Int) {
            val orientation = activity.resources.configuration.orientation
            // In portrait, only the last row gets a 200 px bottom margin. Other rows get plain
            // parameters back, because a recycled view may have been the last row before.
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                if (position == itemCount - 1) {
                    val lastItemLayoutParams = RecyclerView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                    lastItemLayoutParams.setMargins(0, 0, 0, 200)
                    cate_name.layoutParams = lastItemLayoutParams
                    cate_name.gravity = 4
                } else {
                    cate_name.layoutParams = RecyclerView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                    cate_name.gravity = plainGravity
                }
            // The colour is reset on every bind so that a view recycled from a rate "e" row does
            // not keep the muted colour.
            cate_name.setTextColor(plainColors)
            // In any other mode, such as favourites, setStr stays null, so the row shows no text
            // and tapping it does nothing.
            var setStr: String? = null
            if (Progression.CURRENT_MODE == Progression.MODE_CATE_1) {
                setStr = item.cate1
            } else if (Progression.CURRENT_MODE == Progression.MODE_CATE_2) {
                setStr = item.cate2
            } else if (Progression.CURRENT_MODE == Progression.MODE_CATE_3) {
                setStr = item.name
                if (item.rate == "e") cate_name.setTextColor(ContextCompat.getColor(activity, R.color.colorTextOut))
            } else if (Progression.CURRENT_MODE == Progression.MODE_CHORD) {
                setStr = item.prog_id
            }
            cate_name.text = setStr
            // Copied into a val so the click lambda can smart-cast it and keeps the text bound at
            // this time.
            val shownStr = setStr
            // Separator rows ("-----") are not clickable
            cate_name.setOnClickListener {
                if (shownStr != null && !shownStr.contains("-----"))
                // In chord mode a tap does nothing. In the other modes, the stored value and the
                // new mode must both be set before updateList so the next query uses them.
                if (Progression.CURRENT_MODE == Progression.MODE_CATE_1) {
                    Progression.CATE_1 = item.cate1
                    Progression.CURRENT_MODE = Progression.MODE_CATE_2
                    activity.updateList()
                } else if (Progression.CURRENT_MODE == Progression.MODE_CATE_2) {
                    Progression.CATE_2 = item.cate2
                    Progression.CURRENT_MODE = Progression.MODE_CATE_3
                    activity.updateList()
                } else if (Progression.CURRENT_MODE == Progression.MODE_CATE_3) {
                    // Any file name that contains "pdf" anywhere counts as a document. CLEAR_TOP
                    // removes activities above an existing DescActivity.
                    if (item.file.contains("pdf")) {
                        val intent = Intent(activity, DescActivity::class.java)
                        intent.putExtra("file", item.file)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        activity.startActivity(intent)
                    } else {
                        Progression.PROG_ID = item.prog_id
                        Progression.CURRENT_MODE = Progression.MODE_CHORD
                        activity.updateList()
                    }
                }
            }
        }
    }
}

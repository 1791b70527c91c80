/*
 * Shows one list_favorite row per row of a caller-supplied cursor, copying each row's _id, num and
 * name into a ListItem when it is bound. A tap looks up the progression row with the same _id
 * through the adapter's own database connection, copies its prog_id into Progression.PROG_ID,
 * switches Progression to chord mode and asks it to refresh. A long press opens FavorPopup for a
 * result under Code.FAVOR, passing the three fields as extras. The connection opened in init is
 * closed when the adapter is detached.
 */
package com.alnetec.loopmaker.activity.progression

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.support.util.Code

class FavorAdapter(context: Context, private val mCursor: Cursor) :
    RecyclerView.Adapter<FavorAdapter.ViewHolder>() {

    /**
     * The cast requires the context to be a Progression; any other context throws
     * ClassCastException when the adapter is constructed.
     */
    val activity: Progression = context as Progression
    val database: SQLiteDatabase


    init {
        // Opens its own read-write connection to the progression database, separate from the
        // favorites database used elsewhere. It is closed when the adapter leaves the list.
        database =
            SQLiteDatabase.openDatabase("data/data/com.alnetec.chord/databases/" + Config.dbName, null, SQLiteDatabase.OPEN_READWRITE)

    }

    // ViewHolder pattern
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal var favor_row: LinearLayout
        internal var favor_num: TextView
        internal var favor_name: TextView


        init {
            favor_row = itemView.findViewById(R.id.favor_row)
            favor_num = itemView.findViewById(R.id.favor_num)
            favor_name = itemView.findViewById(R.id.favor_name)

        }

        internal fun setListItem(item: ListItem) {

            favor_num.setText(item.num)
            favor_name.setText(item.name)


            favor_row.setOnClickListener {
                try {

                    // The row's _id is the key into the progression table, so it must match a
                    // progression row's _id.
                    val phList: Cursor = database.rawQuery(
                        "SELECT * FROM `progression` WHERE `_id` = ? ; ",
                        arrayOf(item._id)
                    )

                    phList.use {
                        // If no row matches, getString throws, the catch prints the exception, and
                        // PROG_ID, fromFavor and the mode keep their old values.
                        phList.moveToFirst()

                        Progression.PROG_ID = phList.getString(phList.getColumnIndex("prog_id"))
                    }

                    // All three values are set before updateList, so anything it reads already
                    // holds the new state.
                    activity.fromFavor = true
                    Progression.CURRENT_MODE = Progression.MODE_CHORD
                    activity.updateList()



                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            favor_row.setOnLongClickListener {

                val intent = Intent(activity, FavorPopup::class.java)

                intent.putExtra("_id", item._id)
                intent.putExtra("num", item.num)
                intent.putExtra("name", item.name)

                // The popup's outcome returns to Progression's onActivityResult under Code.FAVOR.
                activity.startActivityForResult(intent, Code.FAVOR)

                // Returning true consumes the long press, so the tap handler above does not also
                // fire.
                true
            }

        }
    }

    /**
     * Holds copies of the columns so the click lambdas keep their values after the shared cursor
     * moves to other rows.
     */
    class ListItem {
        val _id: String
        val num: String
        val name: String


        constructor(cursor: Cursor) {
            _id = cursor.getString(cursor.getColumnIndex("_id"))
            num = cursor.getString(cursor.getColumnIndex("num"))
            name = cursor.getString(cursor.getColumnIndex("name"))


        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(activity).inflate(R.layout.list_favorite, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        //set view when item is created

        mCursor.moveToPosition(position)

        // ListItem reads whatever row the cursor is on, so moveToPosition must come first;
        // position 3 reads the cursor's fourth row.
        val listItem = ListItem(mCursor)
        viewHolder.setListItem(listItem)

        // add animation when it created to view
        activity.setFadeAnimation(viewHolder.itemView)
    }


    override fun getItemCount(): Int {
        // One list row per cursor row.
        return mCursor.count
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // After this, any tap that queries the closed connection throws, and the click handler's
        // catch prints the exception.
        database.close()
    }

}

/*
 * Edit dialog for one favorite entry: it takes _id, num and name from the launching intent,
 * pre-fills two fields and opens its own writable favorite.db connection through DBFarHelper. The
 * IME Done action on the name field and the modify button both run the same UPDATE keyed by _id.
 * The delete button removes the row, and cancel writes nothing. Every path ends in finishAct,
 * which returns RESULT_OK, and the connection is closed in onDestroy.
 */
package com.alnetec.loopmaker.activity.progression

import android.app.Activity
import android.content.Intent
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.support.database.DBFarHelper
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.loopmaker.support.util.SoftKeyboard

class FavorPopup : AppCompatActivity() {
    internal lateinit var farvoriteDb: SQLiteDatabase

    internal lateinit var newNumEdit: EditText
    internal lateinit var newNameEdit: EditText

    internal lateinit var modiBtn: Button
    internal lateinit var cancelBtn: Button
    internal lateinit var delBtn: Button

    /**
     * Values from the launching intent; listID is the key for every UPDATE and DELETE below.
     */
    internal lateinit var listID: String
    internal lateinit var listNum: String
    internal lateinit var listName: String


    /**
     * Read from the edit fields only when a save runs, so they are unset until then.
     */
    internal lateinit var newNum: String
    internal lateinit var newName: String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window feature must be requested before setContentView; requesting it after content
        // is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_favor_popup)


        // favorite db
        farvoriteDb = DBFarHelper(this, "favorite.db", null, 2).getWritableDatabase()

        newNumEdit = findViewById(R.id.newNumEdit)
        newNameEdit = findViewById(R.id.newNameEdit)

        modiBtn = findViewById(R.id.modiBtn)
        cancelBtn = findViewById(R.id.cancelBtn)
        delBtn = findViewById(R.id.delBtn)


        // The !! makes a missing extra crash onCreate; FavorAdapter supplies all three.
        listID = intent.getStringExtra("_id")!!
        listNum = intent.getStringExtra("num")!!
        listName = intent.getStringExtra("name")!!



        newNumEdit.setText(listNum)
        // Selecting the pre-filled text lets typing replace it.
        newNumEdit.selectAll()

        newNameEdit.setText(listName)
        newNameEdit.selectAll()



        newNameEdit.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {

                // Only the Done action from the name field saves; other actions fall through to
                // return false.
                if (v?.id == R.id.newNameEdit && actionId == EditorInfo.IME_ACTION_DONE) {

                    newNum = newNumEdit.text.toString()
                    newName = newNameEdit.text.toString()

                    // Exceptions from this update are discarded without output, and the popup
                    // closes either way.
                    try {
                        farvoriteDb.execSQL(
                            "UPDATE `favorite` SET `num` = ?, `name` = ? WHERE _id = ? ;",
                            arrayOf<Any>(newNum, newName, listID)
                        )
                    } catch (e: Exception) {

                    }

                    finishAct()

                }

                // Returning false even after a save leaves the action unconsumed, so the editor's
                // default handling also runs.
                return false
            }
        })


        modiBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                newNum = newNumEdit.text.toString()
                newName = newNameEdit.text.toString()


                try {
                    // The arguments follow the placeholders: num, name, then the _id key.
                    farvoriteDb.execSQL(
                        "UPDATE `favorite` SET `num` = ?, `name` = ? WHERE _id = ? ;",
                        arrayOf<Any>(newNum, newName, listID)
                    )
                } catch (e: Exception) {

                    e.printStackTrace()

                }

                finishAct()

            }
        })


        delBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                try {
                    farvoriteDb.execSQL("DELETE FROM `favorite` WHERE `_id` = ?;", arrayOf<Any>(listID))

                    // The toast appears only when the delete does not throw.
                    RhinoToast.rhinoToast(this@FavorPopup, RToast.NORMAL, "removed")


                } catch (e: SQLException) {
                    e.printStackTrace()
                }


                finishAct()

            }
        })


        cancelBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finishAct()
            }
        })


        SoftKeyboard.showKeyboard(this)

    }

    override fun onDestroy() {
        // Closed before super.onDestroy; this connection is separate from the one FavorAdapter
        // opens.
        farvoriteDb.close()
        super.onDestroy()
    }

    private fun finishAct() {
        var intent = Intent()
        // RESULT_OK is sent on every exit, including cancel and failed writes, so the caller
        // cannot tell from the result code whether anything changed.
        setResult(Activity.RESULT_OK, intent)
        finish()

        // finish() only schedules teardown, so the activity can still be passed to hideKeyboard
        // here.
        SoftKeyboard.hideKeyboard(this)


    }
}

/*
 * Shows a single text field at the top of the screen, asks for a name and returns it to the
 * calling activity, with the check chosen by the intent's action. When the keyboard's done key or
 * enter is pressed, the trimmed text is read, and an empty entry is replaced by a timestamp.
 * Depending on the action, the name is compared with records in the loop SQLite database or with
 * files in Gateway.STORAGE_DIR. If there is a clash, showOverwriteDialog asks whether to replace
 * the existing item; otherwise the activity finishes with RESULT_OK and the name. The field name
 * links the listener and the dialog, so it has to be set before the dialog is shown.
 */
package com.alnetec.loopmaker.support.util

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.sequencer.infor.JsonKeys

import java.io.File
import java.text.SimpleDateFormat
import java.util.GregorianCalendar
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class NameActivity : AppCompatActivity() {

    /**
     * Set only by the song, group and export branches, just before their exists() check; both are
     * lateinit, so reading them before one of those branches runs throws.
     */
    internal lateinit var fileOut: File
    internal lateinit var saveStr: String
    internal var name = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // display on the top
        val wlp = window.attributes
        // START|TOP pins the window to the top-left corner, FLAG_DIM_BEHIND dims the caller
        // underneath, and FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges.
        wlp.gravity = Gravity.START or Gravity.TOP
        wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        val layout = layoutInflater.inflate(R.layout.activity_name, null) as LinearLayout
        setContentView(layout, wlp)

        // read action code
        val action =
            if (intent.action == null) ""
            else intent.action!!

        val text = intent.getStringExtra("name") ?: ""

        if (text.isNotEmpty()) {
            findViewById<EditText>(R.id.nameEt).setText(text)
        }

        findViewById<EditText>(R.id.nameEt).requestFocus()
        // NO_EXTRACT_UI stops the keyboard from replacing the screen with a full-screen editor in
        // landscape, so this field stays visible.
        findViewById<EditText>(R.id.nameEt).imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI

        // event is null for IME actions and non-null for hardware keys, hence the safe calls;
        // either the done action or an enter key submits the name.
        findViewById<EditText>(R.id.nameEt).setOnEditorActionListener { _, actionId, event ->

            if (actionId == EditorInfo.IME_ACTION_DONE
                || event?.keyCode == KeyEvent.KEYCODE_ENTER) {

                val name_et = findViewById<EditText>(R.id.nameEt)
                name = name_et.text.toString().trim()

                // A blank entry gets the current local time as year-month-day-hour-minute-second
                // joined by dashes, so saving never uses an empty name.
                if (name.isEmpty()) {
                    val gc = GregorianCalendar()
                    val sdf = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault())
                    name = sdf.format(gc.time)
                }

                // Returns the received intent itself, so any extras the caller sent come back
                // along with "name".
                if (action == Action.getTitle) {

                    intent.putExtra("name", name)
                    setResult(RESULT_OK, intent)
                    finish()


                }  else if (action == Action.loopSave) {

                    // checkNameLoop returns the matching row's _id, or null; that id is passed to
                    // the dialog so an overwrite reply can name the record to replace.
                    val overwrite_id = checkNameLoop(name)
                    if (null != overwrite_id) showOverwriteDialog(overwrite_id)
                    else {
                        intent.putExtra("name", name)
                        intent.putExtra("type", "new")
                        setResult(RESULT_OK, intent)
                        finish()
                    }

                } else if (action == Action.songSave) {

                    // For file-based saves the target is name plus extension inside STORAGE_DIR; a
                    // clash opens the dialog with a null id, so that reply has no "_id" extra.
                    saveStr = name + Config.songExtension
                    fileOut = File(Gateway.STORAGE_DIR, saveStr)
                    if (fileOut.exists()) showOverwriteDialog(null)
                    else {
                        intent.putExtra("name", name)
                        setResult(RESULT_OK, intent)
                        finish()
                    }

                }  else if (action == Action.groupNew || action == Action.groupSave) {

                    // Both group actions share this check and mark a non-clashing name with "type"
                    // = "new".
                    saveStr = name + Config.groupExtension
                    fileOut = File(Gateway.STORAGE_DIR, saveStr)
                    if (fileOut.exists()) showOverwriteDialog(null)
                    else {
                        intent.putExtra("name", name)
                        intent.putExtra("type", "new")
                        setResult(RESULT_OK, intent)
                        finish()
                    }

                } else if (action == Action.songExport) {

                    // The export file always has the ".mid" extension; like songSave, this success
                    // path adds no "type" extra.
                    saveStr = name + ".mid"
                    fileOut = File(Gateway.STORAGE_DIR, saveStr)
                    if (fileOut.exists()) showOverwriteDialog(null)
                    else {
                        intent.putExtra("name", name)
                        setResult(RESULT_OK, intent)
                        finish()
                    }



                } else if (action == Action.progression) {


                    // Same flow as loopSave, but the match comes from checkNameProg.
                    val overwrite_id = checkNameProg(name)
                    if (null != overwrite_id) showOverwriteDialog(overwrite_id)
                    else {
                        intent.putExtra("name", name)
                        intent.putExtra("type", "new")
                        setResult(RESULT_OK, intent)
                        finish()
                    }


                } else {
                    intent.putExtra("name", name)
                    setResult(RESULT_OK, intent)
                    finish()
                }

            } else if (event?.keyCode == KeyEvent.KEYCODE_BACK) {
                // Back sends a fresh empty intent with RESULT_CANCELED, so no name is returned.
                val intent = Intent()
                setResult(RESULT_CANCELED, intent)
                finish()
            }
            // The listener always returns false, so the event is never marked as consumed and
            // default handling still runs.
            false
        }

        SoftKeyboard.showKeyboard(this)
    }

    /**
     * The overwrite reply is built on a new Intent, so the caller's original extras are not
     * returned; it carries "type" = "over" and an "_id" only for database matches. The dialog
     * cannot be dismissed by tapping outside it. Its cancel button restores focus and the
     * keyboard, so the user can type another name and the editor listener runs again.
     */
    internal fun showOverwriteDialog(idString: String?) {

        val alertDialogBuilder = AlertDialog.Builder(this)
        // set dialog message, and provide Button to click
        alertDialogBuilder.setMessage("The same name exists. Overwrite?")
            .setCancelable(false)
            .setPositiveButton("Overwrite") { _, _ ->
                val intent = Intent()
                intent.putExtra("name", name)
                intent.putExtra("type", "over")
                if (idString != null) {
                    intent.putExtra("_id", idString)
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            .setNegativeButton("Cancle") { dialog, _ ->
                dialog.cancel()
                SoftKeyboard.showKeyboard(this)
                findViewById<EditText>(R.id.nameEt).requestFocus()
                findViewById<EditText>(R.id.nameEt).imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
            }
        // create alert dialog
        val alertDialog = alertDialogBuilder.create()
        // show it
        alertDialog.show()
    }



    /**
     * Opens the loop database read-write, scans every row of Config.loopTable, and parses the
     * "loop" column as JSON to compare LOOP_INFORS→LOOP_NAME with name (case-sensitive). It
     * returns the first match's "_id" as a string. Rows with invalid JSON are skipped. If the open
     * or query throws, cursor stays null and the method returns null, so the name is treated as
     * new.
     */
    private fun checkNameLoop(name: String): String? {

        val path = "data/data/$packageName/databases/"
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null

        try {
            db = SQLiteDatabase.openDatabase(path + Config.dbLoop, null, SQLiteDatabase.OPEN_READWRITE)
            cursor = db.rawQuery("SELECT * FROM `" + Config.loopTable + "` ;", null)
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }

        if (null != cursor) {

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {

                val data = cursor.getString(cursor.getColumnIndex("loop"))

                try {
                    val json = JSONObject(data)
                    val loop_infor = json.getJSONObject(JsonKeys.LOOP_INFORS)
                    val loop_name = loop_infor.getString(JsonKeys.LOOP_NAME)
                    if (loop_name == name) {
                        // The _id is read before also{} closes the cursor and database, so both
                        // are released on this early return.
                        return cursor.getString(cursor.getColumnIndex("_id")).also { cursor.close(); db?.close() }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                cursor.moveToNext()
            }
            cursor.close()
        }
        // Also closes a database that opened successfully but whose query then failed.
        db?.close()
        return null
    }



    /**
     * Uses the same scan and cleanup as checkNameLoop, but reads the column named Config.loopTable
     * and compares SONG_INFORS→TITLE with name.
     */
    private fun checkNameProg(name: String): String? {

        val path = "data/data/$packageName/databases/"
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null

        try {
            db = SQLiteDatabase.openDatabase(path + Config.dbLoop, null, SQLiteDatabase.OPEN_READWRITE)
            cursor = db.rawQuery("SELECT * FROM `" + Config.loopTable + "` ;", null)
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }

        if (null != cursor) {

            cursor.moveToFirst()
            while (!cursor.isAfterLast) {

                val data = cursor.getString(cursor.getColumnIndex(Config.loopTable))

                try {
                    val json = JSONObject(data)
                    val song_infor = json.getJSONObject(JsonKeys.SONG_INFORS)
                    val title = song_infor.getString(JsonKeys.TITLE)

                    if (title == name) {
                        return cursor.getString(cursor.getColumnIndex("_id")).also { cursor.close(); db?.close() }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                cursor.moveToNext()
            }
            cursor.close()
        }
        db?.close()
        return null
    }
}

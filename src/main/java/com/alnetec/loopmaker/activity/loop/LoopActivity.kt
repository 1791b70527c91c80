/*
 * Shows the loops stored in a SQLite table as a list, previews one loop at a time, deletes the
 * checked loops, and saves or opens the whole loop database as a group file. setupActivity reads
 * the table into a cursor and gives it to LoopAdapter; if the table is missing, it first builds it
 * from the older table. playHandle picks the loop to preview, and playTable and stopTable keep the
 * row button's icon in step with playback. Checked rows are tracked by _id in checkedIds, which
 * the attach listener and keepChecked keep up to date as rows scroll. Opening copies the chosen
 * file over the database file and relaunches the activity; saving copies the database file out to
 * the storage directory.
 */
package com.alnetec.loopmaker.activity.loop

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Control
import com.alnetec.loopmaker.activity.Alnetec
import com.alnetec.loopmaker.activity.Rhino
import com.alnetec.loopmaker.support.util.Action
import com.alnetec.loopmaker.support.util.Code
import com.alnetec.loopmaker.support.util.NameActivity
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.midi.RhinoUtil

import java.io.File
import java.io.IOException

import okio.Okio

import org.json.JSONException
import org.json.JSONObject

class LoopActivity : Rhino() {
    internal lateinit var control: Control
    lateinit var loopList: RecyclerView
    internal var posiotion: Int = 0
    /**
     * The button of the loop being previewed, or null when nothing plays. playHandle compares it
     * by identity, and stopTable sets it back to null.
     */
    internal var curPreBtn: ImageButton? = null
    /**
     * Set before each playTable call, which reads the loop JSON text from listeningLoop and marks
     * this button as playing.
     */
    internal lateinit var listeningBtn: ImageButton
    internal lateinit var listeningLoop: String
    internal lateinit var loopAdapter: LoopAdapter
    internal var action: String? = null
    /**
     * The activity owns this cursor even though the adapter reads from it. It is closed when
     * setupActivity replaces it and again in onDestroy.
     */
    internal lateinit var cursor: Cursor
    // The _ids of checked rows. A row view holds its checkbox only while it is attached, so its state
    // is kept here when it leaves the screen and given back when that row is shown again.
    internal val checkedIds = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loop)
        adHelper.initAdGroup(this)
        setTitle(groupName)

        showHeader()
        loopList = findViewById(R.id.loopList)
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        loopList.layoutManager = linearLayoutManager
        loopList.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                val checkBox = view.findViewById<CheckBox>(R.id.checkBox)
                // A recycled row view may still carry the checkbox state of the row it showed
                // before. Setting it from checkedIds, keyed by the tag's _id string, shows only
                // stored ids as checked.
                checkBox.isChecked = checkedIds.contains(checkBox.tag.toString())
            }
            override fun onChildViewDetachedFromWindow(view: View) = keepChecked(view)
        })
        control = Control(this)

        // The list already has its layout manager and attach listener at this point, so the
        // adapter installed here starts with the checkbox sync in place.
        setupActivity()
    }

    internal fun showHeader() {
        // Exactly one header is made visible: top_human for DR_LOOP, top_chord for BA_LOOP, and
        // top_voicing for any other app name.
        when {
            Config.APP_NAME == Alnetec.DR_LOOP -> {
                val drumHead = findViewById<TextView>(R.id.top_human)
                drumHead.visibility = View.VISIBLE
            }
            Config.APP_NAME == Alnetec.BA_LOOP -> {
                val bassHead = findViewById<TextView>(R.id.top_chord)
                bassHead.visibility = View.VISIBLE
            }
            else -> {
                val chordHead = findViewById<TextView>(R.id.top_voicing)
                chordHead.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Tapping the button that is already previewing stops playback. Tapping another button while
     * playing stops the old loop and starts the new one. Tapping any button while idle starts it.
     */
    internal fun playHandle(listrnBtn: ImageButton, loop: String) {

        if (IS_RUNNING) {
            if (curPreBtn === listrnBtn) {
                stopTable()
            } else {
                stopTable()
                listeningBtn = listrnBtn
                listeningLoop = loop
                playTable()
            }
        } else {
            listeningBtn = listrnBtn
            listeningLoop = loop
            playTable()
        }
    }


    /**
     * Loads the loop table into the list. If the table is missing, it is created
     * and filled from the legacy table.
     */
    @SuppressLint("Recycle")
    override fun setupActivity() {
        // The previous list's cursor is closed before it is replaced.
        if (::cursor.isInitialized) cursor.close()
        try {
            // If the loop table does not exist, this query throws, and the catch below creates the
            // table and migrates the old rows into it.
            cursor = loopDb.rawQuery(
                    "SELECT * FROM `" + Config.loopTable + "` ;", null)
        } catch (e: Exception) {
            // Each row holds one loop as JSON text in `loop`, keyed by an autoincrement `_id`.
            // That _id is what the row checkboxes carry as their tag.
            loopDb.execSQL("CREATE TABLE '" + Config.loopTable + "' ( `_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, `loop` TEXT);")
            cursor = loopDb.rawQuery("SELECT * FROM `" + Config.oldTable + "` ;", null)
            cursor.moveToFirst()
            // Each row of the old table, with its name, pattern and font, is converted to loop
            // JSON by legacyloop_json and inserted with a bound parameter.
            while (!cursor.isAfterLast) {
                val loopName = cursor.getString(cursor.getColumnIndex("name"))
                val pattern = cursor.getString(cursor.getColumnIndex("pattern"))
                val loopFont = cursor.getString(cursor.getColumnIndex("font"))
                val jsonLoop = dataHandler.legacyloop_json(pattern, loopName, loopFont)
                loopDb.execSQL("INSERT INTO `" + Config.loopTable + "` (`loop`) VALUES (?);", arrayOf<Any?>(jsonLoop))
                cursor.moveToNext()
            }

            // The cursor on the old table is closed before the variable is pointed at the new
            // table.
            cursor.close()
            cursor = loopDb.rawQuery("SELECT * FROM `" + Config.loopTable + "` ;", null)

        }


        loopAdapter = LoopAdapter(this, cursor)
        loopList.adapter = loopAdapter
        // The old rows were recycled by now; the new list starts with nothing checked.
        checkedIds.clear()
    }

    override fun playTable() {
        try {
            // The loop JSON must hold LOOP_INFORS and PATTERN objects; their parsed forms replace
            // loopInfor and samplePattern.
            val jsonOject = JSONObject(listeningLoop)

            var loopInfors = jsonOject.getJSONObject(JsonKeys.LOOP_INFORS)
            loopInfor = dataHandler.getLoopInfor(loopInfors)
            getLoopInformation(loopInfor)

            var patterns = jsonOject.getJSONObject(JsonKeys.PATTERN)
            samplePattern = dataHandler.pattern_Json_Map(patterns)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        curPreBtn = listeningBtn
        curPreBtn?.setImageResource(R.drawable.ic_listen_on)
        IS_RUNNING = true
        processLoop.playLoop()

    }

    override fun stopTable() {
        // The base class stops playback first; then the icon of the previewing button, if any, is
        // reset.
        super.stopTable()
        if (curPreBtn != null) {
            curPreBtn!!.setImageResource(R.drawable.ic_listen_off)
            curPreBtn = null
        }
    }

    override fun reset() {
        // Every loop row is removed, the title goes back to "Default", and the list reloads empty.
        loopDb.execSQL(" DELETE FROM `" + Config.loopTable + "`; ")
        setTitle("Default")
        control.titleTv!!.text = title_2
        setupActivity()
    }

    override fun startOpen() {
        var intent = Intent()
        // Any file type can be picked here; openData checks the group extension afterwards.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        try {
            startActivityForResult(Intent.createChooser(intent, "Select a File"), Code.OPEN);
        } catch (ex: ActivityNotFoundException) {
            RhinoToast.rhinoToast(
                this,
                RToast.ERROR,
                "Please install file chooser."
            );
        }

    }

    override fun startSave() {
        // NameActivity gets the current title_2 as "name". saveData later reads the chosen name
        // back from the "name" extra of the Code.SAVE result.
        val naming = Intent(this, NameActivity::class.java)
        naming.putExtra("name", title_2)
        naming.action = Action.groupSave
        naming.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(naming, Code.SAVE)
    }

    // Replaces the loop database with the chosen group file, then restarts the activity.
    override fun openData(data: Intent) {
        val uri = data.data ?: return
        // A content URI's path may be a document id, so the provider's display name is asked
        // first; the URI path's last part is the name when there is none.
        val fileName = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: File(uri.path).name
        // The extension is matched anywhere in the name, not only at its end.
        if (fileName.contains(Config.groupExtension)) {
            try {
                // When the provider gives no stream, this returns with no toast.
                val stream = contentResolver.openInputStream(uri) ?: return

                val databaseDir = "data/data/$packageName/databases/"
                // The chosen file overwrites the loop database file in place, so the table read
                // after the relaunch comes from it.
                val dbFile = File(databaseDir + Config.dbLoop)

                Okio.source(stream).use { source ->
                    Okio.buffer(Okio.sink(dbFile)).use { sink ->
                        sink.writeAll(source)
                    }
                }

                // Every occurrence of the extension is removed from the file name, not only a
                // trailing one.
                groupName = fileName.replace(Config.groupExtension, "")
                setTitle(groupName)
                if (control.titleTv != null) {
                    control.titleTv!!.text = title_2
                }
                // The group name is stored under "groupName" in the options preferences.
                prefsHandler.optionEditor.putString("groupName", groupName)
                prefsHandler.optionEditor.apply()
                RhinoToast.rhinoToast(this, RToast.NORMAL, "$fileName is opened.")
                // Relaunch with the same intent so the activity reloads from the replaced
                // database; the caller's result is forwarded to the new list.
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
                finish()
                return
            } catch (e: IOException) {
            }
            // This line runs only after an IOException, because the success path has already
            // returned.
            RhinoToast.rhinoToast(this, RToast.ERROR, "Open failed")
        } else {
            RhinoToast.rhinoToast(this, RToast.ERROR,
                    "!Not a correct file type. \nPlease choose '" + Config.groupExtension + "' file.")
        }
    }

    override fun saveData(data: Intent) {
        // The result must carry a "name" extra; if it does not, the !! throws.
        groupName = data.getStringExtra("name")!!
        setTitle(groupName)
        if (control.titleTv != null) {
            control.titleTv!!.text = title_2
        }
        // backupGroup builds the backup's file name from title_2, not from groupName.
        backupGroup()
        prefsHandler.optionEditor.putString("groupName", groupName)
        prefsHandler.optionEditor.apply()
        if (adHelper.adGroupInter.isLoaded) {
            adHelper.adGroupInter.show()
        }
    }

    internal fun backupGroup() {
        try {
            // Special characters in the title pass through checkSpecialChar before the group
            // extension is appended.
            val backupName = RhinoUtil.checkSpecialChar(title_2) + Config.groupExtension

            val databaseDir = "data/data/$packageName/databases/"
            val dbFile = File(databaseDir + Config.dbLoop)
            // The database file is copied into Gateway.STORAGE_DIR, and a file there with the same
            // name is overwritten.
            val backupFile = File(Gateway.STORAGE_DIR, backupName)

            Okio.source(dbFile).use { source ->
                Okio.buffer(Okio.sink(backupFile)).use { sink ->
                    sink.writeAll(source)
                }
            }

            RhinoToast.rhinoToast(this, RToast.NORMAL, "$backupName is saved.")
        } catch (e: IOException) {
            RhinoToast.rhinoToast(this, RToast.ERROR, "Save failed.")
        }
    }

    /**
     * Deletes the checked loops and reloads the list.
     */
    override fun delete() {
        // The attached rows' checkboxes are read into checkedIds, which already holds the rows
        // scrolled off the screen. Each checkbox tag holds that row's _id.
        for (i in 0 until loopList.childCount) {
            keepChecked(loopList.getChildAt(i))
        }
        // Each checked _id is deleted by its own statement, with the id bound as a parameter.
        for (id in checkedIds) {
            loopDb.execSQL(" DELETE FROM `" + Config.loopTable + "` WHERE `_id` = ? ; ", arrayOf<Any?>(id))
        }
        // The select-all box is cleared, since the rows it covered are gone.
        val checkAll = findViewById<CheckBox>(R.id.checkAll)
        checkAll.isChecked = false
        RhinoToast.rhinoToast(this, RToast.NORMAL, "Deleted.")
        // Reloading also empties checkedIds, so the deleted ids do not carry over.
        setupActivity()
    }

    /**
     * The row's checkbox state is copied into checkedIds under its tag: added when checked,
     * removed when not.
     */
    internal fun keepChecked(row: View) {
        val checkBox = row.findViewById<CheckBox>(R.id.checkBox)
        if (checkBox.isChecked) checkedIds.add(checkBox.tag.toString()) else checkedIds.remove(checkBox.tag.toString())
    }

    override fun onPause() {
        // Preview stops whenever the activity leaves the foreground.
        stopTable()
        super.onPause()

    }


    override fun onDestroy() {
        try {
            // The cursor may never have been set if onCreate did not reach setupActivity. The
            // catch absorbs that, as well as any error from closing.
            cursor.close()
        } catch (e: Exception) {
        }

        super.onDestroy()
    }

}

/*
 * Makes sure the app's database file exists in its databases directory and is at least as new as
 * the copy bundled in assets. A missing file is copied from assets and stamped with DB_VER. An
 * existing file whose stored user version is below DB_VER is overwritten by the asset and
 * restamped. The connection serves only these checks and is closed at the end of construction.
 */
package com.alnetec.loopmaker.support.database

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

import com.alnetec.loopmaker.Config
import com.alnetec.sequencer.midi.RhinoUtil

import java.io.File
import java.io.IOException

import okio.Okio

class DBHelper(private val mContext: Context) {

    /**
     * Stays uninitialized when every open attempt fails, which is why each close is guarded by
     * isInitialized.
     */
    private lateinit var DB: SQLiteDatabase
    private val dbPath = "data/data/" + mContext.packageName + "/databases/"
    private val dbFile: File

    /**
     * Remains 0 when Config.dbVer is not numeric, so an existing file is then replaced only if
     * reading its version fails.
     */
    private var DB_VER = 0

    init {
        if (RhinoUtil.isNumeric(Config.dbVer)) DB_VER = Config.dbVer.toInt()
        File(dbPath).mkdirs()
        dbFile = File(dbPath + Config.dbName)

        if (dbFile.exists()) {
            try {
                DB = SQLiteDatabase.openDatabase(dbPath + Config.dbName, null, SQLiteDatabase.OPEN_READWRITE)
            } catch (e: SQLException) {
                e.printStackTrace()
            }
            // When the bundled version is newer than the stored one, the connection is closed, the
            // file is overwritten with the asset, reopened and stamped with DB_VER.
            if (checkVER()) {
                if (::DB.isInitialized) DB.close()
                updateDB()
                try {
                    DB = SQLiteDatabase.openDatabase(dbPath + Config.dbName, null, SQLiteDatabase.OPEN_READWRITE)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
                makeVer()
            }
        } else {
            // Copy the bundled database from assets
            try {
                Okio.source(mContext.assets.open(Config.dbName)).use { source ->
                    Okio.buffer(Okio.sink(dbFile)).use { fileSink -> fileSink.writeAll(source) }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                DB = SQLiteDatabase.openDatabase(dbPath + Config.dbName, null, SQLiteDatabase.OPEN_READWRITE)
            } catch (e: SQLException) {
                e.printStackTrace()
            }
            makeVer()
        }
        // The screens open their own connections, so this one is closed once the copy is checked.
        if (::DB.isInitialized) DB.close()
    }

    /**
     * Overwrites the whole file with the asset, discarding anything stored in it.
     */
    private fun updateDB() {
        try {
            Okio.source(mContext.assets.open(Config.dbName)).use { source ->
                Okio.buffer(Okio.sink(dbFile)).use { fileSink -> fileSink.writeAll(source) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun makeVer() {
        try {
            // Sets the SQLite user version; if DB was never opened, the failure is only printed.
            DB.version = DB_VER
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun checkVER(): Boolean {
        try {
            // Example: DB_VER 3 with a stored version of 2 gives true. Any exception, including DB
            // never having been opened, also counts as outdated.
            if (DB_VER > DB.version) return true
        } catch (e: Exception) {
            e.printStackTrace()
            return true
        }
        return false
    }
}

/*
 * Creates the loop table, whose rows each hold one loop as JSON text, and seeds it from Default.db
 * in the app's databases directory when that file exists. Rows are copied from a same-named table
 * in that file. If reading it throws SQLException, rows are instead built from Config.oldTable,
 * where each row's name, pattern and font become one loop string through
 * DataHandler.legacyloop_json. Upgrades change nothing.
 */
package com.alnetec.loopmaker.support.database

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.alnetec.loopmaker.Config
import com.alnetec.sequencer.midi.DataHandler

import java.io.File

class DBLoopHelper(private val mContext: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(mContext, name, factory, version) {

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {

        val LOOP_TABLE = Config.loopTable

        sqLiteDatabase.execSQL("CREATE TABLE '" + LOOP_TABLE + "' " +
                "( " +
                "`_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                "`loop` TEXT" +     // jsonテキストを保存
                ");")

        val defaultDb = "data/data/" + mContext.packageName + "/databases/Default.db"
        if (File(defaultDb).exists()) {
            val defaultLoopDB = SQLiteDatabase.openDatabase(defaultDb, null, SQLiteDatabase.OPEN_READWRITE)
            try {
                // A Default.db without this table makes this query throw SQLException, which
                // switches to the legacy table below.
                val cur = defaultLoopDB.rawQuery("SELECT * FROM `$LOOP_TABLE` ;", null)
                cur.moveToFirst()
                while (!cur.isAfterLast) {
                    // Only the loop text is copied; new _id values come from AUTOINCREMENT, so
                    // source ids are not kept.
                    sqLiteDatabase.execSQL("INSERT INTO `" + LOOP_TABLE + "` (`loop`) " +
                            "VALUES (?);",
                            arrayOf<Any?>(cur.getString(cur.getColumnIndex("loop"))))
                    cur.moveToNext()
                }
                cur.close()
            } catch (e: SQLException) {
                try {
                    val OLD_TABLE = Config.oldTable
                    val cur = defaultLoopDB.rawQuery("SELECT * FROM `$OLD_TABLE` ;", null)
                    cur.moveToFirst()
                    while (!cur.isAfterLast) {

                        val basicName = cur.getString(cur.getColumnIndex("name"))
                        val pattern = cur.getString(cur.getColumnIndex("pattern"))
                        val font = cur.getString(cur.getColumnIndex("font"))

                        val dh = DataHandler()
                        // Each legacy row becomes one loop row, with its text bound as a parameter
                        // rather than spliced into the SQL.
                        sqLiteDatabase.execSQL("INSERT INTO `" + LOOP_TABLE + "` (`loop`) " +
                                "VALUES (?);",
                                arrayOf<Any?>(dh.legacyloop_json(pattern, basicName, font)))
                        cur.moveToNext()
                    }
                    cur.close()
                } catch (e1: SQLException) {
                    // If the legacy table cannot be read either, the error is only printed and
                    // onCreate still completes with the table created.
                    e1.printStackTrace()
                }
            }
            defaultLoopDB.close()
        }
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVer: Int, newVer: Int) {
    }
}

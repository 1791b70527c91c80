/*
 * Manages the SQLite database that stores chord progressions as JSON text, one row each in the
 * progression table. A fresh database gets only that table. Upgrading from version 1 also creates
 * the table, then fills it by running each row of the older chordpattern table, in _id order,
 * through Update.pattern_json_for_progression.
 */
package com.alnetec.loopmaker.support.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DBPlayerHelper(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context, name, factory, version) {

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        val createTableQuery = "CREATE TABLE 'progression' ( `_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, `progression` TEXT )"
        sqLiteDatabase.execSQL(createTableQuery)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVer: Int, newVer: Int) {
        // Upgrades from any other old version change nothing.
        if (oldVer == 1) {
            val createTableQuery = "CREATE TABLE 'progression' ( `_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, `progression` TEXT )"
            sqLiteDatabase.execSQL(createTableQuery)

            val selectQuery = " SELECT * FROM `chordpattern` ORDER BY `_id` ASC ; "
            sqLiteDatabase.rawQuery(selectQuery, null).use { cursor ->
                cursor.moveToFirst()
                val ud = Update()
                // On an empty table, moveToFirst leaves the cursor after the last row, so the loop
                // is skipped.
                while (!cursor.isAfterLast) {
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val pattern = cursor.getString(cursor.getColumnIndex("pattern"))
                    val insertQuery = "INSERT INTO `progression` (`progression`) VALUES (?);"
                    sqLiteDatabase.execSQL(insertQuery, arrayOf<Any?>(ud.pattern_json_for_progression(pattern, name)))
                    cursor.moveToNext()
                }
            }
        }
    }
}

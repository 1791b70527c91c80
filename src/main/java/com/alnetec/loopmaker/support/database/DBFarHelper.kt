/*
 * Keeps a favorite table of _id, num and name. An upgrade from version 1 rewrites each favorite's
 * _id to the new_id that the oldset table of a separate database maps it to. Upgrades from any
 * other version only open and close that database.
 */
package com.alnetec.loopmaker.support.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.alnetec.loopmaker.Config

class DBFarHelper(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context, name, factory, version) {

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE 'favorite' (_id INTEGER PRIMARY KEY, num INTEGER, name TEXT);")
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVer: Int, newVer: Int) {
        var myDataBase: SQLiteDatabase? = null
        try {
            // Reads the oldset mapping from the com.alnetec.chord database. If it cannot be
            // opened, the error is logged and every remap below is skipped.
            val myPath = "data/data/" + "com.alnetec.chord" + "/databases/" + Config.dbName
            myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (oldVer == 1) {
            // Remap favorite ids through the `oldset` table
            val FARVO_TABLE = "favorite"
            val newCursor = sqLiteDatabase.rawQuery(" SELECT * FROM `$FARVO_TABLE` ORDER BY `_id` ASC ; ", null)
            // On an empty table isAfterLast is already true, so the loop body never runs.
            newCursor.moveToFirst()
            while (!newCursor.isAfterLast) {
                val id = newCursor.getString(newCursor.getColumnIndex("_id"))
                // A failure on one row, such as the source database not having opened or no
                // matching oldset row, is swallowed, so that favorite keeps its old _id and the
                // loop goes on. Example: _id 12 with an oldset row mapping 12 to new_id 40 becomes
                // 40.
                try {
                    val newID = myDataBase!!.rawQuery(" SELECT * FROM `oldset` WHERE `_id` = '$id' LIMIT 1 ; ", null).use { cursor ->
                        cursor.moveToFirst()
                        cursor.getString(cursor.getColumnIndex("new_id"))
                    }
                    sqLiteDatabase.execSQL("UPDATE `$FARVO_TABLE` SET `_id` = $newID WHERE `_id` = '$id' ;")
                } catch (e: Exception) {
                }
                newCursor.moveToNext()
            }
            newCursor.close()
        }
        myDataBase?.close()
    }
}

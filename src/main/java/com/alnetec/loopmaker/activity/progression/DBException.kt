/*
 * Creates the progression and example tables with the columns that the progression screens query,
 * and leaves them empty.
 */
package com.alnetec.loopmaker.activity.progression

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Last resort when chordprog.db cannot be opened: empty tables of the shape the screens query.
 */
class DBException(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, name, factory, version) {

    override fun onCreate(db: SQLiteDatabase) {
        // IF NOT EXISTS lets onUpgrade run this again without touching tables or rows that already
        // exist.
        db.execSQL("CREATE TABLE IF NOT EXISTS `progression` (_id INTEGER PRIMARY KEY, prog_id TEXT, cate1 TEXT, cate2 TEXT, name TEXT, file TEXT, rate TEXT);")
        db.execSQL("CREATE TABLE IF NOT EXISTS `example` (_id INTEGER PRIMARY KEY, prog_id TEXT, ex_num INTEGER, pattern TEXT);")
    }

    /**
     * There is no migration: a version change only adds the tables that are missing.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = onCreate(db)
}

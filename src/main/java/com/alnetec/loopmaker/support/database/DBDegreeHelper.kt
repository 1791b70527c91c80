/*
 * Creates a table named after Config.APP_NAME, with an integer _id key and a required text set
 * column, and seeds it with ten rows whose ids run from 1 to 10, each with an empty set; upgrades
 * change nothing.
 */
package com.alnetec.loopmaker.support.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.alnetec.loopmaker.Config

class DBDegreeHelper(private val mContext: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(mContext, name, factory, version) {

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {

        val DEGREE_TABLE = Config.APP_NAME

        sqLiteDatabase.execSQL("CREATE TABLE '$DEGREE_TABLE' (`_id` INTEGER NOT NULL UNIQUE, `set` TEXT NOT NULL, PRIMARY KEY(`_id`));")
        for (i in 1..10) {
            sqLiteDatabase.execSQL("INSERT INTO `$DEGREE_TABLE`(`_id`,`set`) VALUES ($i,'');")
        }
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVer: Int, newVer: Int) {
    }
}

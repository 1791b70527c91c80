/*
 * Shows every row of the progression table in chordplayer.db as a full-screen list built by
 * UserAdapter. onCreate opens the database, runs the query, and passes the open cursor to the
 * adapter. onDestroy closes the cursor and then the database. refresh rebuilds the list by
 * restarting this activity, so the new instance runs a fresh query.
 */
package com.alnetec.loopmaker.activity.progression

import android.annotation.SuppressLint
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.support.database.DBPlayerHelper

class UserActivity : AppCompatActivity() {
    internal lateinit var userAdapter: UserAdapter
    internal lateinit var user_data_list: RecyclerView

    internal lateinit var playerDb: SQLiteDatabase
    internal lateinit var cursor: Cursor

    /**
     * The Recycle warning is suppressed because the cursor must stay open while the adapter uses
     * it and is closed in onDestroy instead.
     */
    @SuppressLint("Recycle")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_data)

        // Passes the file name and schema version 2 to DBPlayerHelper.
        playerDb = DBPlayerHelper(this@UserActivity, "chordplayer.db", null, 2).writableDatabase
        cursor = playerDb.rawQuery("SELECT * FROM `progression`;", null)

        user_data_list = findViewById(R.id.user_data_list)
        val layoutManager = LinearLayoutManager(this@UserActivity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        user_data_list.layoutManager = layoutManager
        userAdapter = UserAdapter(this@UserActivity, cursor)
        user_data_list.adapter = userAdapter
    }

    /**
     * The current instance finishes and a new one is started, so the list reloads from the
     * database. overridePendingTransition(0, 0) removes the switch animation.
     */
    fun refresh() {
        finish()
        val intent = Intent(this@UserActivity, UserActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        // The cursor and database live as long as the screen and are closed before super.onDestroy.
        cursor.close()
        playerDb.close()
        super.onDestroy()
    }
}

package com.alnetec.loopmaker.support.util

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import android.widget.Toast

enum class RToast { NORMAL, WARNING, ERROR }

/**
 * Short toast coloured by type. It is built on the application context, so the calling activity
 * may finish right after.
 */
object RhinoToast {
    fun rhinoToast(context: Context, type: RToast, message: String) {
        val app = context.applicationContext
        val toast = Toast.makeText(app, message, Toast.LENGTH_SHORT)
        val tv = TextView(app)
        tv.text = message
        tv.setTextColor(Color.WHITE)
        tv.setPadding(40, 24, 40, 24)
        tv.setBackgroundColor(when (type) {
            RToast.NORMAL -> 0xE0333333.toInt()
            RToast.WARNING -> 0xE0E08000.toInt()
            RToast.ERROR -> 0xE0C62828.toInt()
        })
        @Suppress("DEPRECATION")
        toast.view = tv
        toast.show()
    }
}

/*
 * Shows a bundled PDF: it copies the asset to the cache, offers the copy to a viewer through a
 * FileProvider content URI with read permission granted, and then finishes whether or not a viewer
 * opened.
 */
package com.alnetec.loopmaker.support.util

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File

/**
 * Copies the PDF asset named by extra "file" to the cache and hands it to a PDF viewer.
 */
class DescActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws when the extra "file" is missing.
        val name = intent.getStringExtra("file")!!
        val pdf = File(cacheDir, name)
        assets.open(name).use { input -> pdf.outputStream().use { input.copyTo(it) } }
        // The authority must match a FileProvider declared for this package.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", pdf)
        try {
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: ActivityNotFoundException) {
            // Shown when no installed app handles the PDF type.
            RhinoToast.rhinoToast(this, RToast.WARNING, "Please install a PDF viewer.")
        }
        finish()
    }
}

package com.alnetec.chord

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import com.alnetec.loopmaker.Gateway
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import java.io.File
import java.nio.file.Files

/** Reports the audio output properties as a phone does (set for every test in robolectric.properties). */
@Implements(AudioManager::class)
class PhoneAudioManager : ShadowAudioManager() {
    @Implementation
    protected fun getProperty(key: String): String? = when (key) {
        AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE -> "48000"
        AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER -> "192"
        else -> null
    }
}

/** Starts an app under Robolectric as a phone would, from its launcher through Gateway. */
object Phone {
    /** On a phone `data/data/<package>` relative to `/` is the app's data folder: map it onto this run's one. */
    fun mapDataFolder() {
        val app = RuntimeEnvironment.getApplication()
        val link = File("data/data/" + app.packageName).toPath()
        Files.createDirectories(link.parent)
        Files.deleteIfExists(link)
        Files.createSymbolicLink(link, app.dataDir.toPath())
    }

    /** Builds the activity that [from] started last, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun follow(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The texts that a screen's view tree shows now, in order. */
    fun texts(view: android.view.View): List<String> = when {
        view is android.widget.TextView -> listOf(view.text.toString())
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Launcher -> Gateway (its permission request answered) -> the app's first screen. */
    fun start(launcher: Class<out Activity>, grant: Boolean = true): Activity {
        mapDataFolder()
        com.alnetec.loopmaker.activity.progression.Progression.CURRENT_MODE = 0 // a new process starts at the top level
        val gateway = follow(Robolectric.buildActivity(launcher).setup().get()) as Gateway
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        gateway.onRequestPermissionsResult(gateway.DIR_PERMISSION, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(result))
        return follow(gateway).also { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)) }
    }
}

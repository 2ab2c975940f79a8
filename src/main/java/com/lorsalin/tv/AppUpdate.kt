/*
 * Supports a self-update flow: the APK is fetched from a fixed URL into a file in app storage, and
 * its package and version are read back for comparison. Install goes through a FileProvider
 * content URI. canInstall reports whether install is allowed, and unknownSourcesIntent opens the
 * screen to allow it. Release notes are stripped of links and sizes are formatted for display.
 */
package com.lorsalin.tv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import kotlin.math.roundToInt

/**
 * Helpers for the in-app APK updater: download the APK itself,
 * then hand it to the system installer.
 */
object AppUpdate {

    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    const val APK_FILE_NAME = "Example Player.apk"

    /**
     * Spaces in the file name are percent-encoded so it can sit in the URL path; other characters
     * are left unchanged.
     */
    fun downloadUrl(): String = "https://updates.example/${APK_FILE_NAME.replace(" ", "%20")}"

    fun apkFile(context: Context): File {
        // Falls back to the internal cache when getExternalFilesDir returns null, for example when
        // external storage is unavailable.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
        return File(dir, APK_FILE_NAME)
    }

    /** Reads the versionCode of a downloaded APK of this package via PackageManager, or null. */
    @Suppress("DEPRECATION")
    fun downloadedVersionCode(context: Context, file: File): Int? {
        return try {
            val info = context.packageManager.getPackageArchiveInfo(file.path, 0) ?: return null
            // An APK of another package yields null, so a foreign file is never reported as a
            // version of this app.
            if (info.packageName != context.packageName) return null
            // longVersionCode keeps versionCode in its low 32 bits, and toInt keeps only those
            // bits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else info.versionCode
        } catch (_: Exception) {
            null
        }
    }

    fun stripLinks(text: String): String {
        // For example, "Fixes" followed by a line "Download here: " plus a URL becomes just
        // "Fixes": the URL and prefix go, and the emptied line is dropped.
        var out = text.replace(Regex("https?://\\S+"), "")
        out = out.replace(Regex("(?i)download here:\\s*"), "")
        return out.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n").trim()
    }

    fun canInstall(context: Context): Boolean {
        // Below Android 8 there is no per-app install permission to query, so true is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else true
    }

    fun installIntent(context: Context, file: File): Intent {
        // The authority must match a declared FileProvider, and the file must lie in a path it
        // exposes, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME_TYPE)
            // NEW_TASK allows launching from a non-Activity context; the read grant lets the
            // installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    fun unknownSourcesIntent(context: Context): Intent {
        // The package: URI opens this app's own toggle rather than the full list.
        return Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
    }

    fun formatBytes(bytes: Long): String {
        if (bytes <= 0L) return "0 MB"
        // Uses 1_048_576-byte megabytes: 5_242_880 bytes prints 5.0 MB, and 15_728_640 prints 15
        // MB.
        val mb = bytes / 1_048_576.0
        return if (mb < 10) "%.1f MB".format(mb) else "%d MB".format(mb.roundToInt())
    }
}

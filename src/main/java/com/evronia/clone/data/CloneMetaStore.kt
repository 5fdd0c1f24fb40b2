package com.evronia.clone.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/**
 * Per-clone user metadata: a custom display name, a replaced launcher icon,
 * the clone order and a boost flag.
 *
 * Keyed by "package#userId". Icons are copied into app-private storage.
 */
class CloneMetaStore(context: Context) {

    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences("clone_meta", Context.MODE_PRIVATE)
    private val iconDir = File(appContext.filesDir, "clone_icons").apply { mkdirs() }

    /**
     * Every per-clone entry is this key plus a prefix ("name_", "icon_", "boost_"), e.g.
     * "com.x#10" gives "name_com.x#10".
     */
    private fun key(pkg: String, userId: Int) = "$pkg#$userId"

    fun getName(pkg: String, userId: Int): String? = prefs.getString("name_${key(pkg, userId)}", null)

    fun setName(pkg: String, userId: Int, name: String?) {
        prefs.edit().apply {
            // A blank or null name removes the entry, so getName returns null instead of an empty
            // string.
            if (name.isNullOrBlank()) remove("name_${key(pkg, userId)}")
            else putString("name_${key(pkg, userId)}", name.trim())
        }.apply()
    }

    /** Absolute path of the saved icon PNG, or null if none / file missing. */
    fun getIconPath(pkg: String, userId: Int): String? {
        val path = prefs.getString("icon_${key(pkg, userId)}", null) ?: return null
        // The saved path may outlive its file; a missing file reads as no icon.
        return if (File(path).exists()) path else null
    }

    /** Copy the image at [uri] into an app-private PNG and remember its path. */
    fun setIconFromUri(pkg: String, userId: Int, uri: Uri): Boolean {
        return runCatching {
            // The `return false` exits setIconFromUri itself: an unopenable URI or an undecodable
            // image returns false and leaves prefs untouched.
            val src = appContext.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it)
            } ?: return false
            // Always 192x192; a 400x200 source is stretched, not cropped.
            val scaled = Bitmap.createScaledBitmap(src, 192, 192, true)
            // "com.x#10" becomes "com.x_10.png"; the name is fixed per clone, so a new icon
            // overwrites the old file.
            val out = File(iconDir, key(pkg, userId).replace('#', '_') + ".png")
            FileOutputStream(out).use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
            prefs.edit().putString("icon_${key(pkg, userId)}", out.absolutePath).apply()
            true
        }.getOrDefault(false)
    }

    // --- Clone order ---

    /** Saved clone keys ("pkg#userId") in their recorded order. */
    fun cloneOrder(): List<String> {
        val raw = prefs.getString("clone_order", null) ?: return emptyList()
        // Empty lines are dropped, so an empty list saved as "" reads back as empty.
        return raw.split("\n").filter { it.isNotEmpty() }
    }

    /** Record the clone order. */
    fun setCloneOrder(keys: List<String>) {
        prefs.edit().putString("clone_order", keys.joinToString("\n")).apply()
    }

    // --- Per-clone boost flag ---

    fun isBoost(pkg: String, userId: Int): Boolean =
        prefs.getBoolean("boost_${key(pkg, userId)}", false)

    fun setBoost(pkg: String, userId: Int, on: Boolean) {
        prefs.edit().apply {
            if (on) putBoolean("boost_${key(pkg, userId)}", true)
            else remove("boost_${key(pkg, userId)}")
        }.apply()
    }

    fun clear(pkg: String, userId: Int) {
        prefs.edit()
            .remove("name_${key(pkg, userId)}")
            .remove("icon_${key(pkg, userId)}")
            .remove("boost_${key(pkg, userId)}")
            .apply()
        // Prefs entries are already removed, so a failed delete still leaves getIconPath returning
        // null.
        runCatching { File(iconDir, key(pkg, userId).replace('#', '_') + ".png").delete() }
    }
}

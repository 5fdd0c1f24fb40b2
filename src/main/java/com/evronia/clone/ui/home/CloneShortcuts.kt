/*
 * Builds a pinned launcher shortcut for one clone. It checks launcher support, stores the clone's
 * package name and user id in an intent for MainActivity, picks a bitmap icon, and hands the
 * shortcut to ShortcutManagerCompat to pin.
 */
package com.evronia.clone.ui.home

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.graphics.drawable.toBitmap
import com.evronia.clone.MainActivity

/**
 * Pins a launcher shortcut that opens a clone; shows a toast if the launcher doesn't support pinning.
 */
object CloneShortcuts {
    /**
     * Keys under which pin stores the clone's package name and user id in the shortcut intent.
     */
    const val EXTRA_PKG = "launch_pkg"
    const val EXTRA_USER = "launch_user"

    fun pin(context: Context, clone: CloneUi) {
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            Toast.makeText(context, "Your launcher doesn't support adding shortcuts", Toast.LENGTH_LONG).show()
            return
        }
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra(EXTRA_PKG, clone.packageName)
            putExtra(EXTRA_USER, clone.userId)
            // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, clearing any
            // activities already in that task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // The icon is drawn at 144x144 pixels; a null icon or a failing toBitmap falls back to the
        // system default app icon.
        val icon = clone.icon?.let { runCatching { IconCompat.createWithBitmap(it.toBitmap(144, 144)) }.getOrNull() }
            ?: IconCompat.createWithResource(context, android.R.drawable.sym_def_app_icon)
        // The id joins package and user, e.g. "clone_com.app_10", so clones of one package in
        // different users get separate shortcuts.
        val shortcut = ShortcutInfoCompat.Builder(context, "clone_${clone.packageName}_${clone.userId}")
            .setShortLabel(clone.label)
            .setLongLabel(clone.label)
            .setIcon(icon)
            .setIntent(intent)
            .build()
        // With a null callback, pin gets no notice of whether the user accepted the shortcut.
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
    }
}

/*
 * Registers fake launchable apps with Robolectric's shadow package manager and exposes the test
 * application context, so view-model tests can fill the device's app list first.
 */
package com.evronia.clone

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** Test helper: installs a launchable app on the Robolectric device. */
fun installApp(pkg: String, label: String, updatedAt: Long = 0L, system: Boolean = false) {
    val ctx = ApplicationProvider.getApplicationContext<Context>()
    val pm = shadowOf(ctx.packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        lastUpdateTime = updatedAt
        applicationInfo = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            // Only the system flag varies, so tests can tell system apps from user apps.
            flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
        }
    })
    val main = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(main)
    // The MAIN/LAUNCHER filter lets launcher-intent queries against the shadow package manager
    // return this package.
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

fun appContext(): Context = ApplicationProvider.getApplicationContext()

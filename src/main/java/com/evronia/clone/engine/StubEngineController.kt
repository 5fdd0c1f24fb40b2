package com.evronia.clone.engine

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Placeholder engine controller.
 *
 * - `listInstalledApps` works against real `PackageManager` so the home UI
 *   has real data to render before virtualization is wired.
 * - Clone lifecycle ops return a `NotWiredException` failure, so the UI can
 *   surface "coming soon" without crashing.
 */
class StubEngineController(context: Context) : EngineController {

    /**
     * Holding the application context avoids retaining a caller's Activity.
     */
    private val appContext = context.applicationContext
    private val pm: PackageManager = appContext.packageManager

    /**
     * PackageManager queries can block, so they run on the IO dispatcher.
     */
    override suspend fun listInstalledApps(): List<InstalledApp> = withContext(Dispatchers.IO) {
        val installed = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        // This app and system apps are excluded; the lowercased label gives case-insensitive
        // ordering.
        installed
            .asSequence()
            .filter { it.packageName != appContext.packageName }
            // Hide pre-installed system apps (Settings, Play Store, Phone, etc.).
            .filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
            .map { it.toInstalledApp() }
            .sortedBy { it.label.lowercase() }
            .toList()
    }

    private fun ApplicationInfo.toInstalledApp(): InstalledApp {
        val appLabel = pm.getApplicationLabel(this).toString()
        // A failed icon load gives a null icon instead of failing the whole list.
        val appIcon: Drawable? = runCatching { pm.getApplicationIcon(this) }.getOrNull()
        return InstalledApp(packageName = packageName, label = appLabel, icon = appIcon)
    }

    // ---- Engine ops: not wired yet. -----------------------------------------

    override suspend fun installToEngine(packageName: String): Result<Unit> = notWired()
    override suspend fun createClone(packageName: String): Result<Int> = notWired()
    override suspend fun launch(packageName: String, userId: Int): Result<Unit> = notWired()
    override suspend fun uninstall(packageName: String, userId: Int): Result<Unit> = notWired()
    /**
     * Queries report no clones and zero bytes, and stopOtherClones does nothing, rather than
     * failing.
     */
    override suspend fun listClones(): List<CloneRef> = emptyList()
    override suspend fun clearData(packageName: String, userId: Int): Result<Unit> = notWired()
    override suspend fun dataSize(packageName: String, userId: Int): Long = 0L
    override suspend fun stopOtherClones(exceptPackage: String, exceptUserId: Int) {}

    /**
     * Every unwired operation fails with NotWiredException, so callers can detect it by type.
     */
    private fun <T> notWired(): Result<T> =
        Result.failure(NotWiredException())

    class NotWiredException : IllegalStateException(
        "Virtualization engine not integrated yet.",
    )
}

/*
 * Wraps the BlackBox virtual engine behind EngineController. Host apps are listed from the real
 * PackageManager, then installed into engine user slots 0 until MAX_USERS, where they are
 * launched, stopped, cleared or measured. Every engine call runs on Dispatchers.IO, and failures
 * come back as a Result, a 0 size or are swallowed. Methods needing engine services first poll
 * awaitServices, which returns quietly on timeout, so later calls can still fail inside
 * runCatching. A clone is identified by package name plus slot userId, and listClones finds clones
 * by scanning every slot.
 */
package com.evronia.clone.engine

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import top.niunaijun.blackbox.BlackBoxCore
import top.niunaijun.blackbox.core.GmsCore
import top.niunaijun.blackbox.core.env.BEnvironment

class RealEngineController(context: Context) : EngineController {

    private val appContext = context.applicationContext
    private val pm: PackageManager = appContext.packageManager
    private val core: BlackBoxCore get() = BlackBoxCore.get()

    companion object {
        private const val TAG = "AbsEngine"
        // Number of virtual user slots scanned for clones
        private const val MAX_USERS = 8
    }

    /**
     * Keeps only non-system apps other than this host, sorted case-insensitively by label;
     * packages with a null applicationInfo are dropped, and an icon that fails to load becomes
     * null.
     */
    override suspend fun listInstalledApps(): List<InstalledApp> = withContext(Dispatchers.IO) {
        @Suppress("DEPRECATION")
        val installed = pm.getInstalledPackages(PackageManager.GET_META_DATA)
        installed
            .asSequence()
            .mapNotNull { pkgInfo -> pkgInfo.applicationInfo?.let { it to pkgInfo.lastUpdateTime } }
            .filter { it.first.packageName != appContext.packageName }
            .filter { (it.first.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
            .map { (info, updatedAt) ->
                InstalledApp(
                    packageName = info.packageName,
                    label = pm.getApplicationLabel(info).toString(),
                    icon = runCatching { pm.getApplicationIcon(info) }.getOrNull(),
                    updatedAt = updatedAt
                )
            }
            .sortedBy { it.label.lowercase() }
            .toList()
    }

    override suspend fun installToEngine(packageName: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Always targets slot 0; a null or unsuccessful result becomes a failure carrying the
            // engine message or "install failed".
            val res = core.installPackageAsUser(packageName, 0)
            if (res == null || !res.success) {
                throw IllegalStateException(res?.msg ?: "install failed")
            }
        }
    }

    override suspend fun createClone(packageName: String): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            awaitServices()
            // Picks the first slot lacking the package: installed in 0 and 1 gives 2; if all eight
            // slots hold it, falls back to 0 and installs over that clone.
            val target = (0 until MAX_USERS).firstOrNull { !core.isInstalled(packageName, it) } ?: 0
            Log.i(TAG, "createClone($packageName) -> userId=$target")
            val res = core.installPackageAsUser(packageName, target)
            if (res == null || !res.success) {
                throw IllegalStateException(res?.msg ?: "install failed")
            }
            // ensureGms logs and swallows its own errors, so the clone still succeeds if that step
            // fails.
            ensureGms(target)
            Log.i(TAG, "createClone($packageName) success at userId=$target")
            target
        }.onFailure { Log.e(TAG, "createClone($packageName) failed", it) }
    }

    override suspend fun launch(packageName: String, userId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            awaitServices()
            Log.i(TAG, "launch($packageName, u=$userId)")
            // Installs into the requested slot on demand when the package is missing there.
            if (!core.isInstalled(packageName, userId)) {
                val res = core.installPackageAsUser(packageName, userId)
                if (res == null || !res.success) {
                    throw IllegalStateException(res?.msg ?: "install failed")
                }
            }
            ensureGms(userId)
            val ok = core.launchApk(packageName, userId)
            if (!ok) throw IllegalStateException("launchApk returned false")
            Log.i(TAG, "launch($packageName, u=$userId) ok")
            Unit
        }.onFailure { Log.e(TAG, "launch($packageName, u=$userId) failed", it) }
    }

    private fun ensureGms(userId: Int) {
        runCatching {
            // Installs only when the engine supports it and the slot lacks it; the install result
            // is logged but never checked.
            if (core.isSupportGms() && !core.isInstallGms(userId)) {
                Log.i(TAG, "Installing GMS into userId=$userId")
                val r = core.installGms(userId)
                Log.i(TAG, "GMS install userId=$userId success=${r?.success} msg=${r?.msg}")
            }
        }.onFailure { Log.e(TAG, "ensureGms($userId) failed", it) }
    }

    override suspend fun uninstall(packageName: String, userId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        // Failures are returned without being logged.
        runCatching { core.uninstallPackageAsUser(packageName, userId) }
    }

    override suspend fun clearData(packageName: String, userId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { core.clearPackage(packageName, userId) }
            .onFailure { Log.e(TAG, "clearData($packageName, u=$userId) failed", it) }
    }

    override suspend fun dataSize(packageName: String, userId: Int): Long = withContext(Dispatchers.IO) {
        runCatching {
            // Any exception, such as a path lookup failing, makes the whole size 0.
            val internal = BEnvironment.getDataDir(packageName, userId)
            val external = BEnvironment.getExternalDataDir(packageName, userId)
            dirSize(internal) + dirSize(external)
        }.getOrDefault(0L)
    }

    override suspend fun stopOtherClones(exceptPackage: String, exceptUserId: Int): Unit = withContext(Dispatchers.IO) {
        runCatching {
            awaitServices()
            val all = listClones()
            // Only the one package and slot pair is spared; a failing stop is skipped so the
            // remaining clones are still stopped.
            all.forEach { ref ->
                if (ref.packageName == exceptPackage && ref.userId == exceptUserId) return@forEach
                runCatching { core.stopPackage(ref.packageName, ref.userId) }
            }
        }
    }

    private fun dirSize(dir: File?): Long {
        if (dir == null || !dir.exists()) return 0L
        // Only regular files are summed; a null or missing directory counts as 0.
        return dir.walkBottomUp()
            .filter { it.isFile }
            .fold(0L) { acc, f -> acc + f.length() }
    }

    private suspend fun awaitServices(timeoutMs: Long = 4000) {
        var waited = 0L
        val step = 120L
        // Checks every 120 ms; with the default 4000 ms that is at most 34 checks, and on timeout
        // it returns normally, with no error.
        while (waited < timeoutMs) {
            val ready = runCatching { core.areServicesAvailable() }.getOrDefault(false)
            if (ready) return
            delay(step); waited += step
        }
    }

    override suspend fun listClones(): List<CloneRef> = withContext(Dispatchers.IO) {
        awaitServices()
        val refs = mutableListOf<CloneRef>()
        for (userId in 0 until MAX_USERS) {
            // Each slot is guarded separately, so one failing slot does not drop the others; a
            // package present in several slots yields one CloneRef per slot.
            runCatching {
                core.getInstalledPackages(0, userId).forEach { pi ->
                    val pkg = pi.packageName
                    if (!GmsCore.isGoogleAppOrService(pkg) && pkg != appContext.packageName) {
                        refs.add(CloneRef(pkg, userId))
                    }
                }
            }
        }
        refs
    }
}

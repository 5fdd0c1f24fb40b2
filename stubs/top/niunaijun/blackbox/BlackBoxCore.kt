/*
 * Stand-in for the virtualization engine (top.niunaijun.blackbox), which no package registry
 * serves. It only keeps the engine's bookkeeping: which packages are installed in which user
 * slot, as folders under the app's files dir, and each clone's data dirs. It does not virtualize
 * anything: a launch starts the package's own launch intent on the device.
 */
package top.niunaijun.blackbox

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.File
import top.niunaijun.blackbox.core.GmsCore
import top.niunaijun.blackbox.core.env.BEnvironment

/** Outcome of an install into a user slot. */
class InstallResult(val success: Boolean, val msg: String?)

class BlackBoxCore private constructor() {

    @Volatile
    private var context: Context? = null
    private val running = mutableSetOf<String>()

    /** Hands the engine the app's context; the app does this once at start, with nothing running. */
    fun attach(context: Context) {
        this.context = context.applicationContext
        synchronized(running) { running.clear() }
    }

    private fun requireContext(): Context =
        context ?: throw IllegalStateException("engine not attached")

    fun areServicesAvailable(): Boolean = context != null

    fun isInstalled(packageName: String, userId: Int): Boolean =
        BEnvironment.getAppDir(packageName, userId).isDirectory

    fun installPackageAsUser(packageName: String, userId: Int): InstallResult {
        try {
            requireContext().packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return InstallResult(false, "$packageName is not installed on this device")
        }
        val created = BEnvironment.getDataDir(packageName, userId).let { it.isDirectory || it.mkdirs() } &&
            BEnvironment.getExternalDataDir(packageName, userId).let { it.isDirectory || it.mkdirs() }
        return if (created) InstallResult(true, null)
        else InstallResult(false, "could not create the data of $packageName in user $userId")
    }

    fun uninstallPackageAsUser(packageName: String, userId: Int) {
        stopPackage(packageName, userId)
        BEnvironment.getAppDir(packageName, userId).deleteRecursively()
    }

    /** Empties the clone's data dirs; the package stays installed. */
    fun clearPackage(packageName: String, userId: Int) {
        listOf(BEnvironment.getDataDir(packageName, userId), BEnvironment.getExternalDataDir(packageName, userId))
            .forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }

    fun getInstalledPackages(flags: Int, userId: Int): List<PackageInfo> =
        BEnvironment.getUserDir(userId).listFiles().orEmpty()
            .filter { it.isDirectory }
            .sortedBy { it.name }
            .map { dir -> PackageInfo().apply { packageName = dir.name } }

    fun launchApk(packageName: String, userId: Int): Boolean {
        val ctx = requireContext()
        if (!isInstalled(packageName, userId)) return false
        val intent = ctx.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        synchronized(running) { running.add("$packageName#$userId") }
        return true
    }

    fun isRunning(packageName: String, userId: Int): Boolean =
        synchronized(running) { "$packageName#$userId" in running }

    fun stopPackage(packageName: String, userId: Int) {
        synchronized(running) { running.remove("$packageName#$userId") }
    }

    /** GMS can be set up in a slot when the device itself has it. */
    fun isSupportGms(): Boolean = runCatching {
        requireContext().packageManager.getPackageInfo(GmsCore.GMS_PACKAGE, 0)
    }.isSuccess

    fun isInstallGms(userId: Int): Boolean = isInstalled(GmsCore.GMS_PACKAGE, userId)

    fun installGms(userId: Int): InstallResult = installPackageAsUser(GmsCore.GMS_PACKAGE, userId)

    internal fun filesDir(): File = requireContext().filesDir

    companion object {
        private val instance = BlackBoxCore()

        @JvmStatic
        fun get(): BlackBoxCore = instance
    }
}

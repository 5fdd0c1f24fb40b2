/* Stand-in for the virtualization engine's storage layout: see BlackBoxCore. */
package top.niunaijun.blackbox.core.env

import java.io.File
import top.niunaijun.blackbox.BlackBoxCore

object BEnvironment {
    internal fun getUserDir(userId: Int): File = File(BlackBoxCore.get().filesDir(), "blackbox/user/$userId")

    /** The folder that marks [packageName] as installed in slot [userId]. */
    internal fun getAppDir(packageName: String, userId: Int): File = File(getUserDir(userId), packageName)

    @JvmStatic
    fun getDataDir(packageName: String, userId: Int): File = File(getAppDir(packageName, userId), "data")

    @JvmStatic
    fun getExternalDataDir(packageName: String, userId: Int): File = File(getAppDir(packageName, userId), "external")
}

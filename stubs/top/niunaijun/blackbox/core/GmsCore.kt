/* Stand-in for the virtualization engine's GMS helper: see BlackBoxCore. */
package top.niunaijun.blackbox.core

object GmsCore {
    const val GMS_PACKAGE = "com.google.android.gms"

    private val services = setOf(GMS_PACKAGE, "com.google.android.gsf", "com.android.vending")

    /** Google Play services and the packages installed with it. */
    @JvmStatic
    fun isGoogleAppOrService(packageName: String): Boolean = packageName in services
}

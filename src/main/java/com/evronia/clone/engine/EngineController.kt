package com.evronia.clone.engine

/**
 * The single abstraction that decouples UI from the engine.
 */
interface EngineController {

    /** List user-installed (non-system) apps for the home screen. */
    suspend fun listInstalledApps(): List<InstalledApp>

    /** Install the host package's APK into the engine (required before clone). */
    suspend fun installToEngine(packageName: String): Result<Unit>

    /** Create a clone instance. Returns the new userId. */
    suspend fun createClone(packageName: String): Result<Int>

    /** Launch a clone instance in the given existing user space. */
    suspend fun launch(packageName: String, userId: Int): Result<Unit>

    /** Uninstall a clone's user space. */
    suspend fun uninstall(packageName: String, userId: Int): Result<Unit>

    /** List package+userId pairs for clone instances. */
    suspend fun listClones(): List<CloneRef>

    /** Wipe a clone's user-space data (Logout). */
    suspend fun clearData(packageName: String, userId: Int): Result<Unit>

    /** Bytes used by a clone's user-space data. */
    suspend fun dataSize(packageName: String, userId: Int): Long

    /** Stop all clones except the one identified by the given package and userId. */
    suspend fun stopOtherClones(exceptPackage: String, exceptUserId: Int)
}

package com.evronia.clone.engine

/**
 * System-wide (no-root) memory boost: requests a best-effort garbage collection
 * in this process. Other apps are not frozen or force-stopped.
 */
object Boost {

    /** Requests a garbage collection. */
    fun freeMemory() {
        // System.gc() is only a hint; the runtime may ignore it.
        System.gc()
    }

}

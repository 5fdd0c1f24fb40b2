package com.evronia.clone.engine

/**
 * Detection policy registry: flags apps that may detect a virtualized runtime,
 * by known package name or by name-based heuristics.
 */
object DetectionRegistry {

    /** App packages with anti-virtualization / anti-tamper checks. */
    private val knownPackages: Set<String> = setOf(
        // Wallets
        "com.google.android.apps.walletnfcrel",
        // Games
        "com.tencent.ig",
        "com.pubg.imobile",
        "com.activision.callofduty.shooter",
        "com.dts.freefireth",
        "com.dts.freefiremax",
        "com.miHoYo.GenshinImpact",
        "com.miHoYo.bh3global",
        "com.riotgames.league.wildrift",
        "com.ea.gp.fifamobile",
        "com.supercell.clashofclans",
    )

    /** Returns true when the package is known or suspected to gate on virtualization detection. */
    fun mayDetectVirtualization(packageName: String): Boolean {
        // Exact match is case-sensitive; only the hint check lowercases the name.
        if (packageName in knownPackages) return true
        // Heuristic name signals.
        val lower = packageName.lowercase()
        // Plain substring match, e.g. "com.example.mywallet" is flagged through "wallet".
        return RISKY_HINTS.any { lower.contains(it) }
    }

    /**
     * Hints must stay lowercase, since they are matched against the lowercased package name.
     */
    private val RISKY_HINTS = listOf(
        "bank", "upi", "paytm", "phonepe", "gpay", ".pay", "wallet",
        "axis", "hdfc", "icici", "sbi", "kotak", "yesbank",
        "finance", "trading", "broker", "demat",
    )
}

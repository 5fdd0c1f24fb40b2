package com.evronia.clone.ui.choose

import com.evronia.clone.engine.InstalledApp

/** A section header plus the apps listed under it. */
data class AppGroup(val header: String, val apps: List<InstalledApp>)

package com.evronia.clone.data

/** User-selectable appearance mode. */
enum class ThemeMode { AUTO, LIGHT, DARK }

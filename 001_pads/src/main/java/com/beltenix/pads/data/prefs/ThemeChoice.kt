package com.beltenix.pads.data.prefs

/** The app's colour theme: follow the system, always light, or always dark. */
enum class ThemeChoice(val label: String) { SYSTEM("Match phone"), LIGHT("Morning"), DARK("Evening") }

package com.beltenix.pads.data.prefs

/** App-wide settings — small things that aren't part of the notes themselves. */
data class Settings(
    val onboardingDone: Boolean = false,
    val name: String = "",
    val lockTimeoutMinutes: Int = 2,
    val allowScreenshots: Boolean = false,
    val reminderEnabled: Boolean = false,
    val reminderHour: Int = 8,
    val reminderMinute: Int = 30,
    val quietHoursEnabled: Boolean = true,
    val theme: ThemeChoice = ThemeChoice.SYSTEM,
    val autoBackupUri: String = "",
    val lastBackupAt: Long = 0L,
    val backupProblem: String = "",
    val sharingAlerts: Boolean = false,
    val sharingUnseen: Int = 0,
    val mutedMentees: Set<String> = emptySet(),
)

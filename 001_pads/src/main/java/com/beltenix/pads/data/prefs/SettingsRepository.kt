package com.beltenix.pads.data.prefs

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.UUID

/**
 * Lightweight preferences (the user's name and their settings).
 */
class SettingsRepository(private val dataStore: DataStore<Preferences>) {

    /**
     * These strings are the stored keys. Renaming one orphans values already saved under it.
     */
    private object K {
        val onboarding = booleanPreferencesKey("onboarding_done")
        val name = stringPreferencesKey("name")
        val lockTimeout = intPreferencesKey("lock_timeout_min")
        val screenshots = booleanPreferencesKey("allow_screenshots")
        val reminder = booleanPreferencesKey("reminder_enabled")
        val reminderHour = intPreferencesKey("reminder_hour")
        val reminderMinute = intPreferencesKey("reminder_minute")
        val quiet = booleanPreferencesKey("quiet_hours")
        val theme = stringPreferencesKey("theme")
        val autoBackupUri = stringPreferencesKey("auto_backup_uri")
        val lastBackupAt = longPreferencesKey("last_backup_at")
        val backupProblem = stringPreferencesKey("backup_problem")
        val sharingAlerts = booleanPreferencesKey("sharing_alerts")
        val sharingCheckedAt = longPreferencesKey("sharing_checked_at")
        val sharingUnseen = intPreferencesKey("sharing_unseen")
        val sharingNotifyPending = booleanPreferencesKey("sharing_notify_pending")
        val sharingRoute = stringPreferencesKey("sharing_route")
        val muted = stringSetPreferencesKey("muted_mentees")
        /** This phone's id. */
        val phoneId = stringPreferencesKey("phone_id")
    }

    /** All settings, with defaults for anything not yet stored. */
    val settings: Flow<Settings> = dataStore.data.map { prefs: Preferences ->
        Settings(
            onboardingDone = prefs[K.onboarding] ?: false,
            name = prefs[K.name] ?: "",
            lockTimeoutMinutes = prefs[K.lockTimeout] ?: 2,
            allowScreenshots = prefs[K.screenshots] ?: false,
            reminderEnabled = prefs[K.reminder] ?: false,
            reminderHour = prefs[K.reminderHour] ?: 8,
            reminderMinute = prefs[K.reminderMinute] ?: 30,
            quietHoursEnabled = prefs[K.quiet] ?: true,
            theme = ThemeChoice.entries.firstOrNull { it.name == prefs[K.theme] }
                ?: ThemeChoice.SYSTEM,
            autoBackupUri = prefs[K.autoBackupUri] ?: "",
            lastBackupAt = prefs[K.lastBackupAt] ?: 0L,
            backupProblem = prefs[K.backupProblem] ?: "",
            sharingAlerts = prefs[K.sharingAlerts] ?: false,
            sharingUnseen = prefs[K.sharingUnseen] ?: 0,
            mutedMentees = prefs[K.muted] ?: emptySet(),
        )
    }

    /** The current settings, once, for one-off checks. */
    suspend fun current(): Settings = settings.first()

    suspend fun completeOnboarding(name: String) = dataStore.edit { prefs ->
        prefs[K.onboarding] = true
        // Stored trimmed, the same as setName.
        prefs[K.name] = name.trim()
    }

    suspend fun setName(name: String) = dataStore.edit { it[K.name] = name.trim() }

    suspend fun setLockTimeout(minutes: Int) = dataStore.edit {
        it[K.lockTimeout] = minutes
    }

    suspend fun setAllowScreenshots(allow: Boolean) = dataStore.edit {
        it[K.screenshots] = allow
    }

    suspend fun setReminder(enabled: Boolean) = dataStore.edit { it[K.reminder] = enabled }

    suspend fun setReminderTime(hour: Int, minute: Int) = dataStore.edit {
        // Hour and minute go in one edit, so readers never see one without the other. Neither is
        // range-checked here.
        it[K.reminderHour] = hour
        it[K.reminderMinute] = minute
    }

    suspend fun setQuietHours(enabled: Boolean) = dataStore.edit { it[K.quiet] = enabled }

    /**
     * Stored by enum name. Renaming an entry makes the stored value match nothing, and settings
     * then falls back to SYSTEM.
     */
    suspend fun setTheme(theme: ThemeChoice) = dataStore.edit { it[K.theme] = theme.name }

    suspend fun setAutoBackupUri(uri: String) = dataStore.edit {
        it[K.autoBackupUri] = uri
        // A new backup location clears any earlier problem. An empty string is the same as the
        // unread default.
        it[K.backupProblem] = ""
    }

    suspend fun recordBackup(at: Long) = dataStore.edit {
        it[K.lastBackupAt] = at
        // A successful backup also clears any recorded problem.
        it[K.backupProblem] = ""
    }

    suspend fun recordBackupProblem(problem: String) = dataStore.edit {
        it[K.backupProblem] = problem
    }

    /** Turn sharing alerts on or off. Turning them on stamps the check time. */
    suspend fun setSharingAlerts(on: Boolean) = dataStore.edit {
        it[K.sharingAlerts] = on
        // Turning alerts off keeps the old stamp. Turning them on starts the next check from now.
        if (on) it[K.sharingCheckedAt] = System.currentTimeMillis()
    }

    /** When shared pads were last looked at, defaulting to now. */
    suspend fun sharingCheckedAt(): Long =
        dataStore.data.first()[K.sharingCheckedAt] ?: System.currentTimeMillis()

    /**
     * Record a finished check: move the checked time on and add to what is unseen, and
     * remember where the alert goes. Returns whether a notice is still pending.
     */
    suspend fun recordSharingCheck(
        checkedAt: Long,
        found: Int,
        route: String,
    ): Boolean {
        // Set inside the edit block, so the result reflects the same transaction that wrote the
        // check.
        var owed = false
        dataStore.edit {
            it[K.sharingCheckedAt] = checkedAt
            if (found > 0) {
                // Counts build up across checks until clearSharingUnseen resets them. A found of 0
                // or less leaves the count, flag and route alone.
                it[K.sharingUnseen] = (it[K.sharingUnseen] ?: 0) + found
                it[K.sharingNotifyPending] = true
                it[K.sharingRoute] = route
            }
            // Read after the writes above, so this is true when this check found something or when
            // an earlier notice was never marked sent, even if found is 0.
            owed = it[K.sharingNotifyPending] ?: false
        }
        return owed
    }

    /** Where an alert should go, defaulting to the people screen. */
    suspend fun sharingRoute(): String =
        dataStore.data.first()[K.sharingRoute] ?: "people"

    /** A notice has gone out; clear the pending flag. */
    suspend fun markSharingNotified() = dataStore.edit { it[K.sharingNotifyPending] = false }

    /** Reset the unseen count and the pending notice. */
    suspend fun clearSharingUnseen() = dataStore.edit {
        // The count and the pending flag are cleared together, so a notice is not owed with
        // nothing unseen.
        it[K.sharingUnseen] = 0
        it[K.sharingNotifyPending] = false
    }

    /** Mute or re-enable alerts from one mentorship. */
    suspend fun setMuted(mentorshipId: String, muted: Boolean) = dataStore.edit {
        val mutedIds = it[K.muted] ?: emptySet()
        // Stored as a set, so muting twice or unmuting an absent id changes nothing.
        it[K.muted] = if (muted) mutedIds + mentorshipId else mutedIds - mentorshipId
    }

    /** Add to the unseen count after a check. Does not move the checked time. */
    suspend fun addSharingUnseen(found: Int) = dataStore.edit {
        if (found > 0) it[K.sharingUnseen] = (it[K.sharingUnseen] ?: 0) + found
    }

    /** This phone's id, created once and kept. */
    suspend fun phoneId(): String {
        // Fast path: an existing id is returned without opening an edit.
        val existing = dataStore.data.first()[K.phoneId]
        if (existing != null) return existing
        val fresh = UUID.randomUUID().toString()
        // Writes only if the id is still absent inside the transaction, so two callers racing here
        // keep whichever id landed first.
        dataStore.edit { if (it[K.phoneId] == null) it[K.phoneId] = fresh }
        // Re-read, in case another caller won the race to write first.
        return dataStore.data.first()[K.phoneId] ?: fresh
    }

    /** Wipe all settings. */
    suspend fun clear() = dataStore.edit { it.clear() }
}

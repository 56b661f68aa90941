/*
 * Writes four settings through one repository over a DataStore file in a temporary folder and
 * shuts that DataStore down. It then opens a second DataStore over the same file and checks that
 * current() returns all four values.
 */
package com.beltenix.pads.data

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.beltenix.pads.data.prefs.SettingsRepository
import com.beltenix.pads.data.prefs.ThemeChoice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Job 14: preferences are kept in the DataStore file and read back by a new repository. */
class SettingsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `settings persist across a new SettingsRepository`() = runBlocking {
        val file = File(dir, "settings.preferences_pb")
        // This Job owns the first DataStore's scope. cancelAndJoin waits until that DataStore has
        // fully stopped before a second one is opened on the same file. DataStore does not allow
        // two active instances over one file in the same process.
        val job = Job()
        val first = SettingsRepository(
            PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + job)) { file },
        )
        first.setLockTimeout(5)
        first.setQuietHours(false)
        first.setMuted("m-1", true)
        first.setTheme(ThemeChoice.DARK)
        job.cancelAndJoin()

        val again = SettingsRepository(PreferenceDataStoreFactory.create { file }).current()
        assertEquals(5, again.lockTimeoutMinutes)
        assertEquals(false, again.quietHoursEnabled)
        assertEquals(setOf("m-1"), again.mutedMentees)
        assertEquals(ThemeChoice.DARK, again.theme)
    }
}

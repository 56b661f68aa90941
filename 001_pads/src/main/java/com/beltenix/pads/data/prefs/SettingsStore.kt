/*
 * Provides one app-wide preferences DataStore, saved in the file DesktopPaths.settings gives.
 */
package com.beltenix.pads.data.prefs

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import com.beltenix.pads.desktop.DesktopPaths

object SettingsStore {
    /**
     * Created on first use; DataStore permits only one active instance per file, so callers share
     * this one.
     */
    val store: DataStore<Preferences> by lazy {
        PreferenceDataStoreFactory.create(produceFile = { DesktopPaths.settings })
    }
}

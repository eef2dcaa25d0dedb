package com.telvino.app.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

const val SETTINGS_DATASTORE_NAME = "telvino_settings"

internal val settingsDataStoreHolder = ResettableDataStoreHolder(SETTINGS_DATASTORE_NAME)

/**
 * This resolves through the holder on every access instead of caching the store in the property.
 */
internal val Context.settingsDataStore: DataStore<Preferences>
    get() = settingsDataStoreHolder.getInstance(this)

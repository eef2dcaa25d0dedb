@file:JvmName("MapLayerPreferencesKt")

package com.telvino.app.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

const val MAP_LAYER_DATASTORE_NAME = "map_layer_prefs"

/**
 * One holder per file name, since DataStore allows only one active instance per file.
 */
internal val mapLayerDataStoreHolder =
    ResettableDataStoreHolder(MAP_LAYER_DATASTORE_NAME)

internal val Context.mapLayerDataStore: DataStore<Preferences>
    get() = mapLayerDataStoreHolder.getInstance(this)

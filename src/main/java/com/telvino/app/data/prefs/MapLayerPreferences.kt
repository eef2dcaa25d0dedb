/*
 * Stores the chosen map layer under its enum name in a DataStore taken from a resettable holder,
 * and exposes it as a Flow that falls back to HIKING. Writes go through setSelectedLayer, and
 * resetCache drops the shared instance.
 */
package com.telvino.app.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.telvino.app.ui.map.MapLayer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

const val MAP_LAYER_DATASTORE_NAME = "map_layer_prefs"

/**
 * Shared by every MapLayerPreferences, so all of them use one DataStore until reset.
 */
internal val mapLayerDataStoreHolder =
    ResettableDataStoreHolder(MAP_LAYER_DATASTORE_NAME)

internal val Context.mapLayerDataStore: DataStore<Preferences>
    get() = mapLayerDataStoreHolder.getInstance(this)

class MapLayerPreferences(private val context: Context) {

    private val key = stringPreferencesKey("selected_map_layer")

    val selectedLayer: Flow<MapLayer> = context.mapLayerDataStore.data.map { prefs ->
        val stored = prefs[key]
        if (stored != null) {
            // A stored name that matches no current MapLayer entry yields HIKING instead of
            // failing.
            MapLayer.entries.firstOrNull { it.name == stored } ?: MapLayer.HIKING
        } else {
            MapLayer.HIKING
        }
    }

    suspend fun setSelectedLayer(layer: MapLayer) {
        context.mapLayerDataStore.edit { prefs ->
            prefs[key] = layer.name
        }
    }

    companion object {
        /** Clears the cached DataStore instance. */
        fun resetCache() = mapLayerDataStoreHolder.reset()
    }
}

/*
 * Persists app settings in one Preferences DataStore and exposes each as a Flow with a matching
 * suspend setter. Every flow derives from the private data flow, which finds the store through a
 * shared resettable holder when collected. Every setter goes through the private edit wrapper. The
 * active calibration combines the mode with the three stored calibrations, so a change to any of
 * the four makes it emit again.
 */
package com.telvino.app.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.data.photo.PhotoStorageMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

const val SETTINGS_DATASTORE_NAME = "telvino_settings"

/**
 * Declared at top level, so every SettingsPreferences instance and resetCache in the companion
 * share this one holder.
 */
internal val settingsDataStoreHolder = ResettableDataStoreHolder(SETTINGS_DATASTORE_NAME)

internal val Context.settingsDataStore: DataStore<Preferences>
    get() = settingsDataStoreHolder.getInstance(this)

/**
 * Réglages de l'app : calibration de la vitesse (manuelle, automatique, par sélection de traces),
 * photos, dernière sauvegarde. Chaque flux relit le magasin courant à chaque collecte ; chaque
 * réglage s'écrit en une seule édition.
 */
class SettingsPreferences(private val context: Context) {

    // The key names are the stored identifiers, so renaming one leaves existing values unreadable
    // under the new key. Manual, automatic and selection calibrations each keep their own speed,
    // penalty and pause entries.
    object Keys {
        val MODE = stringPreferencesKey("speed_calibration_mode")
        val MANUAL_SPEED = doublePreferencesKey("manual_speed_kmh")
        val MANUAL_PENALTY = doublePreferencesKey("manual_penalty_m_per_km")
        val MANUAL_PAUSE = doublePreferencesKey("manual_pause_percent")
        val AUTO_SPEED = doublePreferencesKey("auto_speed_kmh")
        val AUTO_PENALTY = doublePreferencesKey("auto_penalty_m_per_km")
        val AUTO_PAUSE = doublePreferencesKey("auto_pause_percent")
        val SELECTION_SPEED = doublePreferencesKey("selection_speed_kmh")
        val SELECTION_PENALTY = doublePreferencesKey("selection_penalty_m_per_km")
        val SELECTION_PAUSE = doublePreferencesKey("selection_pause_percent")
        /**
         * Held as one string, although selectedTrackIds exposes a set.
         */
        val SELECTED_TRACK_IDS = stringPreferencesKey("selected_track_ids")
        /**
         * Written together with the automatic calibration in setAutoCalibration.
         */
        val CALIBRATION_STATS_VERSION = intPreferencesKey("calibration_stats_version")
        val LAST_BACKUP_AT = longPreferencesKey("last_backup_at_millis")
        val NON_FREE_DISABLED = booleanPreferencesKey("non_free_disabled")
        val PHOTOS_ENABLED = booleanPreferencesKey("photos_enabled")
        val PHOTO_STORAGE_MODE = stringPreferencesKey("photo_storage_mode")
    }

    /** Part des pauses proposée tant que l'utilisateur n'a pas réglé la calibration manuelle. */
    @Suppress("PropertyName")
    val MANUAL_PAUSE_INITIAL_PERCENT: Double = 10.0

    // The flow builder delays the store lookup until collection. A collection started after
    // resetCache therefore reads the current store, not the one that was open when this object was
    // built.
    private val data: Flow<Preferences> = flow { emitAll(context.settingsDataStore.data) }

    val mode: Flow<SpeedCalibrationMode> = SpeedCalibrationModeFlow(data)
    val manualCalibration: Flow<SpeedCalibration> = ManualSpeedCalibrationFlow(data, this)
    val autoCalibration: Flow<SpeedCalibration> = AutoSpeedCalibrationFlow(data)
    val selectionCalibration: Flow<SpeedCalibration> = SelectionSpeedCalibrationFlow(data)
    val selectedTrackIds: Flow<Set<String>> = SelectedTrackIdsFlow(data)
    val calibrationStatsVersion: Flow<Int> = CalibrationStatsVersionFlow(data)

    /** La calibration du mode choisi. */
    val activeCalibration: Flow<SpeedCalibration> =
        combine(mode, manualCalibration, autoCalibration, selectionCalibration, ::effectiveCalibration)

    val lastBackupAt: Flow<Long?> = LastBackupAtFlow(data)
    val nonFreeFeaturesDisabled: Flow<Boolean> = NonFreeDisabledFlow(data)
    val photosEnabled: Flow<Boolean> = PhotosEnabledFlow(data)

    /** Le mode de stockage choisi par l'utilisateur, null tant qu'il n'a rien décidé. */
    val photoStorageModeDecision: Flow<PhotoStorageMode?> =
        flow { data.collect(PhotoStorageModeDecisionCollector(this)) }

    // This flow is never null, unlike photoStorageModeDecision, so readers get a mode even before
    // the user has chosen one.
    val photoStorageMode: Flow<PhotoStorageMode> = PhotoStorageModeFlow(data)

    suspend fun setMode(mode: SpeedCalibrationMode) = edit { setSpeedCalibrationMode(it, mode) }

    suspend fun setManualCalibration(
        walkingSpeedKmh: Double,
        elevationGainPenaltyMetersPerKm: Double,
        pauseFractionPercent: Double,
    ) = edit { setManualCalibration(it, walkingSpeedKmh, elevationGainPenaltyMetersPerKm, pauseFractionPercent) }

    /** Enregistre la calibration automatique avec la version des stats dont elle est issue. */
    suspend fun setAutoCalibration(calibration: SpeedCalibration, statsVersion: Int) = edit {
        // Both writes share one edit, so the calibration and its stats version are committed
        // together and no reader sees one without the other.
        setAutoCalibration(it, calibration)
        setCalibrationStatsVersion(it, statsVersion)
    }

    suspend fun setSelectionCalibration(calibration: SpeedCalibration, trackIds: Set<String>) =
        edit { setSelectionCalibration(it, calibration, trackIds) }

    suspend fun setLastBackupAtMillis(millis: Long) = edit { setLastBackupAtMillis(it, millis) }

    suspend fun setNonFreeFeaturesDisabled(disabled: Boolean) = edit { setNonFreeFeaturesDisabled(it, disabled) }

    suspend fun setPhotosEnabled(enabled: Boolean) = edit { setPhotosEnabled(it, enabled) }

    suspend fun setPhotoStorageMode(mode: PhotoStorageMode) = edit { setPhotoStorageMode(it, mode) }

    // Each setter's writes form a single DataStore transaction, and the store is looked up again
    // on every call.
    private suspend fun edit(transform: (MutablePreferences) -> Unit) {
        context.settingsDataStore.edit { transform(it) }
    }

    // Only later lookups change: flows and setters reach the store through settingsDataStore each
    // time, so they move to whatever instance the holder returns next.
    companion object {
        /** Oublie le magasin ouvert (restauration d'une sauvegarde). */
        fun resetCache() = settingsDataStoreHolder.reset()
    }
}

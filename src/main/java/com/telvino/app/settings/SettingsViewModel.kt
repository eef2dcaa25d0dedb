/*
 * Exposes every setting as a StateFlow collected eagerly in viewModelScope, and turns user actions
 * into preference writes or long jobs. Simple toggles launch a single preference write. Photo,
 * backup and restore jobs go through runExclusive, which takes the shared operation lock, runs the
 * work on the IO dispatcher, sends any failure message to that job's own error flow and clears the
 * shared progress flow when the work ends. Each report, offer, confirmation or error flow stays
 * non-null until a dismiss or action method sets it back to null.
 */
package com.telvino.app.settings

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvino.app.data.backup.DataBackup
import com.telvino.app.data.backup.RestorePhase
import com.telvino.app.data.backup.RestoreResult
import com.telvino.app.data.db.CalibrationRefresh
import com.telvino.app.data.db.LoggedTrackRepository
import com.telvino.app.data.db.PhotoStorageSummary
import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.data.operations.ExclusiveOperation
import com.telvino.app.data.operations.ExclusiveOperations
import com.telvino.app.data.photo.PhotoRecompression
import com.telvino.app.data.photo.PhotoStorageMode
import com.telvino.app.data.prefs.SettingsPreferences
import com.telvino.app.data.prefs.SpeedCalibrationMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Réglages : calibration de la vitesse, services non libres, photos (mode de stockage,
 * recompression, purge, récupération), sauvegarde et restauration. Les longues opérations
 * passent par [ExclusiveOperations] et publient leur avancement dans [dataOperationProgress].
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    internal val loggedTrackRepository = LoggedTrackRepository(application)
    internal val settingsPreferences = SettingsPreferences(application)

    /**
     * Readers see the given starting value, MANUAL here, until the stored preference is first
     * emitted.
     */
    val mode = settingsPreferences.mode.state(SpeedCalibrationMode.MANUAL)
    /**
     * Until the stored manual calibration arrives, readers get the default calibration with its
     * pause share replaced by the preferences' initial manual pause percentage.
     */
    val manualCalibration = settingsPreferences.manualCalibration.state(
        SpeedCalibration.DEFAULT.copy(pauseFractionPercent = settingsPreferences.MANUAL_PAUSE_INITIAL_PERCENT),
    )
    val autoCalibration = settingsPreferences.autoCalibration.state(SpeedCalibration.DEFAULT)
    val selectionCalibration = settingsPreferences.selectionCalibration.state(SpeedCalibration.DEFAULT)
    /**
     * Publishes the size of the selected track id set, starting at 0.
     */
    val selectedTrackCount: StateFlow<Int> = SetSizeFlow(settingsPreferences.selectedTrackIds).state(0)
    val lastBackupAt: StateFlow<Long?> = settingsPreferences.lastBackupAt.state(null)
    val nonFreeFeaturesDisabled = settingsPreferences.nonFreeFeaturesDisabled.state(false)

    /**
     * The counts start at 0 and are internal mutable flows, so code in the same module can write
     * them, while the screen only gets the read-only views. The photo count also feeds
     * photosEnabled and photoStorageMode.
     */
    internal val _journalTrackCount = MutableStateFlow(0)
    val journalTrackCount = _journalTrackCount.asStateFlow()
    internal val _journalPhotoCount = MutableStateFlow(0)
    val journalPhotoCount = _journalPhotoCount.asStateFlow()
    internal val _missingPhotoCount = MutableStateFlow(0)
    val missingPhotoCount = _missingPhotoCount.asStateFlow()

    /** Photos activées ; le nombre de photos n'y change rien. */
    val photosEnabled = combine(settingsPreferences.photosEnabled, _journalPhotoCount, ::photosEnabledIgnoringCount).state(true)

    /** Le mode choisi, ou celui que la politique déduit des photos déjà rangées. */
    val photoStorageMode = combine(settingsPreferences.photoStorageModeDecision, _journalPhotoCount, ::resolvePhotoStorageMode)
        .state(PhotoStorageMode.FULL)

    /**
     * Every long job shares this flow. The backup and restore callbacks write it, and runExclusive
     * resets it to null when a job ends, so progress disappears after success and after failure
     * alike.
     */
    internal val _dataOperationProgress = MutableStateFlow<DataOperationProgress?>(null)
    val dataOperationProgress = _dataOperationProgress.asStateFlow()
    /**
     * Cleared both when the offer is accepted and when it is dismissed.
     */
    internal val _photoRecompressionOffer = MutableStateFlow<PhotoRecompression.Estimate?>(null)
    val photoRecompressionOffer = _photoRecompressionOffer.asStateFlow()
    private val _photoRecompressionReport = MutableStateFlow<LoggedTrackRepository.PhotoRecompressionReport?>(null)
    val photoRecompressionReport = _photoRecompressionReport.asStateFlow()
    private val _photoRecompressionError = MutableStateFlow<String?>(null)
    val photoRecompressionError = _photoRecompressionError.asStateFlow()
    /** Le nombre de photos à supprimer, pendant la demande de confirmation. */
    private val _photoPurgeConfirmation = MutableStateFlow<Int?>(null)
    val photoPurgeConfirmation = _photoPurgeConfirmation.asStateFlow()
    private val _photoPurgeError = MutableStateFlow<String?>(null)
    val photoPurgeError = _photoPurgeError.asStateFlow()
    private val _photoRecoveryReport = MutableStateFlow<LoggedTrackRepository.PhotoRecoveryReport?>(null)
    val photoRecoveryReport = _photoRecoveryReport.asStateFlow()
    private val _photoRecoveryError = MutableStateFlow<String?>(null)
    val photoRecoveryError = _photoRecoveryError.asStateFlow()
    private val _backupError = MutableStateFlow<String?>(null)
    val backupError = _backupError.asStateFlow()
    /**
     * Also carries failures: runExclusive's error handler wraps the message in
     * RestoreResult.Error, so restore reports through one outcome flow instead of a separate error
     * flow.
     */
    private val _restoreOutcome = MutableStateFlow<RestoreResult?>(null)
    val restoreOutcome = _restoreOutcome.asStateFlow()

    /** Le résumé des photos, sans valeur pendant une opération ni après une restauration (la base attend le redémarrage). */
    val photoStorageSummary: StateFlow<PhotoStorageSummary?> = PhotoStorageSummaryFlow(
        combine(ExclusiveOperations.current, _restoreOutcome) { running, restored -> running != null || restored == RestoreResult.Success },
        this,
    ).state(null)

    /**
     * Delegates to CalibrationRefresh.refreshAuto with this model's repository and preferences; it
     * is suspend, so the caller chooses the coroutine.
     */
    internal suspend fun refreshAutoCalibration() = CalibrationRefresh.refreshAuto(loggedTrackRepository, settingsPreferences)

    fun setMode(mode: SpeedCalibrationMode) {
        viewModelScope.launch { settingsPreferences.setMode(mode) }
    }

    /**
     * Each manual setter replaces one field of the stored manual calibration and keeps the other
     * two as stored.
     */
    fun setManualSpeed(speed: Double) = updateManual { it.copy(walkingSpeedKmh = speed) }

    fun setManualPenalty(penalty: Double) = updateManual { it.copy(elevationGainPenaltyMetersPerKm = penalty) }

    fun setManualPause(pause: Double) = updateManual { it.copy(pauseFractionPercent = pause) }

    /**
     * Reads the latest stored manual calibration with first(), applies change, then writes all
     * three fields back.
     */
    private fun updateManual(change: (SpeedCalibration) -> SpeedCalibration) {
        viewModelScope.launch {
            val manual = change(settingsPreferences.manualCalibration.first())
            settingsPreferences.setManualCalibration(manual.walkingSpeedKmh, manual.elevationGainPenaltyMetersPerKm, manual.pauseFractionPercent)
        }
    }

    fun setNonFreeFeaturesDisabled(disabled: Boolean) {
        viewModelScope.launch { settingsPreferences.setNonFreeFeaturesDisabled(disabled) }
    }

    fun setPhotosEnabled(enabled: Boolean) {
        viewModelScope.launch { settingsPreferences.setPhotosEnabled(enabled) }
    }

    fun choosePhotoStorageMode(mode: PhotoStorageMode) {
        // Read before launching, so the comparison uses the mode in force when the choice was
        // made, not a value the preference write may already have changed.
        val previous = photoStorageMode.value
        viewModelScope.launch {
            settingsPreferences.setPhotoStorageMode(mode)
            // Runs only after the new mode has been written.
            offerRecompressionAfterModeChange(previous, mode)
        }
    }

    fun recompressPhotosFromOffer() {
        // Cleared before the job starts, so the offer closes even when another operation holds the
        // lock and the start is refused.
        _photoRecompressionOffer.value = null
        runExclusive(ExclusiveOperation.PHOTO_RECOMPRESS, { _photoRecompressionError.value = it }) {
            // The report and the count refresh both run inside the exclusive block, so a failure
            // in either one lands in the recompression error flow.
            _photoRecompressionReport.value = recompressPhotosReport()
            refreshCounts()
        }
    }

    fun dismissPhotoRecompressionOffer() {
        _photoRecompressionOffer.value = null
    }

    fun dismissPhotoRecompressionReport() {
        _photoRecompressionReport.value = null
    }

    fun dismissPhotoRecompressionError() {
        _photoRecompressionError.value = null
    }

    fun requestPhotoPurge() {
        // Counting takes no lock; the purge itself only starts in confirmPhotoPurge. A non-null
        // value is what asks for confirmation.
        viewModelScope.launch { _photoPurgeConfirmation.value = countPhotosForPurge() }
    }

    fun dismissPhotoPurge() {
        _photoPurgeConfirmation.value = null
    }

    fun confirmPhotoPurge() {
        // The confirmation closes first. The purge then runs under the PHOTO_PURGE lock, and the
        // counts are refreshed only if the purge returned without throwing.
        _photoPurgeConfirmation.value = null
        runExclusive(ExclusiveOperation.PHOTO_PURGE, { _photoPurgeError.value = it }) {
            photoPurgeAction()
            refreshCounts()
        }
    }

    fun dismissPhotoPurgeError() {
        _photoPurgeError.value = null
    }

    /** Recopie les photos manquantes depuis la galerie, dans le mode de stockage en vigueur. */
    fun recoverMissingPhotos() {
        // Captured before launch, so the whole recovery uses the mode shown when it was requested.
        val mode = photoStorageMode.value
        runExclusive(ExclusiveOperation.PHOTO_RECOVERY, { _photoRecoveryError.value = it }) {
            _photoRecoveryReport.value = PhotoRecoveryAction(this@SettingsViewModel, mode)()
            // Counted again after recovery, so the published figure is the count after recovery.
            _missingPhotoCount.value = CountMissingPhotosAction(this@SettingsViewModel)()
        }
    }

    fun dismissPhotoRecoveryReport() {
        _photoRecoveryReport.value = null
    }

    fun dismissPhotoRecoveryError() {
        _photoRecoveryError.value = null
    }

    /** Sauvegarde toutes les données dans [destination] et retient la date. */
    fun backup(destination: Uri) {
        runExclusive(ExclusiveOperation.BACKUP, { _backupError.value = it }) {
            // The callback runs on the IO dispatcher; MutableStateFlow accepts writes from any
            // thread.
            DataBackup.backup(getApplication(), destination) { done, total ->
                _dataOperationProgress.value = DataOperationProgress(DataOperationPhase.BACKUP, done, total)
            }
            // Reached only when backup returned normally, so a failed backup keeps the previous
            // date.
            settingsPreferences.setLastBackupAtMillis(System.currentTimeMillis())
        }
    }

    fun dismissBackupError() {
        _backupError.value = null
    }

    /** Remplace toutes les données par celles de [source] ; après un succès, l'app doit redémarrer. */
    fun restore(source: Uri) {
        runExclusive(ExclusiveOperation.RESTORE, { _restoreOutcome.value = RestoreResult.Error(it) }) {
            // A successful restore sets this to RestoreResult.Success, which switches on the input
            // photoStorageSummary uses to withhold its value.
            _restoreOutcome.value = DataBackup.restore(getApplication(), source) { progress ->
                val phase = when (progress.phase) {
                    RestorePhase.EXTRACTION -> DataOperationPhase.RESTORE_EXTRACTION
                    RestorePhase.REPLACEMENT -> DataOperationPhase.RESTORE_REPLACEMENT
                }
                _dataOperationProgress.value = DataOperationProgress(phase, progress.done, progress.total)
            }
        }
    }

    fun dismissRestoreOutcome() {
        // Clearing a Success outcome also makes the photoStorageSummary input depend again only on
        // whether an operation is running.
        _restoreOutcome.value = null
    }

    /**
     * Supplies the application context for the refusal message and an end action that clears the
     * shared progress. When the lock is refused, only onError is called and the block never runs.
     */
    private fun runExclusive(operation: ExclusiveOperation, onError: (String) -> Unit, block: suspend CoroutineScope.() -> Unit) =
        viewModelScope.launchExclusive(getApplication(), operation, onError, { _dataOperationProgress.value = null }, block)

    /**
     * Eager sharing starts collecting when the model is created and keeps going until
     * viewModelScope is cancelled, so value stays current even with no subscriber.
     */
    private fun <T> Flow<T>.state(initial: T): StateFlow<T> = stateIn(viewModelScope, SharingStarted.Eagerly, initial)
}

/*
 * Drives the photo storage mode prompt, which is shown once per app version, and the optional
 * recompression that can follow it. state combines the stored prompt record, the photos setting
 * and the saved mode decision. choose saves a mode and may publish an estimate in
 * recompressionOffer. recompressPhotosFromOffer then runs the recompression as an exclusive
 * operation, publishing progress and then a report or an error. The UI shows each nullable flow
 * while it holds a value, and each dismiss function clears one of them.
 */
package com.telvino.app.ui.startup

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvino.app.BuildConfig
import com.telvino.app.data.db.LoggedTrackRepository
import com.telvino.app.data.db.recompressFullPhotos
import com.telvino.app.data.operations.ExclusiveOperation
import com.telvino.app.data.photo.PhotoRecompression
import com.telvino.app.data.photo.PhotoStorageMode
import com.telvino.app.data.prefs.SettingsPreferences
import com.telvino.app.data.prefs.dismissUpdatePromptForever
import com.telvino.app.data.prefs.markUpdatePromptShown
import com.telvino.app.data.prefs.shouldShowUpdatePrompt
import com.telvino.app.data.prefs.updatePromptState
import com.telvino.app.data.storage.AppStorageUsageCalculator
import com.telvino.app.settings.DataOperationPhase
import com.telvino.app.settings.DataOperationProgress
import com.telvino.app.settings.launchExclusive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * L'invite du mode de stockage des photos, une fois par version : tant que le journal a des
 * photos sans que le mode ait été choisi. Choisir le mode réduit propose de recompresser les
 * photos en qualité d'origine.
 */
class PhotoStorageChoiceViewModel(application: Application) : AndroidViewModel(application) {

    sealed interface State {
        data object Hidden : State
        data object Prompting : State
    }

    private val settings = SettingsPreferences(application)
    private val repository = LoggedTrackRepository(application)

    /**
     * Recomputed whenever any of the three flows emits. Because && short-circuits, countAllPhotos
     * runs only when photos are enabled and no mode has been decided. SharingStarted.Eagerly
     * computes the value from creation on, and it starts as Hidden.
     */
    val state: StateFlow<State> =
        combine(application.updatePromptState, settings.photosEnabled, settings.photoStorageModeDecision) { prompt, enabled, decision ->
            val conditionMet = enabled && decision == null && repository.countAllPhotos() > 0
            if (shouldShowUpdatePrompt(BuildConfig.VERSION_CODE, prompt, conditionMet)) State.Prompting else State.Hidden
        }.stateIn(viewModelScope, SharingStarted.Eagerly, State.Hidden)

    /**
     * Reads true until the settings first emit.
     */
    val photosEnabled: StateFlow<Boolean> = settings.photosEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    private val _recompressionOffer = MutableStateFlow<PhotoRecompression.Estimate?>(null)
    val recompressionOffer: StateFlow<PhotoRecompression.Estimate?> = _recompressionOffer.asStateFlow()

    private val _recompressionProgress = MutableStateFlow<DataOperationProgress?>(null)
    val recompressionProgress: StateFlow<DataOperationProgress?> = _recompressionProgress.asStateFlow()

    private val _recompressionReport = MutableStateFlow<LoggedTrackRepository.PhotoRecompressionReport?>(null)
    val recompressionReport: StateFlow<LoggedTrackRepository.PhotoRecompressionReport?> = _recompressionReport.asStateFlow()

    private val _recompressionError = MutableStateFlow<String?>(null)
    val recompressionError: StateFlow<String?> = _recompressionError.asStateFlow()

    /** « Plus tard » : l'invite revient à la prochaine version. */
    fun later() {
        // Records the current version code as already prompted, so shouldShowUpdatePrompt can ask
        // again once the version changes.
        viewModelScope.launch { getApplication<Application>().markUpdatePromptShown(BuildConfig.VERSION_CODE) }
    }

    fun never() {
        // Unlike later, the record does not depend on the version code.
        viewModelScope.launch { getApplication<Application>().dismissUpdatePromptForever() }
    }

    /** Enregistre le mode, puis propose la recompression si le passage au mode réduit en libère. */
    fun choose(mode: PhotoStorageMode) {
        viewModelScope.launch {
            // The old mode must be read before saving, because the offer depends on the change
            // from the previous mode to the new one.
            val previous = settings.photoStorageMode.first()
            settings.setPhotoStorageMode(mode)
            // Usage is computed over every photo on the IO dispatcher. The offer also needs at
            // least the fullCount of full-quality photos and an estimate of the saving.
            val usage = withContext(Dispatchers.IO) {
                AppStorageUsageCalculator.compute(getApplication(), repository.allPhotos())
            }
            if (PhotoRecompression.shouldOfferRecompressionAfterModeChange(previous, mode, usage.photos.fullCount, usage.recompression)) {
                _recompressionOffer.value = usage.recompression
            }
        }
    }

    fun recompressPhotosFromOffer() {
        // The offer is cleared first, so its dialog closes before the work starts.
        _recompressionOffer.value = null
        // launchExclusive runs the block under ExclusiveOperation.PHOTO_RECOMPRESS. Its error
        // message goes to recompressionError, and its last callback clears the progress.
        viewModelScope.launchExclusive(
            getApplication(), ExclusiveOperation.PHOTO_RECOMPRESS, { _recompressionError.value = it }, { _recompressionProgress.value = null },
        ) {
            // Each processed photo updates the progress; the returned report is published once all
            // are done.
            _recompressionReport.value = repository.recompressFullPhotos { processed, total ->
                _recompressionProgress.value = DataOperationProgress(DataOperationPhase.PHOTO_RECOMPRESS, processed, total)
            }
        }
    }

    fun dismissRecompressionOffer() {
        _recompressionOffer.value = null
    }

    fun dismissRecompressionReport() {
        _recompressionReport.value = null
    }

    fun dismissRecompressionError() {
        _recompressionError.value = null
    }
}

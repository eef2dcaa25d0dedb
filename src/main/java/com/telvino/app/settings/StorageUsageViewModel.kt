/*
 * Computes the app's storage usage on the IO dispatcher and recompresses full photos under the
 * shared PHOTO_RECOMPRESS lock, with progress, report and error in flows of its own. After each
 * recompression run that actually starts, whether it succeeds or fails, the progress is cleared
 * and refresh recomputes the usage.
 */
package com.telvino.app.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvino.app.data.db.LoggedTrackRepository
import com.telvino.app.data.db.recompressFullPhotos
import com.telvino.app.data.operations.ExclusiveOperation
import com.telvino.app.data.prefs.SettingsPreferences
import com.telvino.app.data.storage.AppStorageUsage
import com.telvino.app.data.storage.AppStorageUsageCalculator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** L'espace occupé par l'app, poste par poste, et la recompression des photos FULL qui en libère. */
class StorageUsageViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = LoggedTrackRepository(application)

    /** Null pendant le calcul. */
    private val _usage = MutableStateFlow<AppStorageUsage?>(null)
    val usage = _usage.asStateFlow()
    /**
     * Reads the photos preference through a separate SettingsPreferences instance; it shows true
     * until the preference emits.
     */
    val photosEnabled = SettingsPreferences(application).photosEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    private val _recompressionProgress = MutableStateFlow<DataOperationProgress?>(null)
    val recompressionProgress = _recompressionProgress.asStateFlow()
    private val _recompressionReport = MutableStateFlow<LoggedTrackRepository.PhotoRecompressionReport?>(null)
    val recompressionReport = _recompressionReport.asStateFlow()
    private val _recompressionError = MutableStateFlow<String?>(null)
    val recompressionError = _recompressionError.asStateFlow()

    /**
     * The photo list and the usage are both computed on the IO dispatcher. The previous usage
     * stays published until the new result replaces it.
     */
    fun refresh() {
        viewModelScope.launch {
            _usage.value = withContext(Dispatchers.IO) { AppStorageUsageCalculator.compute(getApplication(), repository.allPhotos()) }
        }
    }

    fun recompressPhotos() {
        // A refused start only sets the error. onEnd runs only after the launched block, so no
        // refresh follows a refusal.
        viewModelScope.launchExclusive(
            getApplication(),
            ExclusiveOperation.PHOTO_RECOMPRESS,
            onError = { _recompressionError.value = it },
            onEnd = {
                _recompressionProgress.value = null
                refresh()
            },
        ) {
            // The progress callback writes from the IO dispatcher. The report is set only when
            // recompressFullPhotos returns normally.
            _recompressionReport.value = repository.recompressFullPhotos { processed, total ->
                _recompressionProgress.value = DataOperationProgress(DataOperationPhase.PHOTO_RECOMPRESS, processed, total)
            }
        }
    }

    fun dismissRecompressionReport() {
        _recompressionReport.value = null
    }

    fun dismissRecompressionError() {
        _recompressionError.value = null
    }
}

/*
 * Holds the journal screen's state as StateFlows and runs imports, bivouac review, track detail
 * and photo edits in viewModelScope, doing disk work on the IO dispatcher. The internal mutable
 * flows and the repository are shared with package-level extension functions, which read and write
 * them directly. Imports hold the JOURNAL_IMPORT exclusive operation, and every path that ends an
 * import must finish it. Review work runs as a chain of jobs, and photo edits build up in pending
 * flows until they are saved or discarded.
 */
package com.telvino.app.journal

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import android.util.Log
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvino.app.R
import com.telvino.app.bilan.bilanRecords
import com.telvino.app.data.db.CalibrationRefresh
import com.telvino.app.data.db.DuplicateMatch
import com.telvino.app.data.db.LoggedTrackEntity
import com.telvino.app.data.db.LoggedTrackPhotoEntity
import com.telvino.app.data.db.LoggedTrackRepository
import com.telvino.app.data.db.PendingPhotoAdd
import com.telvino.app.data.db.PhotoAddReport
import com.telvino.app.data.db.PreparedImport
import com.telvino.app.data.db.refusedStops
import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.data.gpx.TrackAnalysis
import com.telvino.app.data.gpx.TrackTimeline
import com.telvino.app.data.model.TelvinoPoint
import com.telvino.app.data.operations.ExclusiveOperation
import com.telvino.app.data.operations.ExclusiveOperations
import com.telvino.app.data.operations.exclusiveOperationRefusalMessage
import com.telvino.app.data.photo.PhotoAdjustments
import com.telvino.app.data.photo.PhotoStorageMode
import com.telvino.app.data.photo.PhotoStoragePolicy
import com.telvino.app.data.prefs.MapLayerPreferences
import com.telvino.app.data.prefs.SettingsPreferences
import com.telvino.app.ui.journal.toggleSelection
import com.telvino.app.ui.map.MapLayer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Le journal : liste des sorties, imports et revue des bivouacs, fiche d'une sortie et ses
 * retouches. Le travail est fait par les fonctions d'extension du paquet, d'où l'état interne.
 */
class JournalViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * These are internal so the package's extension functions use the same repository and
     * preferences instances.
     */
    internal val repository = LoggedTrackRepository(application)
    internal val settingsPreferences = SettingsPreferences(application)
    private val mapLayerPreferences = MapLayerPreferences(application)
    /**
     * A getter, so the resolver is fetched from the application on each access.
     */
    internal val contentResolver: ContentResolver get() = getApplication<Application>().contentResolver

    /**
     * Shared eagerly so the value stays current from creation on. DEFAULT is shown until the
     * preferences load.
     */
    val activeCalibration: StateFlow<SpeedCalibration> =
        settingsPreferences.activeCalibration.stateIn(viewModelScope, SharingStarted.Eagerly, SpeedCalibration.DEFAULT)

    /**
     * The internal mutable flow is written by this class and its extensions, while the UI only
     * sees the read-only view; the same pairing is used throughout.
     */
    internal val _uiState = MutableStateFlow<JournalUiState>(JournalUiState.Overview)
    val uiState: StateFlow<JournalUiState> = _uiState.asStateFlow()

    internal val _tracks = MutableStateFlow<List<LoggedTrackEntity>>(emptyList())
    val tracks: StateFlow<List<LoggedTrackEntity>> = _tracks.asStateFlow()
    internal val _tagsByTrackId = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    val tagsByTrackId: StateFlow<Map<String, List<String>>> = _tagsByTrackId.asStateFlow()
    internal val _dayInfoByTrackId = MutableStateFlow<Map<String, JournalDayInfo>>(emptyMap())
    val dayInfoByTrackId: StateFlow<Map<String, JournalDayInfo>> = _dayInfoByTrackId.asStateFlow()
    /**
     * The raw set of track ids that have photos. The public flow below empties it while photos are
     * disabled.
     */
    internal val _trackIdsWithPhotos = MutableStateFlow<Set<String>>(emptySet())

    /** Les sorties à photos, vide quand les photos sont désactivées. */
    val trackIdsWithPhotos: StateFlow<Set<String>> =
        combine(_trackIdsWithPhotos, settingsPreferences.photosEnabled) { ids, enabled -> trackIdsWithPhotos(ids, enabled) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    private val savedFilterTags = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Re-evaluated whenever the saved filter or the tag map changes, passing both through
     * intersectFilterTags.
     */
    val selectedFilterTags: StateFlow<Set<String>> =
        combine(savedFilterTags, _tagsByTrackId, ::intersectFilterTags).stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    /**
     * Recomputed whenever the tracks, the tags or the effective filter change. An empty filter
     * shows every track.
     */
    val filteredTracks: StateFlow<List<LoggedTrackEntity>> =
        combine(_tracks, _tagsByTrackId, selectedFilterTags, ::filteredTracks).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val nonFreeFeaturesDisabled: StateFlow<Boolean> =
        settingsPreferences.nonFreeFeaturesDisabled.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * Follows both the stored layer and the non-free setting, and shows HIKING until the first
     * value arrives.
     */
    val selectedLayer: StateFlow<MapLayer> =
        combine(mapLayerPreferences.selectedLayer, settingsPreferences.nonFreeFeaturesDisabled) { layer, disabled -> effectiveLayer(layer, disabled) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, MapLayer.HIKING)

    internal val _importProgress = MutableStateFlow<ImportProgress?>(null)
    val importProgress: StateFlow<ImportProgress?> = _importProgress.asStateFlow()
    internal val _separateImportReport = MutableStateFlow<SeparateImportReport?>(null)
    val separateImportReport: StateFlow<SeparateImportReport?> = _separateImportReport.asStateFlow()
    private val _importError = MutableStateFlow<String?>(null)
    val importError: StateFlow<String?> = _importError.asStateFlow()
    private val _duplicateWarning = MutableStateFlow<Pair<PreparedImport, DuplicateMatch>?>(null)
    val duplicateWarning: StateFlow<Pair<PreparedImport, DuplicateMatch>?> = _duplicateWarning.asStateFlow()
    private val _multiFileImportChoice = MutableStateFlow<MultiFileImportChoice?>(null)
    val multiFileImportChoice: StateFlow<MultiFileImportChoice?> = _multiFileImportChoice.asStateFlow()
    /**
     * Holds the picked files between importTracks and the user's multi-file choice. Every choice
     * path clears it.
     */
    private var pendingImportUris: List<Uri> = emptyList()

    /**
     * The review in progress; null when no question is waiting.
     */
    private var telvinoSession: TelvinoSession? = null
    /**
     * The last queued review job, which the next job joins first.
     */
    private var reviewWork: Job? = null
    /**
     * The report of a separate import, held until its review ends.
     */
    private var pendingSeparateReport: SeparateImportReport? = null
    private val _telvinoQuestion = MutableStateFlow<TelvinoQuestion?>(null)
    val telvinoQuestion: StateFlow<TelvinoQuestion?> = _telvinoQuestion.asStateFlow()
    private val _telvinoDetectMessage = MutableStateFlow<String?>(null)
    val telvinoDetectMessage: StateFlow<String?> = _telvinoDetectMessage.asStateFlow()

    private val _deleteConfirmation = MutableStateFlow<LoggedTrackEntity?>(null)
    val deleteConfirmation: StateFlow<LoggedTrackEntity?> = _deleteConfirmation.asStateFlow()

    internal val _currentTags = MutableStateFlow<List<String>>(emptyList())
    val currentTags: StateFlow<List<String>> = _currentTags.asStateFlow()
    internal val _currentPhotos = MutableStateFlow<List<LoggedTrackPhotoEntity>>(emptyList())

    // ── Photos of the open track: stored ones, and the edits pending until the save ─────────

    val photosEnabled: StateFlow<Boolean> = settingsPreferences.photosEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    internal val _photoOperationProgress = MutableStateFlow<PhotoOperationProgress?>(null)
    val photoOperationProgress: StateFlow<PhotoOperationProgress?> = _photoOperationProgress.asStateFlow()
    /**
     * Pending edits are keyed by photo id and applied only at save. confirmDeletePhoto removes an
     * id from every one of these maps.
     */
    internal val _pendingPhotoAdds = MutableStateFlow<List<PendingPhotoAdd>>(emptyList())
    internal val _pendingPhotoDeletions = MutableStateFlow<Set<Long>>(emptySet())
    internal val _pendingPhotoAdjustments = MutableStateFlow<Map<Long, PhotoAdjustments>>(emptyMap())
    internal val _pendingPhotoCaptions = MutableStateFlow<Map<Long, String>>(emptyMap())
    internal val _pendingPhotoShownOnMap = MutableStateFlow<Map<Long, Boolean>>(emptyMap())
    internal val _pendingPhotoPositions = MutableStateFlow<Map<Long, PendingPosition>>(emptyMap())

    /** La photo dont on fait glisser le marqueur sur la trace ; null hors placement. */
    internal val _photoPlacementTarget = MutableStateFlow<Long?>(null)
    val photoPlacementTarget: StateFlow<Long?> = _photoPlacementTarget.asStateFlow()

    /** Les retouches de placement d'avant le placement en cours, rendues s'il est annulé. */
    internal var photoPlacementEntrySnapshot: PendingPhotoPlacementEdits? = null
    internal val _photoError = MutableStateFlow<String?>(null)
    val photoError: StateFlow<String?> = _photoError.asStateFlow()
    internal val _photoAddReport = MutableStateFlow<PhotoAddReport?>(null)
    val photoAddReport: StateFlow<PhotoAddReport?> = _photoAddReport.asStateFlow()
    /** Vrai quand l'accès aux photos, refusé durablement, est à autoriser dans les réglages d'Android. */
    internal val photoAccessDenied = MutableStateFlow(false)
    internal val _photoDeleteConfirmation = MutableStateFlow<LoggedTrackPhotoEntity?>(null)
    val photoDeleteConfirmation: StateFlow<LoggedTrackPhotoEntity?> = _photoDeleteConfirmation.asStateFlow()
    /**
     * Caption, map visibility and position edits are combined into one value, so the overlay and
     * the dirty flag each take them as a single input.
     */
    private val pendingPhotoPlacementEdits =
        combine(_pendingPhotoCaptions, _pendingPhotoShownOnMap, _pendingPhotoPositions, PendingPhotoPlacementEditsCombiner()::invoke)
    /**
     * Starts as an empty overlay, so readers have a state before combine first emits.
     */
    internal val photoOverlay: StateFlow<PhotoOverlayState> =
        combine(_currentPhotos, _pendingPhotoAdds, _pendingPhotoDeletions, _pendingPhotoAdjustments, pendingPhotoPlacementEdits, ::combinePhotoOverlay)
            .stateIn(viewModelScope, SharingStarted.Eagerly, PhotoOverlayState(emptyList(), emptyList(), emptySet(), emptyMap(), PendingPhotoPlacementEdits()))
    /**
     * Depends only on pending edits, not on the stored photos.
     */
    val photosDirty: StateFlow<Boolean> =
        combine(_pendingPhotoAdds, _pendingPhotoDeletions, _pendingPhotoAdjustments, pendingPhotoPlacementEdits) { added, removed, adjusted, edits ->
            photosDirtyCheck(added, removed, adjusted, edits)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Les photos rangées de la sortie ouverte dont le fichier a disparu. */
    val missingPhotoIds: StateFlow<Set<Long>> = MissingPhotoIdsFlow(_currentPhotos.map { photos -> photos.map { it.id } }, this)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /** La photo [id] si son fichier est toujours là, sinon null. */
    internal suspend fun getPhotoById(id: Long): LoggedTrackPhotoEntity? =
        repository.getPhoto(id)?.takeIf { missingPhotoIds(listOf(it)).isEmpty() }

    /** Le mode de stockage des photos ajoutées ; le mode réduit choisi faute de décision est retenu comme décision. */
    internal suspend fun resolvePhotoStorageMode(): PhotoStorageMode {
        // The decision is null when the user never chose a mode.
        val decision = settingsPreferences.photoStorageModeDecision.first()
        // Whether any photo already exists is passed to the policy together with the decision.
        val resolved = PhotoStoragePolicy.resolve(decision, repository.countAllPhotos() > 0)
        // Writes the resolved mode back when the policy asks for it, so later calls read it as the
        // decision.
        if (PhotoStoragePolicy.shouldPersistAsDecision(decision, resolved)) settingsPreferences.setPhotoStorageMode(resolved)
        return resolved
    }

    /**
     * Content hashes of the open track's stored photos that are marked for deletion. Ids not in
     * the current list are ignored.
     */
    internal fun hashesOfPendingDeletions(): Set<String> =
        _currentPhotos.value.filter { it.id in _pendingPhotoDeletions.value }.mapTo(HashSet()) { it.contentHash }

    /** Retire la photo à supprimer : une photo en attente d'ajout tout de suite, une photo rangée à l'enregistrement. */
    fun confirmDeletePhoto() {
        val photo = _photoDeleteConfirmation.value ?: return
        _photoDeleteConfirmation.value = null
        // A photo waiting to be added shares its display id with the confirmation target, so this
        // match tells pending photos from stored ones.
        val pending = _pendingPhotoAdds.value.find { it.displayId == photo.id }
        if (pending != null) {
            _pendingPhotoAdds.value -= pending
            // A pending photo's transit copy is discarded at once, while a stored photo only joins
            // the deletion set until the save.
            discardPendingPhotoAdd(pending)
        } else {
            _pendingPhotoDeletions.value += photo.id
        }
        // Either way, every other pending edit for that id is dropped, so no adjustment, caption,
        // visibility or position outlives the photo.
        _pendingPhotoAdjustments.value -= photo.id
        _pendingPhotoCaptions.value -= photo.id
        _pendingPhotoShownOnMap.value -= photo.id
        _pendingPhotoPositions.value -= photo.id
    }

    fun dismissPhotoDeleteConfirmation() {
        _photoDeleteConfirmation.value = null
    }

    fun dismissPhotoError() {
        _photoError.value = null
    }

    fun dismissPhotoAddReport() {
        _photoAddReport.value = null
    }

    /**
     * The set lives in the companion, so all instances share it. It is a concurrent key set, so
     * adds and removals from different threads are handled safely.
     */
    companion object {
        /** Chemins de transit des photos en cours d'enregistrement, que la purge du transit épargne. */
        internal val transitPathsBeingCommitted: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    // ────────────────────────────────────────────────────────────────────────────────────────
    private val _analysis = MutableStateFlow<JournalAnalysisResult?>(null)
    val analysis: StateFlow<JournalAnalysisResult?> = _analysis.asStateFlow()

    /**
     * Runs in one coroutine for the view model's life: the transit purge, then the listing, then
     * the backfill with a second listing if it changed anything.
     */
    init {
        viewModelScope.launch {
            // Before any trek opens, so only files left by an earlier run are purged.
            withContext(Dispatchers.IO) { TransitCleanupTask(this@JournalViewModel).run() }
            refreshTracks()
            // Upkeep after the first listing, so the list shows without waiting for it.
            if (withContext(Dispatchers.IO) { DenormalizedBackfiller(this@JournalViewModel)() }) refreshTracks()
        }
        // Every change of the current exclusive operation triggers the photo-track refresher, for
        // as long as viewModelScope lives.
        viewModelScope.launch { ExclusiveOperations.current.collect(TrackIdsWithPhotosRefresher(this@JournalViewModel)) }
    }

    internal fun string(@StringRes id: Int, vararg args: Any): String = getApplication<Application>().getString(id, *args)

    fun refresh() {
        viewModelScope.launch { refreshTracks() }
    }

    internal suspend fun refreshAutoCalibration() = CalibrationRefresh.refreshAuto(repository, settingsPreferences)

    fun toggleFilterTag(tag: String) {
        // Toggles against the effective selection rather than the saved one, so tags already
        // dropped from the selection are not brought back.
        savedFilterTags.value = selectedFilterTags.value.toggleSelection(tag)
    }

    fun setSelectedLayer(layer: MapLayer) {
        viewModelScope.launch { mapLayerPreferences.setSelectedLayer(layer) }
    }

    // ── Import ──────────────────────────────────────────────────────────────────────────────

    /** Un fichier : une sortie ; plusieurs : le choix entre une sortie de plusieurs jours et des sorties séparées. */
    fun importTracks(uris: List<Uri>) {
        // An empty pick returns before taking the exclusive operation, so there is nothing to
        // finish.
        if (uris.isEmpty()) return
        // If another operation holds the slot, the user gets a message and that operation is left
        // alone.
        if (!ExclusiveOperations.tryStart(ExclusiveOperation.JOURNAL_IMPORT)) {
            _importError.value = exclusiveOperationRefusalMessage(getApplication())
            return
        }
        if (uris.size == 1) {
            importAsOneTrack(uris)
        } else {
            // Several files wait for the user's choice while JOURNAL_IMPORT stays held. Only
            // dismissing the choice releases it here.
            pendingImportUris = uris
            _multiFileImportChoice.value = MultiFileImportChoice(uris.size)
        }
    }

    fun chooseMultiDayImport() {
        _multiFileImportChoice.value = null
        // The list is handed over and cleared in one expression.
        importAsOneTrack(pendingImportUris.also { pendingImportUris = emptyList() })
    }

    fun chooseSeparateImport() {
        _multiFileImportChoice.value = null
        importSeparately(pendingImportUris.also { pendingImportUris = emptyList() })
    }

    fun dismissMultiFileImportChoice() {
        _multiFileImportChoice.value = null
        pendingImportUris = emptyList()
        ExclusiveOperations.finish(ExclusiveOperation.JOURNAL_IMPORT)
    }

    private fun importAsOneTrack(uris: List<Uri>) {
        viewModelScope.launch {
            // Reading progress starts at zero out of the file count. The finally block clears it
            // whether preparation succeeds or fails.
            _importProgress.value = ImportProgress.Reading(0, uris.size)
            val (prepared, duplicate) = try {
                withContext(Dispatchers.IO) { prepareSingleTrackImport(uris) }
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so the coroutine still cancels. Other exceptions go to
                // failImport, which shows the error and releases the operation.
                throw cancellation
            } catch (e: Exception) {
                failImport(e)
                return@launch
            } finally {
                _importProgress.value = null
            }
            // A duplicate stops on a warning that keeps JOURNAL_IMPORT held. Otherwise the import
            // goes on to review.
            if (duplicate != null) _duplicateWarning.value = prepared to duplicate else reviewImport(prepared)
        }
    }

    fun confirmImportAnyway() {
        val (prepared, _) = _duplicateWarning.value ?: return
        _duplicateWarning.value = null
        // Carries the warned import into review. The operation stays held until commit or failure.
        reviewImport(prepared)
    }

    fun dismissDuplicateWarning() {
        _duplicateWarning.value = null
        ExclusiveOperations.finish(ExclusiveOperation.JOURNAL_IMPORT)
    }

    fun dismissImportError() {
        _importError.value = null
    }

    private fun reviewImport(prepared: PreparedImport) {
        // Builds one question list from each day's bivouacs. No questions means the import commits
        // at once with a null outcome.
        val questions = TelvinoReview.questions(prepared.days.map { it.bivouacs })
        if (questions.isEmpty()) {
            viewModelScope.launch { commitImport(prepared, null) }
        } else {
            startReview(TelvinoSession.Import(prepared, questions))
        }
    }

    /** Range l'import (revu si [outcome]), puis recalibre ; libère toujours JOURNAL_IMPORT. */
    private suspend fun commitImport(prepared: PreparedImport, outcome: TelvinoReview.Outcome?) {
        try {
            withContext(Dispatchers.IO) {
                // A null outcome commits unreviewed, with empty splits and pauses.
                commitPrepared(outcome != null, prepared, outcome?.splits.orEmpty(), outcome?.pauses.orEmpty())
            }
            refreshTracks()
            // Calibration runs after the list refresh, so new tracks appear before recalibration
            // ends.
            _importProgress.value = ImportProgress.Calibrating
            withContext(Dispatchers.IO) { refreshAutoCalibration() }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: Exception) {
            failImport(e)
        } finally {
            _importProgress.value = null
            // Runs on every path, cancellation included, so a commit never leaves the operation
            // held.
            ExclusiveOperations.finish(ExclusiveOperation.JOURNAL_IMPORT)
        }
    }

    private fun failImport(e: Exception) {
        Log.e("JournalViewModel", "Échec de l'import", e)
        // The user sees one generic message whatever the cause, and the details go to the log.
        _importError.value = string(R.string.journal_error_track_unreadable)
        ExclusiveOperations.finish(ExclusiveOperation.JOURNAL_IMPORT)
    }

    /** Chaque fichier en sortie à part, les doublons ignorés ; puis une revue des bivouacs sur les sorties rangées. */
    private fun importSeparately(uris: List<Uri>) {
        viewModelScope.launch {
            // Collects each imported track with its review questions. Duplicates and failures only
            // raise counters.
            val tracks = mutableListOf<TelvinoReviewBatch.Track<String>>()
            var duplicates = 0
            var failed = 0
            uris.forEachIndexed { index, uri ->
                _importProgress.value = ImportProgress.Reading(index + 1, uris.size)
                try {
                    val (prepared, duplicate) = withContext(Dispatchers.IO) { prepareSeparateImport(uri) }
                    if (duplicate != null) {
                        duplicates++
                    } else {
                        // Each file is committed unreviewed straight away. Any review is applied
                        // later to the stored track through the returned id.
                        val id = withContext(Dispatchers.IO) { commitPrepared(false, prepared, emptyMap(), emptyMap()) }
                        tracks += TelvinoReviewBatch.Track(id, prepared.entity.name, TelvinoReview.questions(prepared.days.map { it.bivouacs }))
                    }
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (e: Exception) {
                    // A failing file is logged and counted and does not stop the remaining files.
                    Log.w("JournalViewModel", "Fichier non importé : $uri", e)
                    failed++
                }
            }
            _importProgress.value = null
            refreshTracks()
            val report = SeparateImportReport(tracks.size, duplicates, failed)
            val batch = TelvinoReviewBatch(tracks)
            // With no question across the batch, the import finishes at once. Otherwise the report
            // waits in pendingSeparateReport until the review ends.
            if (batch.total == 0) {
                finishSeparateImports(tracks.size, report)
            } else {
                pendingSeparateReport = report
                startReview(TelvinoSession.SeparateImports(batch))
            }
        }
    }

    fun dismissSeparateImportReport() {
        _separateImportReport.value = null
    }

    // ── Bivouac review ──────────────────────────────────────────────────────────────────────

    private fun startReview(session: TelvinoSession) {
        // The first question is shown right away. The following ones appear as answers come in
        // through answerTelvinoQuestion.
        telvinoSession = session
        _telvinoQuestion.value = session.questionAt(0)
    }

    /** Runs review work one piece after another, in answer order. */
    private fun chainReview(block: suspend () -> Unit) {
        // Each job first joins the previous one, so review work runs in answer order even when
        // answers arrive faster than the IO work completes.
        val previous = reviewWork
        reviewWork = viewModelScope.launch {
            previous?.join()
            block()
        }
    }

    fun answerTelvinoQuestion(answer: TelvinoReview.Answer) {
        // An answer with no review running is ignored.
        val session = telvinoSession ?: return
        session.answers += answer
        val answers = session.answers.toList()
        if (session is TelvinoSession.SeparateImports) {
            // In a separate import, an answer may complete one track's questions. That track's
            // review is then applied in a chained job, without waiting for the other tracks.
            session.batch.completedBy(answers)?.let { completed ->
                chainReview {
                    // A failure is logged and does not break the chain, so later jobs still run.
                    runCatching { withContext(Dispatchers.IO) { TelvinoReviewApplier(this@JournalViewModel, completed)() } }
                        .onFailure { Log.e("JournalViewModel", "Revue des bivouacs non appliquée", it) }
                }
            }
        }
        // While questions remain, the answer count serves as the index of the next question.
        if (answers.size < session.questions.size) {
            _telvinoQuestion.value = session.questionAt(answers.size)
            return
        }
        // The session is cleared before the final work is queued, so a late answer is ignored.
        telvinoSession = null
        _telvinoQuestion.value = null
        when (session) {
            is TelvinoSession.Import -> chainReview { commitImport(session.prepared, TelvinoReview.outcome(session.questions, answers)) }
            is TelvinoSession.SeparateImports -> chainReview {
                refreshTracks()
                // When no report was held, falls back to one that counts every batch track as
                // imported.
                val report = pendingSeparateReport ?: SeparateImportReport(session.batch.tracks.size, 0, 0)
                finishSeparateImports(report.imported, report)
                pendingSeparateReport = null
            }
            is TelvinoSession.Menu -> {
                val outcome = TelvinoReview.outcome(session.questions, answers)
                // The reload flag is true when splits were chosen or the answers add refusals.
                val reload = outcome.splits.isNotEmpty() || TelvinoReview.addsRefusals(session.questions, answers)
                chainReview {
                    finishMenuTelvinoQuestions(
                        reload, session, outcome.splits.byDayId(session.dayIds), outcome, outcome.pauses.byDayId(session.dayIds),
                    )
                }
            }
        }
    }

    /**
     * Turns day positions into day ids by list index. For example, {1: x} with dayIds [10, 11]
     * gives {11: x}. A position past the end throws.
     */
    private fun <T> Map<Int, T>.byDayId(dayIds: List<Long>): Map<Long, T> = mapKeys { (position, _) -> dayIds[position] }

    /** « Détecter les bivouacs » du menu de la fiche. */
    fun detectBivouacs() {
        // Acts only while a track is open. The state is captured first, and detection runs on the
        // Default dispatcher.
        val state = _uiState.value as? JournalUiState.Detail ?: return
        viewModelScope.launch {
            when (val result = withContext(Dispatchers.Default) { detectBivouacsOnCurrentTrack(state) }) {
                is TelvinoReview.MenuResult.Ask ->
                    startReview(TelvinoSession.Menu(state.entry, state.days.map { it.id }, result.questions))
                TelvinoReview.MenuResult.AllAlreadySplit -> _telvinoDetectMessage.value = string(R.string.telvino_detect_all_split)
                TelvinoReview.MenuResult.NoneDetected -> _telvinoDetectMessage.value = string(R.string.telvino_detect_none)
            }
        }
    }

    fun dismissTelvinoDetectMessage() {
        _telvinoDetectMessage.value = null
    }

    // ── Track detail ────────────────────────────────────────────────────────────────────────

    fun openTrack(entry: LoggedTrackEntity) {
        openTrackInternal(entry, null)
    }

    /**
     * Returns the launched job so callers can wait for the load to finish.
     */
    internal fun openTrackInternal(entry: LoggedTrackEntity, initialCursorIndex: Int?): Job {
        // Loading and a cleared analysis are set right away, before the background load starts.
        _uiState.value = JournalUiState.Loading
        _analysis.value = null
        return viewModelScope.launch {
            try {
                val (detail, photos) = withContext(Dispatchers.IO) { loadDetailAndPhotos(entry) }
                if (detail == null) {
                    _uiState.value = JournalUiState.Error(string(R.string.journal_error_track_not_found))
                    return@launch
                }
                _currentPhotos.value = photos
                // Tags come from the cached map rather than a fresh read, so they match the last
                // listing.
                _currentTags.value = _tagsByTrackId.value[entry.id].orEmpty()
                _uiState.value = JournalUiState.Detail(
                    detail.entry, detail.track, detail.daySegments, initialCursorIndex, detail.days, detail.telvinoStopIndices,
                )
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                Log.e("JournalViewModel", "Échec de l'ouverture de la sortie", e)
                _uiState.value = JournalUiState.Error(string(R.string.journal_error_track_unreadable))
            }
        }
    }

    fun closeTrack() {
        // Going back to the overview also discards pending edits and clears the open track's tags,
        // photos and analysis.
        _uiState.value = JournalUiState.Overview
        discardEdits()
        _currentTags.value = emptyList()
        _currentPhotos.value = emptyList()
        _analysis.value = null
    }

    fun showOnMap(entries: List<LoggedTrackEntity>) {
        _uiState.value = JournalUiState.Loading
        viewModelScope.launch { showTracksOnMap(entries, this@JournalViewModel) }
    }

    fun closeMultiTrack() {
        _uiState.value = JournalUiState.Overview
    }

    fun renameTrack(entry: LoggedTrackEntity, name: String) {
        val trimmed = name.trim()
        // A blank or unchanged name (after trimming) is ignored. For example, " Hike " for a track
        // named "Hike" does nothing.
        if (trimmed.isEmpty() || trimmed == entry.name) return
        viewModelScope.launch {
            saveTrackName(entry, trimmed)
            // A null note keeps whatever note the entry has when it is read again.
            refreshCurrentEntry(entry.id, null)
        }
    }

    fun requestDelete(entry: LoggedTrackEntity) {
        _deleteConfirmation.value = entry
    }

    fun dismissDeleteConfirmation() {
        _deleteConfirmation.value = null
    }

    fun confirmDelete() {
        val target = _deleteConfirmation.value ?: return
        _deleteConfirmation.value = null
        viewModelScope.launch {
            withContext(Dispatchers.IO) { deleteTrack(target) }
            // If the deleted track is the one open, the detail closes before the list refreshes.
            if ((_uiState.value as? JournalUiState.Detail)?.entry?.id == target.id) closeTrack()
            refreshTracks()
            // Calibration is refreshed after the list, as it is after an import.
            withContext(Dispatchers.IO) { refreshAutoCalibration() }
        }
    }

    /** Relit l'entrée [entryId] dans la fiche ouverte (sa [note] si donnée), puis la liste. */
    internal suspend fun refreshCurrentEntry(entryId: String, note: String?) {
        val detail = _uiState.value as? JournalUiState.Detail
        // Only the open detail of that same entry is updated. The list refresh happens either way.
        if (detail != null && detail.entry.id == entryId) {
            // Falls back to the shown entry when the row cannot be read. A given note replaces the
            // one that was read.
            val entry = repository.get(entryId) ?: detail.entry
            _uiState.value = detail.copy(entry = if (note != null) entry.copy(note = note) else entry)
        }
        refreshTracks()
    }

    /** Calibre la vitesse sur les sorties choisies, puis [onDone]. */
    fun selectForCalibration(ids: Set<String>, onDone: () -> Unit) {
        viewModelScope.launch {
            // onDone runs only after the calibration refresh has finished, in viewModelScope.
            confirmCalibrationSelection(ids)
            onDone()
        }
    }

    /** La sortie ouverte et ses bivouacs (jonctions de journées et arrêts gardés), à dupliquer en planification. */
    fun duplicatePlanRequest(): DuplicatePlanRequest? {
        val state = _uiState.value as? JournalUiState.Detail ?: return null
        // Track point indices come from each day's point count and the kept stop indices. Each
        // index becomes a TelvinoPoint with a random id.
        val indices = JournalTelvinoPoints.trackPointIndices(state.daySegments.map { it.points.size }, state.telvinoStopIndices)
        return DuplicatePlanRequest(
            track = state.track.copy(name = state.entry.name),
            telvinoPoints = indices.map { TelvinoPoint(UUID.randomUUID().toString(), it) },
            suggestedName = string(R.string.journal_detail_duplicate_name_prefix) + state.entry.name,
            sourceName = state.entry.name,
        )
    }

    /** Analyse de la sortie ouverte : allures, pauses, totaux, records et chronologie. */
    fun showAnalysis() {
        val state = _uiState.value as? JournalUiState.Detail ?: return
        viewModelScope.launch {
            val (records, reference) = withContext(Dispatchers.IO) {
                // Records are computed over all tracks, and then only those of the open track are
                // kept.
                bilanRecords(repository.list(), repository.allDaysByTrackId()).filter { it.trackId == state.entry.id } to repository.paceReference()
            }
            val result = withContext(Dispatchers.Default) {
                val dayPoints = state.daySegments.map { it.points }
                val analysis = TrackAnalysis.of(dayPoints, reference, refusedStopsByDay = state.days.map { it.refusedStops() })
                JournalAnalysisResult(analysis, records, TrackTimeline.of(analysis, dayPoints))
            }
            // The result is dropped if the user has left or switched tracks in the meantime, so a
            // late analysis never appears on another track.
            if ((_uiState.value as? JournalUiState.Detail)?.entry?.id == state.entry.id) _analysis.value = result
        }
    }

    fun closeAnalysis() {
        _analysis.value = null
    }
}

/*
 * Holds the planning screen's state: an open GPX track, the telvino points placed on it, a drag
 * preview, the bank of saved tracks and the dialogs that guard saving, renaming, deleting and
 * closing. Opening goes through openOrConfirm, which either launches a file import, a bank read or
 * a journal copy at once, or parks it in a CloseConfirmation until the user saves or discards.
 * Changes to the open plan go through load, commit or saveBanked, which update the flows, refresh
 * the totals and queue a session write under sessionMutex so the plan is restored on the next
 * launch. Segment stats are derived from the UI state, the committed or previewed telvinos and the
 * active speed calibration.
 */
package com.telvino.app.gpximport

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvino.app.R
import com.telvino.app.data.db.BankedTrackEntity
import com.telvino.app.data.db.BankedTrackRepository
import com.telvino.app.data.db.SavedTrackRepository
import com.telvino.app.data.db.toIndicesCsv
import com.telvino.app.data.gpx.GpxWriter
import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.journal.DuplicatePlanRequest
import com.telvino.app.data.gpx.TrackStats
import com.telvino.app.data.gpx.TrackStatsCalculator
import com.telvino.app.data.model.TelvinoPoint
import com.telvino.app.data.model.DayJunctions
import com.telvino.app.data.model.HikeTrack
import com.telvino.app.data.model.Segment
import com.telvino.app.data.model.TrackPoint
import com.telvino.app.data.operations.ExclusiveOperation
import com.telvino.app.data.operations.ExclusiveOperations
import com.telvino.app.data.operations.exclusiveOperationRefusalMessage
import com.telvino.app.data.prefs.MapLayerPreferences
import com.telvino.app.data.prefs.SettingsPreferences
import com.telvino.app.ui.map.MapLayer
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Tronçons de la PLANIFICATION : un [Segment] entre le départ, chaque telvino de [bivouacs]
 * et la fin de la trace. La série de stats est coupée aux ruptures issues de [committed]
 * (cf. [planificationSeriesBreaks]).
 */
fun planificationSegments(
    points: List<TrackPoint>,
    committed: List<TelvinoPoint>,
    bivouacs: List<TelvinoPoint>,
    calibration: SpeedCalibration,
): List<Segment> {
    // The breaks come from the committed list, while the boundaries below come from bivouacs, so
    // the two lists may differ.
    val breaks = planificationSeriesBreaks(points, committed)
    // The series is built once with its breaks, and each segment then asks it for the stats
    // between its two indices.
    val series = TrackStatsCalculator.series(points, breaks)
    // Telvino indices must be ascending, or subList throws. With 100 points and bivouacs at 30 and
    // 70, boundaries are [0, 30, 70, 99].
    val boundaries = buildList {
        add(0)
        addAll(bivouacs.map { it.trackPointIndex })
        // Telvinos placed through isFreeIndex never sit at index 0 or the last index, so none of
        // those segments shrinks to a single point.
        add(points.lastIndex)
    }
    // With b + 1, each telvino point ends one segment and starts the next: 0..30, 30..70, 70..99.
    return boundaries.zipWithNext { a, b ->
        Segment(
            points = points.subList(a, b + 1),
            stats = series.statsBetween(a, b, calibration),
        )
    }
}

/**
 * Trajet **total** de la planification, sur toute la trace, coupé aux mêmes ruptures
 * ([planificationSeriesBreaks]).
 */
fun planificationTotalStats(
    points: List<TrackPoint>,
    bivouacs: List<TelvinoPoint>,
    calibration: SpeedCalibration,
): TrackStats = TrackStatsCalculator.compute(points, calibration, planificationSeriesBreaks(points, bivouacs))

/**
 * Ruptures de série de la PLANIFICATION, à partir des index des bivouacs posés
 * (via [DayJunctions.planificationSeriesBreaks]).
 *
 * Partagé par [planificationSegments] et [planificationTotalStats].
 */
internal fun planificationSeriesBreaks(points: List<TrackPoint>, bivouacs: List<TelvinoPoint>): Set<Int> =
    DayJunctions.planificationSeriesBreaks(points, bivouacs.map { it.trackPointIndex })

/** État racine de l'écran de planification. */
sealed interface GpxImportUiState {
    /** Aucune trace ouverte. */
    data object Empty : GpxImportUiState

    /** Lecture d'un fichier ou de la session en cours. */
    data object Loading : GpxImportUiState

    /** Échec d'ouverture, avec son message. */
    data class Error(val message: String) : GpxImportUiState

    /** Trace ouverte ; [stats] est le total courant, bivouacs compris. */
    data class Loaded(val track: HikeTrack, val stats: TrackStats) : GpxImportUiState
}

/** Trace de la banque visée par le dialogue de suppression. */
data class DeleteTarget(val id: String, val name: String?)

/** Ce qui suit la fermeture de la trace ouverte : rien, une trace de la banque ou un fichier. */
sealed interface NextOpen {
    data class Banked(val id: String) : NextOpen
    data class File(val uri: Uri) : NextOpen
    data class Duplicate(val request: DuplicatePlanRequest) : NextOpen
}

/**
 * Confirmation avant de fermer une trace modifiée ou jamais enregistrée ; [next] non nul
 * quand elle est remplacée par une autre (dialogue de remplacement).
 */
data class CloseConfirmation(val neverSaved: Boolean, val next: NextOpen?)

/** Page météo de meteoblue au point donné. */
fun weatherIntent(point: TrackPoint): Intent {
    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the device locale; for example,
     * latitude -45.5 becomes 45.5000S.
     */
    val lat = String.format(Locale.ROOT, "%.4f%s", abs(point.latitude), if (point.latitude >= 0) "N" else "S")
    val lon = String.format(Locale.ROOT, "%.4f%s", abs(point.longitude), if (point.longitude >= 0) "E" else "W")
    /**
     * The two formatted coordinates are appended directly to the path, latitude first, with
     * nothing between them.
     */
    return Intent(Intent.ACTION_VIEW, Uri.parse("https://www.meteoblue.com/fr/meteo/semaine/$lat$lon"))
}

/**
 * Planification : la trace ouverte et ses telvinos, la session gardée entre deux lancements,
 * la banque des traces enregistrées et le fond de carte choisi.
 */
class GpxImportViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Internal rather than private so that the extension functions loadLastSession and
     * saveToBankId can use these repositories.
     */
    internal val repository = SavedTrackRepository(application)
    internal val bankRepository = BankedTrackRepository(application)
    private val mapLayerPreferences = MapLayerPreferences(application)
    private val settings = SettingsPreferences(application)

    /**
     * Starts in Loading because init restores the last session before anything can be shown.
     */
    private val _uiState = MutableStateFlow<GpxImportUiState>(GpxImportUiState.Loading)
    val uiState: StateFlow<GpxImportUiState> = _uiState.asStateFlow()
    private val _telvinoPoints = MutableStateFlow<List<TelvinoPoint>>(emptyList())
    val telvinoPoints: StateFlow<List<TelvinoPoint>> = _telvinoPoints.asStateFlow()
    /**
     * Null when no drag is in progress; load, commit and a refused drop all reset it.
     */
    private val _dragPreview = MutableStateFlow<List<TelvinoPoint>?>(null)
    val dragPreview: StateFlow<List<TelvinoPoint>?> = _dragPreview.asStateFlow()
    /**
     * Set by commit, cleared by load, saveBanked and close, and recomputed in init for a restored
     * bank entry.
     */
    private val _dirty = MutableStateFlow(false)
    val dirty: StateFlow<Boolean> = _dirty.asStateFlow()
    /**
     * Internal so that saveToBankId can read the id the plan is saved under; null means it has
     * never been saved.
     */
    internal val _currentBankedId = MutableStateFlow<String?>(null)
    val currentBankedId: StateFlow<String?> = _currentBankedId.asStateFlow()
    /**
     * Null until the first relist, so the screen can tell a list that is still loading from an
     * empty bank.
     */
    private val _bankedTracks = MutableStateFlow<List<BankedTrackEntity>?>(null)
    val bankedTracks: StateFlow<List<BankedTrackEntity>?> = _bankedTracks.asStateFlow()
    private val _nameDialog = MutableStateFlow<NameDialogRequest?>(null)
    val nameDialog: StateFlow<NameDialogRequest?> = _nameDialog.asStateFlow()
    private val _deleteTarget = MutableStateFlow<DeleteTarget?>(null)
    val deleteTarget: StateFlow<DeleteTarget?> = _deleteTarget.asStateFlow()
    private val _closeConfirmation = MutableStateFlow<CloseConfirmation?>(null)
    val closeConfirmation: StateFlow<CloseConfirmation?> = _closeConfirmation.asStateFlow()
    private val _bankOpenError = MutableStateFlow<String?>(null)
    val bankOpenError: StateFlow<String?> = _bankOpenError.asStateFlow()

    /** What to open once a never-saved plan has been named (SAVE_THEN_CLOSE). */
    private var pendingNext: NextOpen? = null
    /**
     * Serializes the session writes and the clearing in close, so a clear cannot be overtaken by
     * an older write.
     */
    private val sessionMutex = Mutex()

    /**
     * Collected eagerly so calibration.value is up to date for computeTotalStats even before the
     * screen collects anything.
     */
    private val calibration: StateFlow<SpeedCalibration> = settings.activeCalibration
        .stateIn(viewModelScope, SharingStarted.Eagerly, SpeedCalibration.DEFAULT)
    val nonFreeFeaturesDisabled: StateFlow<Boolean> = settings.nonFreeFeaturesDisabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * The stored choice is passed through resolveSelectedLayer, so the preference itself keeps the
     * satellite choice while non-free features are disabled.
     */
    val selectedLayer: StateFlow<MapLayer> = combine(mapLayerPreferences.selectedLayer, nonFreeFeaturesDisabled, ::resolveSelectedLayer)
        .stateIn(viewModelScope, SharingStarted.Eagerly, MapLayer.HIKING)

    /** Étapes de la trace, suivant l'aperçu de glisser quand il existe. */
    val segments: StateFlow<List<Segment>> = combine(uiState, telvinoPoints, dragPreview, calibration) { state, committed, preview, cal ->
        val shown = preview ?: committed
        // The same list goes in as both committed and bivouacs, so during a drag the series breaks
        // and the boundaries both follow the preview.
        segmentsFor(state, shown, shown, cal)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The restore runs in its own coroutine, and the bank list is refreshed after it whether it
     * succeeded or failed.
     */
    init {
        viewModelScope.launch {
            try {
                val session = loadLastSession()
                if (session != null) {
                    // load writes the restored plan back as the session and resets dirty, which is
                    // then corrected below for a bank entry.
                    load(session.track, session.telvinoPoints, session.bankedId)
                    // A saved route restored with other stops than its bank row is still modified.
                    session.bankedId?.let { id ->
                        _dirty.value = bankRepository.dao.get(id)?.telvinoTrackPointIndices != _telvinoPoints.value.toIndicesCsv()
                    }
                } else {
                    _uiState.value = GpxImportUiState.Empty
                }
            } catch (e: Exception) {
                clearRestoredTrack()
                // The restore failure is shown as an Error state rather than being thrown out of
                // init.
                _uiState.value = GpxImportUiState.Error(string(R.string.gpximport_restore_failed_message))
            }
            relist()
        }
        // Totals follow the active calibration.
        viewModelScope.launch {
            // A StateFlow hands its current value to a new collector, so this also runs once at
            // start, doing nothing while the state is not Loaded.
            calibration.collect { refreshStats() }
        }
    }

    /**
     * Total stats always use the calibration current at call time; a later calibration change
     * triggers refreshStats.
     */
    internal fun computeTotalStats(points: List<TrackPoint>, bivouacs: List<TelvinoPoint>): TrackStats =
        planificationTotalStats(points, bivouacs, calibration.value)

    private fun string(id: Int, vararg args: Any): String = getApplication<Application>().getString(id, *args)

    /**
     * Null in Empty, Loading and Error, which makes most actions below do nothing without an open
     * track.
     */
    private val loaded: GpxImportUiState.Loaded? get() = _uiState.value as? GpxImportUiState.Loaded

    /**
     * Uses the committed telvinos, never the drag preview, so the total changes only when a move
     * is committed.
     */
    private fun refreshStats() {
        val current = loaded ?: return
        _uiState.value = current.copy(stats = computeTotalStats(current.track.points, _telvinoPoints.value))
    }

    private suspend fun relist() {
        _bankedTracks.value = listBankedTraces()
    }

    /**
     * The default stats are computed only when the caller supplies none; launchImport passes the
     * stats it got from the file.
     */
    private fun load(
        track: HikeTrack,
        points: List<TelvinoPoint>,
        bankedId: String?,
        stats: TrackStats = computeTotalStats(track.points, points),
    ) {
        // The list is sorted once here; later edits keep the order, since commit's callers sort
        // and removal keeps the existing order.
        _telvinoPoints.value = points.sortedWith(TrackPointIndexComparator())
        _dragPreview.value = null
        _currentBankedId.value = bankedId
        _dirty.value = false
        _uiState.value = GpxImportUiState.Loaded(track, stats)
        // Every load also becomes the saved session, so an import or a bank opening survives a
        // restart.
        persistSession()
    }

    /** Writes the open plan as the session; writes run in call order. */
    private fun persistSession() {
        // The track, telvinos and bank id are read now, before launching, so each write stores the
        // state at the moment of the call.
        val current = loaded ?: return
        val points = _telvinoPoints.value
        val bankedId = _currentBankedId.value
        viewModelScope.launch { sessionMutex.withLock { repository.save(current.track, points, bankedId) } }
    }

    /**
     * Suspends until the queued session writes are done; until then the closed plan stays visible
     * in the flows.
     */
    private suspend fun close() {
        // Behind the pending session writes, so none of them brings the closed plan back.
        sessionMutex.withLock { clearSavedTrack() }
        _telvinoPoints.value = emptyList()
        _dragPreview.value = null
        _currentBankedId.value = null
        _dirty.value = false
        _uiState.value = GpxImportUiState.Empty
    }

    /** Asks first when the open plan would be lost (modified or never saved). */
    private fun needsConfirmation(): Boolean = loaded != null && (_dirty.value || _currentBankedId.value == null)

    /**
     * Null means that closing is all that was asked, so nothing is opened afterwards.
     */
    private fun launchNext(next: NextOpen?) {
        when (next) {
            is NextOpen.Banked -> launchOpenBanked(next.id)
            is NextOpen.File -> launchImport(next.uri)
            is NextOpen.Duplicate -> launchDuplicate(next.request)
            null -> Unit
        }
    }

    /** Opens [next] at once, or asks first (replace dialog). */
    private fun openOrConfirm(next: NextOpen) {
        if (needsConfirmation()) {
            // neverSaved tells the dialog that saving will first have to ask for a name.
            _closeConfirmation.value = CloseConfirmation(_currentBankedId.value == null, next)
        } else {
            launchNext(next)
        }
    }

    // --- opening -----------------------------------------------------------------------------

    fun importGpx(uri: Uri) = openOrConfirm(NextOpen.File(uri))

    private fun launchImport(uri: Uri) {
        // Only one such operation may run at a time; when the start is refused the error replaces
        // the screen state and nothing is read.
        if (!ExclusiveOperations.tryStart(ExclusiveOperation.PLANIFICATION_IMPORT)) {
            _uiState.value = GpxImportUiState.Error(exclusiveOperationRefusalMessage(getApplication()))
            return
        }
        _uiState.value = GpxImportUiState.Loading
        viewModelScope.launch {
            try {
                val resolver = getApplication<Application>().contentResolver
                // The file is parsed on the IO dispatcher, and its stats come back with the track.
                val (track, stats) = withContext(Dispatchers.IO) { importGpxFile(resolver, uri) }
                // An imported file has no telvinos and no bank id, so it counts as never saved
                // until it is named.
                load(track, emptyList(), null, stats)
            } catch (e: Exception) {
                _uiState.value = GpxImportUiState.Error(string(R.string.gpximport_error_open_file_failed))
            } finally {
                // Releases the operation after success, failure or cancellation alike, so a later
                // import can start.
                ExclusiveOperations.finish(ExclusiveOperation.PLANIFICATION_IMPORT)
            }
        }
    }

    /** Ouvre une sortie du journal avec ses bivouacs et demande le nom de sa copie dans la banque. */
    fun duplicateFromJournal(request: DuplicatePlanRequest) = openOrConfirm(NextOpen.Duplicate(request))

    private fun launchDuplicate(request: DuplicatePlanRequest) {
        // The copy is loaded without a bank id; the DUPLICATE branch of confirmName then saves it
        // as a new bank entry.
        load(request.track, request.telvinoPoints, null)
        _nameDialog.value = NameDialogRequest(request.suggestedName, NameDialogPurpose.DUPLICATE)
    }

    fun openFromBank(id: String) = openOrConfirm(NextOpen.Banked(id))

    private fun launchOpenBanked(id: String) {
        viewModelScope.launch {
            // A thrown exception and a missing entry both end in the same error message.
            val opened = try {
                openBankedTrack(id)
            } catch (e: Exception) {
                null
            }
            if (opened == null) {
                _bankOpenError.value = string(R.string.gpximport_error_open_file_failed)
            } else {
                // Loading with the bank id marks the plan as saved and unmodified.
                load(opened.track, opened.telvinoPoints, id)
            }
        }
    }

    fun dismissBankOpenError() {
        _bankOpenError.value = null
    }

    // --- telvinos ----------------------------------------------------------------------------

    /** Index usable for a telvino: strictly inside the track and not taken by another one. */
    private fun isFreeIndex(index: Int, exceptId: String? = null): Boolean {
        // With 100 points lastIndex is 99, so only indices 1 to 98 are accepted; exceptId lets a
        // dragged point stay on its own index.
        val points = loaded?.track?.points ?: return false
        return index in 1 until points.lastIndex &&
            _telvinoPoints.value.none { it.trackPointIndex == index && it.id != exceptId }
    }

    /**
     * Callers pass a list already sorted, since nothing here sorts it again.
     */
    private fun commit(points: List<TelvinoPoint>) {
        _telvinoPoints.value = points
        _dragPreview.value = null
        _dirty.value = true
        refreshStats()
        persistSession()
    }

    fun addTelvinoPoint(index: Int) {
        if (!isFreeIndex(index)) return
        // Each new telvino gets a random id, which drag and removal use to find it.
        commit((_telvinoPoints.value + TelvinoPoint(UUID.randomUUID().toString(), index)).sortedWith(TrackPointIndexComparator()))
    }

    fun previewTelvinoDrag(pointId: String, index: Int) {
        applyDragPreview(pointId, index)
    }

    private fun applyDragPreview(pointId: String, index: Int) {
        // A refused index leaves the previous preview in place, so the preview stays on the last
        // free index passed over.
        if (!isFreeIndex(index, pointId)) return
        _dragPreview.value = _telvinoPoints.value
            .map { if (it.id == pointId) it.copy(trackPointIndex = index) else it }
            .sortedWith(TrackPointIndexComparator())
    }

    fun moveTelvinoPoint(pointId: String, index: Int) {
        // A refused drop clears the preview, so the segments fall back to the committed telvinos.
        if (!isFreeIndex(index, pointId)) {
            _dragPreview.value = null
            return
        }
        commit(
            _telvinoPoints.value
                .map { if (it.id == pointId) it.copy(trackPointIndex = index) else it }
                .sortedWith(TrackPointIndexComparator()),
        )
    }

    fun removeTelvinoPoint(pointId: String) {
        // filterNot keeps the existing order, so no sort is needed here.
        commit(_telvinoPoints.value.filterNot { it.id == pointId })
    }

    // --- bank --------------------------------------------------------------------------------

    private fun currentName(): String = loaded?.track?.name ?: string(R.string.planification_default_track_name)

    fun requestSave() {
        val current = loaded ?: return
        // A plan that has never been saved must be named first; a saved one is written again under
        // its current name and bank id.
        if (_currentBankedId.value == null) {
            _nameDialog.value = NameDialogRequest(currentName(), NameDialogPurpose.FIRST_SAVE)
        } else {
            viewModelScope.launch { saveBanked(current, currentName()) }
        }
    }

    fun requestRename() {
        val id = _currentBankedId.value ?: return
        _nameDialog.value = NameDialogRequest(currentName(), NameDialogPurpose.RENAME, id)
    }

    /**
     * Works without an open track, using the default name, though confirmName then saves nothing.
     */
    fun requestDuplicate() {
        _nameDialog.value = NameDialogRequest(
            string(R.string.journal_detail_duplicate_name_prefix) + currentName(),
            NameDialogPurpose.DUPLICATE,
        )
    }

    fun requestRenameFromList(id: String, name: String) {
        _nameDialog.value = NameDialogRequest(name, NameDialogPurpose.RENAME_FROM_LIST, id)
    }

    fun dismissNameDialog() {
        _nameDialog.value = null
        // Clears pendingNext as well, so a cancelled SAVE_THEN_CLOSE opens nothing later.
        pendingNext = null
    }

    /**
     * Saves the open plan under [name] at its bank id (a new one when never saved), or, with
     * [asCopy], as a new bank entry that the open plan becomes.
     */
    private suspend fun saveBanked(current: GpxImportUiState.Loaded, name: String, asCopy: Boolean = false) {
        val track = current.track.copy(name = name)
        // A copy gets a new bank id from saveDuplicateTrack; otherwise saveToBankId writes under
        // the current id.
        val id = if (asCopy) {
            saveDuplicateTrack(name, track, _telvinoPoints.value, current)
        } else {
            saveToBankId(name, track, _telvinoPoints.value, current)
        }
        // Keeping the returned id makes later saves overwrite the same bank entry, and the open
        // plan becomes that entry.
        _currentBankedId.value = id
        // The track is renamed in the snapshot passed in, which keeps that snapshot's stats.
        _uiState.value = current.copy(track = track)
        _dirty.value = false
        // The session is written again so it records the new bank id and name.
        persistSession()
        relist()
    }

    private fun renameLoaded(name: String) {
        loaded?.let { _uiState.value = it.copy(track = it.track.copy(name = name)) }
        // Persists the session even when no track is loaded; persistSession then does nothing.
        persistSession()
    }

    fun confirmName(name: String) {
        // The dialog is cleared and the open plan is captured before launching, so the branches
        // below work on the plan as it was when confirmed.
        val request = _nameDialog.value ?: return
        _nameDialog.value = null
        val current = loaded
        viewModelScope.launch {
            when (request.purpose) {
                NameDialogPurpose.FIRST_SAVE -> current?.let { saveBanked(it, name) }
                NameDialogPurpose.SAVE_THEN_CLOSE -> current?.let {
                    saveBanked(it, name)
                    close()
                    // Reads pendingNext and clears it in one step, so the next open is started at
                    // most once.
                    launchNext(pendingNext.also { pendingNext = null })
                }
                NameDialogPurpose.RENAME, NameDialogPurpose.RENAME_FROM_LIST -> {
                    // A rename without a target id does nothing.
                    val id = request.targetId ?: return@launch
                    renameBankedTrack(id, name)
                    // The open plan's name changes only when it is the bank entry that was
                    // renamed.
                    if (id == _currentBankedId.value) renameLoaded(name)
                    relist()
                }
                // The open plan becomes the copy.
                NameDialogPurpose.DUPLICATE -> current?.let { saveBanked(it, name, asCopy = true) }
            }
        }
    }

    fun requestDelete() {
        val id = _currentBankedId.value ?: return
        _deleteTarget.value = DeleteTarget(id, loaded?.track?.name)
    }

    fun requestDeleteFromList(id: String, name: String) {
        _deleteTarget.value = DeleteTarget(id, name)
    }

    fun dismissDeleteConfirmation() {
        _deleteTarget.value = null
    }

    /**
     * Deleting the bank entry of the open plan also closes it, and the bank list is then
     * refreshed.
     */
    fun confirmDelete() {
        val target = _deleteTarget.value ?: return
        _deleteTarget.value = null
        viewModelScope.launch {
            deleteBankedTrack(target)
            if (target.id == _currentBankedId.value) close()
            relist()
        }
    }

    // --- closing -----------------------------------------------------------------------------

    fun requestClose() {
        // Without an open track there is nothing to close.
        if (loaded == null) return
        if (needsConfirmation()) {
            _closeConfirmation.value = CloseConfirmation(_currentBankedId.value == null, null)
        } else {
            viewModelScope.launch { close() }
        }
    }

    /**
     * A never-saved plan first needs a name: the next open is kept in pendingNext and the
     * SAVE_THEN_CLOSE branch of confirmName finishes the job.
     */
    fun saveAndClose() {
        val confirmation = _closeConfirmation.value ?: return
        _closeConfirmation.value = null
        val current = loaded ?: return
        if (_currentBankedId.value == null) {
            pendingNext = confirmation.next
            _nameDialog.value = NameDialogRequest(currentName(), NameDialogPurpose.SAVE_THEN_CLOSE)
        } else {
            viewModelScope.launch {
                // Save, close, then open in this order, so the saved plan is not the one left as
                // the session.
                saveBanked(current, currentName())
                close()
                launchNext(confirmation.next)
            }
        }
    }

    fun discardAndClose() {
        val confirmation = _closeConfirmation.value ?: return
        _closeConfirmation.value = null
        viewModelScope.launch {
            // Nothing is saved, and the session is cleared before the next item is opened.
            close()
            launchNext(confirmation.next)
        }
    }

    fun dismissCloseConfirmation() {
        _closeConfirmation.value = null
    }

    // --- export and map ----------------------------------------------------------------------

    /** Writes [track] as GPX to the document [uri]. */
    fun exportGpx(uri: Uri, track: HikeTrack) {
        val app = getApplication<Application>()
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // openOutputStream may return null; the null assertion turns that into an
                    // exception caught below, and use closes the stream.
                    app.contentResolver.openOutputStream(uri)!!.use { GpxWriter.write(track, it) }
                }
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so that the scope being cancelled is not reported to
                // the user as a failed export.
                throw cancellation
            } catch (e: Exception) {
                Toast.makeText(app, R.string.backup_open_destination_failed, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Only the preference is written; selectedLayer follows through its flow, still passed through
     * resolveSelectedLayer.
     */
    fun setSelectedLayer(layer: MapLayer) = viewModelScope.launch { mapLayerPreferences.setSelectedLayer(layer) }
}

/*
 * These extensions on JournalViewModel stage photo edits for the open track in pending state flows
 * keyed by photo id. The staged edits are additions, deletions, adjustments, captions, map
 * visibility and positions, and nothing reaches the database until saveEdits runs. Importing holds
 * the PHOTO_IMPORT exclusive operation and saving holds PHOTO_COMMIT, so neither can start while
 * another exclusive operation runs. Placement runs in order: startPhotoPlacement snapshots the
 * pending edits, movePhotoPlacement writes positions, then confirm or cancel ends it.
 * displayedPhotos and onMap merge stored rows with the pending state for the screen and the map.
 */
package com.telvino.app.journal

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.telvino.app.R
import com.telvino.app.data.db.LoggedTrackPhotoEntity
import com.telvino.app.data.db.PendingPhotoAdd
import com.telvino.app.data.db.PhotoPositionUpdate
import com.telvino.app.data.db.photoPointAtGps
import com.telvino.app.data.db.photoPointAtTime
import com.telvino.app.data.db.toEntity
import com.telvino.app.data.model.TrackPoint
import com.telvino.app.data.operations.ExclusiveOperation
import com.telvino.app.data.operations.ExclusiveOperations
import com.telvino.app.data.operations.exclusiveOperationRefusalMessage
import com.telvino.app.data.photo.PhotoAdjustments
import com.telvino.app.ui.journal.AutoPositionMenuEntry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Ajoute les photos choisies à la sortie ouverte, en attente jusqu'à l'enregistrement, avec un compte rendu. */
fun JournalViewModel.addPhotos(uris: List<Uri>) {
    // The entry is captured here so that, after staging, its id can be compared with whatever
    // track is open by then.
    val entry = (_uiState.value as? JournalUiState.Detail)?.entry ?: return
    if (uris.isEmpty()) return
    // When another exclusive operation holds the lock, the refusal message is shown and nothing is
    // staged.
    if (!ExclusiveOperations.tryStart(ExclusiveOperation.PHOTO_IMPORT)) {
        _photoError.value = exclusiveOperationRefusalMessage(getApplication<Application>())
        return
    }
    viewModelScope.launch {
        try {
            // Progress starts at zero of the number of uris, so three uris show 0/3 in the IMPORT
            // phase.
            _photoOperationProgress.value = PhotoOperationProgress(PhotoOperationPhase.IMPORT, 0, uris.size)
            val batch = PhotoBatchStager(this@addPhotos, entry, uris)()
            // The track may have been closed meanwhile: its staged files are then dropped.
            if ((_uiState.value as? JournalUiState.Detail)?.entry?.id == entry.id) {
                // Appending keeps batches from earlier imports that are not yet saved.
                _pendingPhotoAdds.value += batch.staged
                _photoAddReport.value = batch.report
            } else {
                discardPendingPhotoAdds(batch.staged)
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so it is not reported as a failed add; the finally block
            // still runs.
            throw cancellation
        } catch (e: Exception) {
            Log.e("JournalViewModel", "Échec de l'ajout des photos", e)
            _photoError.value = string(R.string.journal_error_photo_add_failed)
        } finally {
            // This runs on success, failure and cancellation, so the progress bar always
            // disappears and the next import can take the lock.
            _photoOperationProgress.value = null
            ExclusiveOperations.finish(ExclusiveOperation.PHOTO_IMPORT)
        }
    }
}

/**
 * Only records which photo awaits confirmation; nothing is deleted here.
 */
fun JournalViewModel.requestDeletePhoto(photo: LoggedTrackPhotoEntity) {
    _photoDeleteConfirmation.value = photo
}

fun JournalViewModel.setPhotoAdjustments(photoId: Long, adjustments: PhotoAdjustments) {
    // A later call for the same id replaces the earlier adjustments.
    _pendingPhotoAdjustments.value += photoId to adjustments
}

/** Une légende vide efface la légende. */
fun JournalViewModel.setPhotoCaption(photoId: Long, caption: String?) {
    // Null becomes empty and text is trimmed, so "  Col  " is stored as "Col" and "   " as "".
    _pendingPhotoCaptions.value += photoId to caption.orEmpty().trim()
}

fun JournalViewModel.setPhotoShownOnMap(photoId: Long, shown: Boolean) {
    _pendingPhotoShownOnMap.value += photoId to shown
}

/** Le placement de la photo selon son GPS, sinon son heure, et si elle y est déjà. */
internal fun JournalViewModel.autoPosition(photo: LoggedTrackPhotoEntity): Pair<AutoPositionMenuEntry, PhotoPositionUpdate?> {
    // With no detail screen or no track, the list is empty, so neither lookup can find a point.
    val points = (_uiState.value as? JournalUiState.Detail)?.track?.points.orEmpty()
    val current = photo.positionPointIndex
    // GPS is tried only when both coordinates exist, and a GPS match wins over any time match.
    val byGps = if (photo.latitude != null && photo.longitude != null) photoPointAtGps(points, photo.latitude, photo.longitude) else null
    if (byGps != null) {
        return (if (byGps.pointIndex == current) AutoPositionMenuEntry.GPS_ALREADY_THERE else AutoPositionMenuEntry.GPS_ENABLED) to byGps
    }
    // A null zone flag counts as uncertain. With no timestamp or no time match, the menu entry is
    // hidden and no update is offered.
    val byTime = photo.takenAtMillis?.let { photoPointAtTime(points, it, photo.takenAtZoneCertain == true) }
        ?: return AutoPositionMenuEntry.HIDDEN to null
    return (if (byTime.pointIndex == current) AutoPositionMenuEntry.TIME_ALREADY_THERE else AutoPositionMenuEntry.TIME_ENABLED) to byTime
}

fun JournalViewModel.restorePhotoPosition(photo: LoggedTrackPhotoEntity) {
    // Does nothing when neither GPS nor time gives a point; otherwise it applies the point even
    // when the photo is already there.
    val position = autoPosition(photo).second ?: return
    _pendingPhotoPositions.value += photo.id to PendingPosition(position.pointIndex, position.positionApproximate)
}

/** Place la photo sur la trace en faisant glisser son marqueur ; l'état d'avant est gardé pour l'annulation. */
fun JournalViewModel.startPhotoPlacement(photoId: Long) {
    // The snapshot is taken before any drag, so cancelPhotoPlacement can return to it.
    photoPlacementEntrySnapshot = PendingPhotoPlacementEditsCombiner()(_pendingPhotoCaptions.value, _pendingPhotoShownOnMap.value, _pendingPhotoPositions.value)
    _photoPlacementTarget.value = photoId
}

fun JournalViewModel.movePhotoPlacement(pointIndex: Int) {
    // Moves are ignored when no placement is in progress.
    val id = _photoPlacementTarget.value ?: return
    // A dragged position is always marked exact, never approximate.
    _pendingPhotoPositions.value += id to PendingPosition(pointIndex, false)
}

fun JournalViewModel.confirmPhotoPlacement() {
    // Ends placement and keeps the positions the drags left in place.
    _photoPlacementTarget.value = null
    photoPlacementEntrySnapshot = null
}

fun JournalViewModel.cancelPhotoPlacement() {
    // Positions are rebuilt from the snapshot. Entries whose snapshot position was null are left
    // out, so a photo with no pending position before the drag returns to its stored one.
    photoPlacementEntrySnapshot?.let { snapshot ->
        _pendingPhotoPositions.value = buildMap { snapshot.positions.forEach { (id, position) -> if (position != null) put(id, position) } }
    }
    confirmPhotoPlacement()
}

/** Abandonne toutes les retouches de photos en attente ; les photos en attente d'ajout sont effacées. */
fun JournalViewModel.discardEdits() {
    // The list is kept before clearing so that its staged files can be deleted once the state is
    // reset.
    val adds = _pendingPhotoAdds.value
    _pendingPhotoAdds.value = emptyList()
    _pendingPhotoDeletions.value = emptySet()
    _pendingPhotoAdjustments.value = emptyMap()
    _pendingPhotoCaptions.value = emptyMap()
    _pendingPhotoShownOnMap.value = emptyMap()
    _pendingPhotoPositions.value = emptyMap()
    confirmPhotoPlacement()
    // Files are deleted in the background after the UI already shows no pending additions.
    viewModelScope.launch { discardPendingPhotoAdds(adds) }
}

/**
 * Enregistre les étiquettes, la note et toutes les retouches de photos en attente, avec leur
 * progression, puis appelle [onFinished]. Les retouches des photos en attente d'ajout partent avec
 * elles. Les écritures vont à leur terme même si l'écran part.
 */
fun JournalViewModel.saveEdits(tags: Set<String>, note: String, onFinished: () -> Unit) {
    // Without a detail screen, saveEdits returns and onFinished is never called.
    val entry = (_uiState.value as? JournalUiState.Detail)?.entry ?: return
    // Released by commitPhotoChanges once the writes are done.
    if (!ExclusiveOperations.tryStart(ExclusiveOperation.PHOTO_COMMIT)) {
        _photoError.value = exclusiveOperationRefusalMessage(getApplication<Application>())
        return
    }
    // The pending values are read once here, so edits made after this point are not part of this
    // save.
    val deletions = _pendingPhotoDeletions.value
    // Only ids above zero that are not marked for deletion count as stored rows. For example, if
    // id 7 is being deleted, its caption change is dropped.
    val stored = { id: Long -> id > 0 && id !in deletions }
    val adjustments = _pendingPhotoAdjustments.value
    val captions = _pendingPhotoCaptions.value
    val shownOnMap = _pendingPhotoShownOnMap.value
    val positions = _pendingPhotoPositions.value
    // Edits keyed by an addition's displayId are folded into that addition, so they are written
    // along with the new row.
    val additions = _pendingPhotoAdds.value.map { add ->
        val position = positions[add.displayId]
        // A blank caption becomes null, and a missing key keeps the addition's own caption.
        add.copy(
            adjustments = adjustments[add.displayId] ?: add.adjustments,
            caption = if (add.displayId in captions) captions.getValue(add.displayId).ifBlank { null } else add.caption,
            shownOnMap = shownOnMap[add.displayId] ?: add.shownOnMap,
            positionPointIndex = position?.pointIndex ?: add.positionPointIndex,
            positionApproximate = position?.approximate ?: add.positionApproximate,
        )
    }
    val savedAdjustments = adjustments.filterKeys(stored)
    val savedCaptions = captions.filterKeys(stored)
    val savedShownOnMap = shownOnMap.filterKeys(stored)
    val savedPositions = positions.filterKeys(stored).mapValues { (_, it) -> PhotoPositionUpdate(it.pointIndex, it.approximate) }
    // One unit per progress step: one deletion, two captions and three additions give 6.
    val photoWork = deletions.size + savedAdjustments.size + savedCaptions.size + savedShownOnMap.size + savedPositions.size + additions.size
    val inFlightPaths = additions.map { it.transitPath }
    // The paths are registered before the coroutine starts, so the shared set lists them for the
    // whole commit.
    JournalViewModel.transitPathsBeingCommitted += inFlightPaths
    viewModelScope.launch {
        // The old tags come from _currentTags so that the commit can compute which tags to add and
        // which to remove.
        commitPhotoChanges(
            inFlightPaths, this@saveEdits, tags, entry, note, onFinished, _currentTags.value.toSet(), photoWork,
            deletions, savedAdjustments, savedCaptions, savedShownOnMap, savedPositions, additions,
        )
    }
}

/** Les photos affichées : les rangées non supprimées puis celles en attente d'ajout, retouches appliquées. */
internal fun PhotoOverlayState.displayedPhotos(trackId: String): List<LoggedTrackPhotoEntity> =
    (photos.filter { it.id !in pendingDeletions } + pendingAdds.map { it.asPhoto(trackId) }).map { photo ->
        val position = placementEdits.positions[photo.id]
        // Pending additions follow the stored rows. A pending adjustment replaces the stored one,
        // and captions follow saveEdits: a blank caption means none and a missing key means
        // unchanged.
        photo.withAdjustments(pendingAdjustments[photo.id] ?: photo.adjustments).copy(
            caption = if (photo.id in placementEdits.captions) placementEdits.captions[photo.id]?.takeIf { it.isNotBlank() } else photo.caption,
            shownOnMap = placementEdits.shownOnMap[photo.id] ?: photo.shownOnMap,
            positionPointIndex = position?.pointIndex ?: photo.positionPointIndex,
            positionApproximate = position?.approximate ?: photo.positionApproximate,
        )
    }

/** Les photos sur la carte, à leur point de la trace (sinon à leur position GPS), sauf celle en cours de placement. */
internal fun List<LoggedTrackPhotoEntity>.onMap(points: List<TrackPoint>, placing: Long?): List<LoggedTrackPhotoEntity> =
    filter { it.id != placing }.map { photo ->
        photo.positionPointIndex?.let(points::getOrNull)?.let { photo.copy(latitude = it.latitude, longitude = it.longitude) } ?: photo
    }

/**
 * Using displayId as the id lets the edits keyed by displayId apply to the pending addition in
 * displayedPhotos.
 */
private fun PendingPhotoAdd.asPhoto(trackId: String) = toEntity(trackId, transitPath).copy(id = displayId)

/*
 * Each time the collected exclusive operation is null, the ids of tracks with photos are reread
 * off the main thread and published on the view model.
 */
package com.telvino.app.journal

import com.telvino.app.data.operations.ExclusiveOperation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * Tient à jour l'ensemble des tracés ayant au moins une photo. La lecture se fait en IO ;
 * un échec de la requête laisse la valeur précédente en place.
 */
internal class TrackIdsWithPhotosRefresher(
    private val model: JournalViewModel,
) : FlowCollector<ExclusiveOperation?> {
    override suspend fun emit(value: ExclusiveOperation?) {
        if (value != null) return // opération exclusive en cours : on ne lit pas la base
        // A failed read yields null and returns early, so the previous set stays in place; an
        // empty list is still published.
        val ids = withContext(Dispatchers.IO) {
            runCatching { model.repository.trackIdsWithPhotos() }.getOrNull()
        } ?: return
        // The whole set is replaced, so a track that lost its last photo drops out.
        model._trackIdsWithPhotos.value = ids
    }
}

package com.telvino.app.gpximport

import com.telvino.app.data.model.TelvinoPoint
import com.telvino.app.data.model.HikeTrack

// Saves the track as a new bank entry (null id) and returns the new id.
internal suspend inline fun GpxImportViewModel.saveDuplicateTrack(
    duplicateName: String,
    duplicateSource: HikeTrack,
    duplicatePoints: List<TelvinoPoint>,
    loaded: GpxImportUiState.Loaded,
): String = bankRepository.save(
    null,
    duplicateName,
    duplicateSource,
    duplicatePoints,
    loaded.stats,
)

/*
 * Saves the open plan to the bank under the current bank id, with the loaded total stats, and
 * returns the resulting id.
 */
package com.telvino.app.gpximport

import com.telvino.app.data.model.TelvinoPoint
import com.telvino.app.data.model.HikeTrack

internal suspend fun GpxImportViewModel.saveToBankId(
    name: String,
    track: HikeTrack,
    bivouacs: List<TelvinoPoint>,
    loaded: GpxImportUiState.Loaded,
): String = bankRepository.save(_currentBankedId.value, name, track, bivouacs, loaded.stats)

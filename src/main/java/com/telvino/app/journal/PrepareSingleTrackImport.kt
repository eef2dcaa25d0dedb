package com.telvino.app.journal

import android.net.Uri
import com.telvino.app.data.db.DuplicateMatch
import com.telvino.app.data.db.PreparedImport

/**
 * Prépare l'import d'UNE trace à partir de [uris] avec la calibration active,
 * puis recherche un éventuel doublon de la trace préparée.
 */
suspend fun JournalViewModel.prepareSingleTrackImport(
    uris: List<Uri>,
): Pair<PreparedImport, DuplicateMatch?> {
    // The calibration is read once, so preparation uses that snapshot even if it changes
    // meanwhile.
    val calibration = activeCalibration.value
    val prepared = repository.prepareImport(contentResolver, uris, calibration)
    return prepared to repository.findDuplicate(prepared)
}

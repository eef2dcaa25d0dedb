package com.telvino.app.gpximport

import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.data.model.TelvinoPoint
import com.telvino.app.data.model.Segment

/**
 * Les tronçons de la trace : une [Segment] par tronçon entre deux bivouacs (départ et fin de
 * trace compris). Les stats repartent pour CHAQUE tronçon, calculées par
 * [planificationSegments].
 *
 * Vide sans trace chargée ou sans telvino.
 */
internal fun segmentsFor(
    state: GpxImportUiState,
    committed: List<TelvinoPoint>,
    bivouacs: List<TelvinoPoint>,
    calibration: SpeedCalibration,
): List<Segment> {
    // Only a Loaded state carries a track; any other state yields no segments.
    val track = (state as? GpxImportUiState.Loaded)?.track ?: return emptyList()
    // Without bivouacs this returns nothing rather than one whole-track segment.
    if (bivouacs.isEmpty()) return emptyList()
    // Committed points feed the series breaks, while bivouacs set segment boundaries.
    return planificationSegments(
        track.points, committed, bivouacs, calibration,
    )
}

package com.telvino.app.data.gpx

/**
 * Somme des segments retenus pour l'allure dans une même bande de pente.
 *
 * @property band bande de pente (cf. [AnalysisParameters.slopeBandOf]).
 * @property segmentCount nombre de segments agrégés.
 * @property distanceMeters distance cumulée de ces segments.
 * @property movingSeconds temps en mouvement cumulé de ces segments, en secondes.
 */
data class PaceBandSum(
    val band: Int,
    val segmentCount: Int,
    val distanceMeters: Double,
    val movingSeconds: Double,
) {
    companion object {
        /**
         * Regroupe les segments retenus pour l'allure par bande de pente,
         * puis renvoie une somme par bande, triée par bande croissante.
         */
        fun of(
            segments: List<TrackSegment>,
            parameters: AnalysisParameters = AnalysisParameters.DEFAULT,
        ): List<PaceBandSum> {
            // Only retained segments count, so a band with none gets no entry and empty input
            // gives an empty list. groupBy keeps first-seen order, hence the final sort by band.
            // Hours become seconds: 0.25 h gives 900 s.
            return segments
                .filter { it.isRetainedForPace(parameters) }
                .groupBy { parameters.slopeBandOf(it.netSlopePercent) }
                .map { (band, bandSegments) ->
                    PaceBandSum(
                        band = band,
                        segmentCount = bandSegments.size,
                        distanceMeters = bandSegments.sumOf { it.distanceMeters },
                        movingSeconds = bandSegments.sumOf { it.movingHours * 3600.0 },
                    )
                }
                .sortedBy { it.band }
        }
    }
}

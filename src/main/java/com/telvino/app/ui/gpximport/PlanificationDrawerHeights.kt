/*
 * Computes nested drawer heights in pixels from measured content and inset sizes, each capped at
 * the full height: summary first, then profile stacked on summary, then detail stacked on profile,
 * plus the space left above the profile.
 */
package com.telvino.app.ui.gpximport

data class PlanificationDrawerHeights(
    val summaryHeightPx: Float,
    val profileHeightPx: Float,
    /** Hauteur du bottom sheet de détail au stade “segments visibles”. */
    val detailHeightPx: Float,
    /** Scroll max interne à placer sur l'écran des segments. */
    val segmentsMaxHeightPx: Float,
)

fun computePlanificationDrawerHeights(
    fullHeightPx: Float,
    measuredSummaryHeightPx: Int,
    measuredSegmentsAdditionPx: Int,
    navigationBarHeightPx: Float,
    statusBarHeightPx: Float,
    fallbackSummaryHeightPx: Float,
    summaryBottomMarginPx: Float,
    profileBlockHeightPx: Float,
    dividerHeightPx: Float,
): PlanificationDrawerHeights {
    /**
     * A zero or negative measurement is treated as not yet measured, so the fallback is used
     * without the bottom margin; e.g. measured 0, fallback 200, nav bar 48 gives 248.
     */
    val summaryHeightPx = if (measuredSummaryHeightPx > 0) {
        measuredSummaryHeightPx + navigationBarHeightPx + summaryBottomMarginPx
    } else {
        fallbackSummaryHeightPx + navigationBarHeightPx
    }.coerceAtMost(fullHeightPx)

    val profileHeightPx = (
        profileBlockHeightPx +
            summaryHeightPx +
            (dividerHeightPx + navigationBarHeightPx)
        ).coerceIn(summaryHeightPx, fullHeightPx)

    // Espace restant au-dessus du profil, sous la barre d'état.
    val segmentsMaxHeightPx = (fullHeightPx - profileHeightPx - statusBarHeightPx).coerceAtLeast(0f)

    /**
     * The nav bar height is added only when the segments addition is positive, so with 0 the
     * detail height equals the profile height.
     */
    val detailHeightPx = (
        profileHeightPx +
            measuredSegmentsAdditionPx +
            if (measuredSegmentsAdditionPx > 0) navigationBarHeightPx else 0f
        ).coerceIn(profileHeightPx, fullHeightPx)

    return PlanificationDrawerHeights(
        summaryHeightPx = summaryHeightPx,
        profileHeightPx = profileHeightPx,
        detailHeightPx = detailHeightPx,
        segmentsMaxHeightPx = segmentsMaxHeightPx,
    )
}

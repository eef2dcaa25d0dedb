/*
 * Bundles one year's logged tracks with the aggregated totals computed for them.
 */
package com.telvino.app.ui.journal

import com.telvino.app.data.db.LoggedTrackEntity

internal data class YearGroup(
    val year: Int,
    val entries: List<LoggedTrackEntity>,
    val total: AggregatedStats,
)

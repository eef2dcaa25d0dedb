package com.telvino.app.data.db

import java.time.Instant

/** Final ordering of a multi-day import. Days follow their timestamps
  * when every first point carries one (stable sort, equal → import
  * order); otherwise the file order is kept untouched. */
internal object ImportDayOrdering {

    fun orderIndices(firstTimestamps: List<Instant?>): List<Int> {
        val indices = firstTimestamps.indices.toList()
        // A single missing timestamp keeps the whole file order, so days are never partly sorted.
        if (firstTimestamps.any { it == null }) return indices
        return indices.sortedBy { firstTimestamps[it] }
    }
}

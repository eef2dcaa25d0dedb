/*
 * Orders points by ascending track point index using compareValues. Equal indices compare as
 * equal, so a stable sort keeps them in input order.
 */
package com.telvino.app.gpximport

import com.telvino.app.data.model.TelvinoPoint

/**
 * Sorts points by ascending trackPointIndex; points with equal indices compare as equal.
 */
internal class TrackPointIndexComparator : Comparator<TelvinoPoint> {
    override fun compare(first: TelvinoPoint, second: TelvinoPoint) =
        compareValues(first.trackPointIndex, second.trackPointIndex)
}

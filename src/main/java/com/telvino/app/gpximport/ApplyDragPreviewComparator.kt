package com.telvino.app.gpximport

import com.telvino.app.data.model.TelvinoPoint

/**
 * Orders preview points by trackPointIndex, lowest first; equal indices return zero.
 */
internal class ApplyDragPreviewComparator : Comparator<TelvinoPoint> {
    override fun compare(first: TelvinoPoint, second: TelvinoPoint) =
        compareValues(first.trackPointIndex, second.trackPointIndex)
}

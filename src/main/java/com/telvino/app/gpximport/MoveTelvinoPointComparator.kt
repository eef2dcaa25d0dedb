package com.telvino.app.gpximport

import com.telvino.app.data.model.TelvinoPoint

/**
 * Ascending trackPointIndex order; two points sharing an index compare as zero.
 */
internal class MoveTelvinoPointComparator : Comparator<TelvinoPoint> {
    override fun compare(first: TelvinoPoint, second: TelvinoPoint) =
        compareValues(first.trackPointIndex, second.trackPointIndex)
}

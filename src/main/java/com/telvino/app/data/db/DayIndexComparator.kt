/*
 * Compares two days by day index alone, so sorting gives ascending order and equal indexes tie.
 */
package com.telvino.app.data.db

/** Orders days by [LoggedTrackDayEntity.dayIndex]. */
class DayIndexComparator : Comparator<LoggedTrackDayEntity> {
    override fun compare(a: LoggedTrackDayEntity, b: LoggedTrackDayEntity): Int =
        compareValues(a.dayIndex, b.dayIndex)
}

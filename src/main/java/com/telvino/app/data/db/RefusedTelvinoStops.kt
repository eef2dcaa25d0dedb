package com.telvino.app.data.db

/**
 * Refus de telvino : encodage CSV des index de stop base 0 (`"0,2"`).
 */
object RefusedTelvinoStops {

    fun decode(column: String?): Set<Int> {
        if (column.isNullOrBlank()) return emptySet()
        return column.split(',')
            .mapNotNull { it.trim().toIntOrNull()?.takeIf { index -> index >= 0 } }
            .toSortedSet()
    }

    fun encode(stops: Collection<Int>): String? =
        stops.filter { it >= 0 }
            .toSortedSet()
            .takeIf { it.isNotEmpty() }
            ?.joinToString(",")

}

/** Index de stop refusés par l'utilisateur (base 0). */
fun LoggedTrackDayEntity.refusedStops(): Set<Int> =
    RefusedTelvinoStops.decode(refusedTelvinoStops)

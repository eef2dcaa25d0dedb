@file:JvmName("RefusedTelvinoStopsKt")

package com.telvino.app.data.db

/** Index de stop refusés par l'utilisateur (base 0). */
fun LoggedTrackDayEntity.refusedStops(): Set<Int> =
    RefusedTelvinoStops.decode(refusedTelvinoStops)

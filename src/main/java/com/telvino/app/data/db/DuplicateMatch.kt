package com.telvino.app.data.db

/**
 * Each case carries the already-logged track it matched, so callers can read existing without
 * first checking which case they got.
 */
sealed interface DuplicateMatch {
    val existing: LoggedTrackEntity

    /**
     * The exact same track, already logged.
     */
    data class Exact(override val existing: LoggedTrackEntity) : DuplicateMatch

    /**
     * Not an identical copy, but probably the same track logged again.
     */
    data class Probable(override val existing: LoggedTrackEntity) : DuplicateMatch

    /**
     * Already-logged tracks share a calendar day with the one being
     * imported. [sharedDays] counts the incoming days that hit them, out
     * of [incomingDays] in total; [existing] is one of the matched tracks.
     */
    data class SharedDay(
        override val existing: LoggedTrackEntity,
        val sharedDays: Int,
        val incomingDays: Int,
    ) : DuplicateMatch
}

/*
 * Holds one tag on one track, linked through the track's id string.
 */
package com.telvino.app.data.db

data class LoggedTrackTagEntity(
    val id: Long = 0,
    val trackId: String,
    val tag: String,
)

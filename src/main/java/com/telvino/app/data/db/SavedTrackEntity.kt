/*
 * Room row for table saved_track; the DAO's get reads only id 1, the SINGLETON_ID default, and
 * save's INSERT OR REPLACE overwrites it.
 */
package com.telvino.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "saved_track")
data class SavedTrackEntity(
    @PrimaryKey
    val id: Int = SINGLETON_ID,
    val trackName: String?,
    val gpxFilePath: String,
    val telvinoTrackPointIndices: String,
    val bankedId: String? = null,
) {
    companion object {
        const val SINGLETON_ID = 1
    }
}

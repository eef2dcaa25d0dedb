package com.telvino.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SavedTrackDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(entity: SavedTrackEntity)

    @Query("SELECT * FROM saved_track WHERE id = 1")
    suspend fun get(): SavedTrackEntity?

    /** Retire la trace enregistrée. */
    @Query("DELETE FROM saved_track")
    suspend fun clear()
}

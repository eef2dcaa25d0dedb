package com.telvino.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BankedTrackDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(entity: BankedTrackEntity)

    @Query("SELECT * FROM banked_track ORDER BY savedAt DESC")
    suspend fun list(): List<BankedTrackEntity>

    @Query("SELECT * FROM banked_track WHERE id = :id")
    suspend fun get(id: String): BankedTrackEntity?

    /** Traces dont les stats datent d'une version antérieure de l'algorithme. */
    @Query("SELECT * FROM banked_track WHERE statsVersion < :version ORDER BY id LIMIT :limit")
    suspend fun getTracksNeedingStatsBackfill(version: Int, limit: Int): List<BankedTrackEntity>

    @Query("SELECT COUNT(*) FROM banked_track WHERE statsVersion < :version")
    suspend fun countTracksNeedingStatsBackfill(version: Int): Int

    /** Traces dont la présence d'altitude n'a pas encore été examinée. */
    @Query("SELECT * FROM banked_track WHERE elevationAvailable IS NULL ORDER BY id LIMIT :limit")
    suspend fun getTracksNeedingElevationAvailability(limit: Int): List<BankedTrackEntity>

    @Query("SELECT COUNT(*) FROM banked_track WHERE elevationAvailable IS NULL")
    suspend fun countTracksNeedingElevationAvailability(): Int

    @Query("DELETE FROM banked_track WHERE id = :id")
    suspend fun delete(id: String)

    @Query("UPDATE banked_track SET statsVersion = :version WHERE id = :id")
    suspend fun markStatsVersion(id: String, version: Int)

    @Query(
        "UPDATE banked_track SET distanceMeters = :distanceMeters, " +
            "elevationGainMeters = :elevationGainMeters, elevationLossMeters = :elevationLossMeters, " +
            "estimatedDurationMinutes = :estimatedDurationMinutes, statsVersion = :statsVersion, " +
            "elevationAvailable = :elevationAvailable WHERE id = :id",
    )
    suspend fun updateTrackStats(
        id: String,
        distanceMeters: Double,
        elevationGainMeters: Double,
        elevationLossMeters: Double,
        estimatedDurationMinutes: Int,
        statsVersion: Int,
        elevationAvailable: Boolean,
    )

    @Query("UPDATE banked_track SET elevationAvailable = :elevationAvailable WHERE id = :id")
    suspend fun updateElevationAvailable(id: String, elevationAvailable: Boolean)
}

/*
 * Declares the journal queries over five tables: tracks, their days, per-day pace rows by slope
 * band, tags and photos. Each list query fixes its own sort order. Single-column updates change
 * one field without rewriting the rest of the row or touching its children.
 */
package com.telvino.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.telvino.app.data.gpx.PaceBandSum
import com.telvino.app.data.photo.PhotoStorageMode

/**
 * Accès au journal. Les insertions de trace et de journée remplacent une ligne de même id, ce
 * qui efface ses enfants en cascade : elles ne servent qu'aux nouvelles lignes, les
 * modifications passent par les mises à jour.
 */
@Dao
interface LoggedTrackDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrack(track: LoggedTrackEntity)

    /**
     * Matches the row on its primary key and rewrites every column. An id that is not in the table
     * changes nothing.
     */
    @Update
    suspend fun updateTrack(track: LoggedTrackEntity)

    /**
     * Newest start time first.
     */
    @Query("SELECT * FROM logged_track ORDER BY startedAt DESC")
    suspend fun listTracks(): List<LoggedTrackEntity>

    /**
     * Null when no track has this id.
     */
    @Query("SELECT * FROM logged_track WHERE id = :id")
    suspend fun getTrack(id: String): LoggedTrackEntity?

    @Query("UPDATE logged_track SET name = :name WHERE id = :id")
    suspend fun renameTrack(id: String, name: String)

    /**
     * Replaces the whole note text of one track.
     */
    @Query("UPDATE logged_track SET note = :note WHERE id = :id")
    suspend fun updateNote(id: String, note: String)

    /** Efface aussi, en cascade, les journées, allures, tags et photos de la trace. */
    @Query("DELETE FROM logged_track WHERE id = :id")
    suspend fun deleteTrack(id: String)

    /**
     * Returns the row id of the inserted day. Pace rows point to a day through dayId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDay(day: LoggedTrackDayEntity): Long

    @Update
    suspend fun updateDay(day: LoggedTrackDayEntity)

    /**
     * An unknown trackId gives an empty list.
     */
    @Query("SELECT * FROM logged_track_day WHERE trackId = :trackId ORDER BY dayIndex")
    suspend fun daysForTrack(trackId: String): List<LoggedTrackDayEntity>

    /**
     * Sorted by trackId and then dayIndex, so each track's days are adjacent and in order.
     */
    @Query("SELECT * FROM logged_track_day ORDER BY trackId, dayIndex")
    suspend fun allDays(): List<LoggedTrackDayEntity>

    /** Efface aussi, en cascade, les allures de la journée. */
    @Query("DELETE FROM logged_track_day WHERE id = :id")
    suspend fun deleteDay(id: Long)

    /**
     * With REPLACE, a pace row whose key already exists overwrites the old row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPaces(paces: List<LoggedTrackDayPaceEntity>)

    /**
     * Removes every pace row of one day and leaves the day itself in place.
     */
    @Query("DELETE FROM logged_track_day_pace WHERE dayId = :dayId")
    suspend fun deletePaces(dayId: Long)

    /** Les allures de tout le journal, sommées par bande de pente. */
    @Query(
        "SELECT band, SUM(segmentCount) AS segmentCount, SUM(distanceMeters) AS distanceMeters, " +
            "SUM(movingSeconds) AS movingSeconds FROM logged_track_day_pace GROUP BY band ORDER BY band",
    )
    /**
     * The implementation reads the result by column position. The SELECT must keep the order band,
     * segmentCount, distanceMeters, movingSeconds, which matches the PaceBandSum constructor.
     */
    suspend fun paceBandSums(): List<PaceBandSum>

    /**
     * IGNORE skips, without an error, a tag row that would break a table constraint, so a
     * duplicate caught by such a constraint is silently dropped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTag(tag: LoggedTrackTagEntity)

    /**
     * Both trackId and tag must match.
     */
    @Query("DELETE FROM logged_track_tag WHERE trackId = :trackId AND tag = :tag")
    suspend fun deleteTag(trackId: String, tag: String)

    @Query("SELECT * FROM logged_track_tag ORDER BY trackId, tag")
    suspend fun allTags(): List<LoggedTrackTagEntity>

    /**
     * Default conflict handling aborts, so a photo insert that breaks a constraint throws instead
     * of replacing a row. Returns the new id.
     */
    @Insert
    suspend fun insertPhoto(photo: LoggedTrackPhotoEntity): Long

    /**
     * Photos with a capture time sort by it, others by when they were added, and id breaks ties.
     */
    @Query("SELECT * FROM logged_track_photo WHERE trackId = :trackId ORDER BY COALESCE(takenAtMillis, addedAtMillis), id")
    suspend fun photosForTrack(trackId: String): List<LoggedTrackPhotoEntity>

    @Query("SELECT * FROM logged_track_photo ORDER BY id")
    suspend fun allPhotos(): List<LoggedTrackPhotoEntity>

    @Query("SELECT * FROM logged_track_photo WHERE id = :id")
    suspend fun getPhoto(id: Long): LoggedTrackPhotoEntity?

    @Query("SELECT COUNT(*) FROM logged_track_photo")
    suspend fun countPhotos(): Int

    /**
     * Each track id appears once, in no guaranteed order.
     */
    @Query("SELECT DISTINCT trackId FROM logged_track_photo")
    suspend fun trackIdsWithPhotos(): List<String>

    @Query("DELETE FROM logged_track_photo WHERE id = :id")
    suspend fun deletePhoto(id: Long)

    @Query(
        "UPDATE logged_track_photo SET rotationQuarterTurns = :rotationQuarterTurns, " +
            "cropLeft = :cropLeft, cropTop = :cropTop, cropRight = :cropRight, " +
            "cropBottom = :cropBottom WHERE id = :id",
    )
    /**
     * Null crop edges are stored as NULL.
     */
    suspend fun updatePhotoAdjustments(
        id: Long,
        rotationQuarterTurns: Int,
        cropLeft: Float?,
        cropTop: Float?,
        cropRight: Float?,
        cropBottom: Float?,
    )

    /**
     * A null caption clears the stored one.
     */
    @Query("UPDATE logged_track_photo SET caption = :caption WHERE id = :id")
    suspend fun updatePhotoCaption(id: Long, caption: String?)

    /**
     * Only the map visibility flag changes.
     */
    @Query("UPDATE logged_track_photo SET shownOnMap = :shownOnMap WHERE id = :id")
    suspend fun updatePhotoShownOnMap(id: Long, shownOnMap: Boolean)

    @Query(
        "UPDATE logged_track_photo SET positionPointIndex = :positionPointIndex, " +
            "positionApproximate = :positionApproximate WHERE id = :id",
    )
    /**
     * Both position fields are written together.
     */
    suspend fun updatePhotoPosition(id: Long, positionPointIndex: Int, positionApproximate: Boolean)

    @Query(
        "UPDATE logged_track_photo SET filePath = :filePath, storageMode = :storageMode, " +
            "lastResolvedUri = :lastResolvedUri WHERE id = :id",
    )
    /**
     * storageMode is stored by its enum name.
     */
    suspend fun updatePhotoFile(
        id: Long,
        filePath: String,
        storageMode: PhotoStorageMode,
        lastResolvedUri: String?,
    )
}

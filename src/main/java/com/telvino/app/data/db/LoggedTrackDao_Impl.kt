/*
 * Implements LoggedTrackDao on a RoomDatabase by running SQL on a connection that
 * performSuspending hands to each block. Inserts and the two whole-row updates go through adapter
 * objects built once in init. Every other method prepares its statement, binds arguments by
 * position, steps it and closes it in a finally block. Nullable values pass through the
 * __bindNullable helpers on the way in and through isNull checks on the way out. Booleans travel
 * as 1 or 0 in both directions.
 */
package com.telvino.app.`data`.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.telvino.app.`data`.gpx.PaceBandSum
import com.telvino.app.`data`.photo.PhotoStorageMode
import kotlin.reflect.KClass

/**
 * Maps the five journal tables to and from their entities. Writes run with read-only = false and
 * in-transaction = true; reads with read-only = true. Every SELECT * result is mapped by the
 * column-name lookups of the __entityStatementConverter functions at the bottom.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "FunctionName")
public class LoggedTrackDao_Impl(
  __db: RoomDatabase,
) : LoggedTrackDao {
  /**
   * Every method runs its SQL through this database, and no other state is kept between calls.
   */
  private val __db: RoomDatabase

  /**
   * Each adapter is created once in init and reused for every insert of its entity type.
   */
  private val __insertAdapterOfLoggedTrackEntity: EntityInsertAdapter<LoggedTrackEntity>

  private val __insertAdapterOfLoggedTrackDayEntity: EntityInsertAdapter<LoggedTrackDayEntity>

  private val __insertAdapterOfLoggedTrackDayPaceEntity: EntityInsertAdapter<LoggedTrackDayPaceEntity>

  private val __insertAdapterOfLoggedTrackTagEntity: EntityInsertAdapter<LoggedTrackTagEntity>

  private val __insertAdapterOfLoggedTrackPhotoEntity: EntityInsertAdapter<LoggedTrackPhotoEntity>

  /**
   * Whole-row update adapters exist only for tracks and days. Paces, tags and photos are changed
   * by delete and insert or by single-column queries.
   */
  private val __updateAdapterOfLoggedTrackEntity: EntityDeleteOrUpdateAdapter<LoggedTrackEntity>

  private val __updateAdapterOfLoggedTrackDayEntity: EntityDeleteOrUpdateAdapter<LoggedTrackDayEntity>
  /**
   * The five insert adapters are separate classes; only the two update adapters are defined inline
   * below.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfLoggedTrackEntity = LoggedTrackInsertAdapter()
    this.__insertAdapterOfLoggedTrackDayEntity = LoggedTrackDayInsertAdapter()
    this.__insertAdapterOfLoggedTrackDayPaceEntity = LoggedTrackDayPaceInsertAdapter()
    this.__insertAdapterOfLoggedTrackTagEntity = LoggedTrackTagInsertAdapter()
    this.__insertAdapterOfLoggedTrackPhotoEntity = LoggedTrackPhotoInsertAdapter()
    // The statement sets all twelve columns, including id, and matches the old row by the same id,
    // so the key never changes through this path.
    this.__updateAdapterOfLoggedTrackEntity = object : EntityDeleteOrUpdateAdapter<LoggedTrackEntity>() {
      // UPDATE leaves the row in place, so the track's days, tags and photos are kept.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `logged_track` SET `id` = ?,`name` = ?,`startedAt` = ?,`contentHash` = ?,`distanceMeters` = ?,`elevationGainMeters` = ?,`elevationLossMeters` = ?,`pointCount` = ?,`estimatedDurationMinutes` = ?,`note` = ?,`statsVersion` = ?,`telvinoReviewVersion` = ? WHERE `id` = ?"

      // Positions follow the column order in the query: 1 to 12 are the SET values and 13 is the
      // WHERE id. Adding a column means changing the query, this bind and the track converter
      // together.
      protected override fun bind(statement: SQLiteStatement, entity: LoggedTrackEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.startedAt)
        statement.bindText(4, entity.contentHash)
        statement.bindDouble(5, entity.distanceMeters)
        statement.bindDouble(6, entity.elevationGainMeters)
        statement.bindDouble(7, entity.elevationLossMeters)
        statement.bindLong(8, entity.pointCount.toLong())
        statement.bindLong(9, entity.estimatedDurationMinutes.toLong())
        statement.bindText(10, entity.note)
        statement.bindLong(11, entity.statsVersion.toLong())
        statement.bindLong(12, entity.telvinoReviewVersion.toLong())
        statement.bindText(13, entity.id)
      }
    }
    // Same pattern as the track update: 26 SET columns, with the WHERE id at position 27.
    this.__updateAdapterOfLoggedTrackDayEntity = object : EntityDeleteOrUpdateAdapter<LoggedTrackDayEntity>() {
      // UPDATE leaves the row in place, so the day's pace rows are kept.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `logged_track_day` SET `id` = ?,`trackId` = ?,`dayIndex` = ?,`rawGpxFilePath` = ?,`contentHash` = ?,`startedAtMillis` = ?,`elapsedSeconds` = ?,`flatCount` = ?,`flatDistanceMeters` = ?,`flatHours` = ?,`steepCount` = ?,`steepDistanceMeters` = ?,`steepGainMeters` = ?,`steepHours` = ?,`stoppedHours` = ?,`maxElevationMeters` = ?,`lastPointElevationMeters` = ?,`elevationBackfilled` = ?,`distanceMeters` = ?,`elevationGainMeters` = ?,`elevationLossMeters` = ?,`pausedSeconds` = ?,`firstPointIndex` = ?,`lastPointIndex` = ?,`refusedTelvinoStops` = ?,`elevationAvailable` = ? WHERE `id` = ?"

      // Most day fields are optional. They go through the nullable helpers, which bind SQL NULL
      // instead of a value.
      protected override fun bind(statement: SQLiteStatement, entity: LoggedTrackDayEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.trackId)
        statement.bindLong(3, entity.dayIndex.toLong())
        statement.bindText(4, entity.rawGpxFilePath)
        __bindNullableText(statement, 5, entity.contentHash)
        __bindNullableLong(statement, 6, entity.startedAtMillis)
        __bindNullableLong(statement, 7, entity.elapsedSeconds)
        __bindNullableLong(statement, 8, entity.flatCount?.toLong())
        __bindNullableDouble(statement, 9, entity.flatDistanceMeters)
        __bindNullableDouble(statement, 10, entity.flatHours)
        __bindNullableLong(statement, 11, entity.steepCount?.toLong())
        __bindNullableDouble(statement, 12, entity.steepDistanceMeters)
        __bindNullableDouble(statement, 13, entity.steepGainMeters)
        __bindNullableDouble(statement, 14, entity.steepHours)
        __bindNullableDouble(statement, 15, entity.stoppedHours)
        __bindNullableDouble(statement, 16, entity.maxElevationMeters)
        __bindNullableDouble(statement, 17, entity.lastPointElevationMeters)
        // elevationBackfilled is a non-null Boolean, stored as 1 or 0.
        statement.bindLong(18, if (entity.elevationBackfilled) 1L else 0L)
        __bindNullableDouble(statement, 19, entity.distanceMeters)
        __bindNullableDouble(statement, 20, entity.elevationGainMeters)
        __bindNullableDouble(statement, 21, entity.elevationLossMeters)
        __bindNullableDouble(statement, 22, entity.pausedSeconds)
        __bindNullableLong(statement, 23, entity.firstPointIndex?.toLong())
        __bindNullableLong(statement, 24, entity.lastPointIndex?.toLong())
        __bindNullableText(statement, 25, entity.refusedTelvinoStops)
        // elevationAvailable has three states: null is stored as NULL, true as 1 and false as 0.
        // The day converter maps them back the same way.
        __bindNullableLong(statement, 26, entity.elevationAvailable?.let { if (it) 1L else 0L })
        statement.bindLong(27, entity.id)
      }
    }
  }

  /**
   * The adapter writes one track row with the conflict handling of its own INSERT statement.
   */
  public override suspend fun insertTrack(track: LoggedTrackEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLoggedTrackEntity.insert(_connection, track)
  }

  /**
   * handle runs the UPDATE once for this entity. An id that matches no row updates nothing and
   * raises no error.
   */
  public override suspend fun updateTrack(track: LoggedTrackEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfLoggedTrackEntity.handle(_connection, track)
  }

  /**
   * Converts each row as the cursor steps through the result, newest start time first.
   */
  public override suspend fun listTracks(): List<LoggedTrackEntity> {
    val _sql: String = "SELECT * FROM logged_track ORDER BY startedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a converter throws partway, for example
      // on a column name the table lacks.
      try {
        val _result: MutableList<LoggedTrackEntity> = mutableListOf()
        // step returns false after the last row, which ends the loop, so an empty table yields an
        // empty list.
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_LoggedTrackEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one track by its text id.
   */
  public override suspend fun getTrack(id: String): LoggedTrackEntity? {
    val _sql: String = "SELECT * FROM logged_track WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        // Only the first row is converted. No row gives null.
        if (_stmt.step()) __entityStatementConverter_LoggedTrackEntity(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only the name column, leaving the note, stats and child rows as they were. A missing
   * id updates zero rows without error.
   */
  public override suspend fun renameTrack(id: String, name: String) {
    val _sql: String = "UPDATE logged_track SET name = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, name)
        _stmt.bindText(2, id)
        // One step executes the UPDATE. The statement has no result rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works like renameTrack but for the note column. The new text fully replaces the old.
   */
  public override suspend fun updateNote(id: String, note: String) {
    val _sql: String = "UPDATE logged_track SET note = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, note)
        _stmt.bindText(2, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only this DELETE runs here. Removal of the track's children depends on the table's cascade,
   * not on code in this class.
   */
  public override suspend fun deleteTrack(id: String) {
    val _sql: String = "DELETE FROM logged_track WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the row id SQLite assigned; an id of 0 in the entity asks for a new one.
   */
  public override suspend fun insertDay(day: LoggedTrackDayEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLoggedTrackDayEntity.insertAndReturnId(_connection, day)
  }

  /**
   * Updating in place keeps the day's row id. insertDay with the same id would replace the row
   * instead.
   */
  public override suspend fun updateDay(day: LoggedTrackDayEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfLoggedTrackDayEntity.handle(_connection, day)
  }

  /**
   * Binds trackId at position 1 and returns that track's days by dayIndex. An unknown id gives an
   * empty list.
   */
  public override suspend fun daysForTrack(trackId: String): List<LoggedTrackDayEntity> {
    val _sql: String = "SELECT * FROM logged_track_day WHERE trackId = ? ORDER BY dayIndex"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, trackId)
        val _result: MutableList<LoggedTrackDayEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_LoggedTrackDayEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same converter as daysForTrack over every day, ordered so each track's days are
   * adjacent.
   */
  public override suspend fun allDays(): List<LoggedTrackDayEntity> {
    val _sql: String = "SELECT * FROM logged_track_day ORDER BY trackId, dayIndex"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<LoggedTrackDayEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_LoggedTrackDayEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one day by its numeric id. Rows that reference the day are left to the schema's
   * cascade.
   */
  public override suspend fun deleteDay(id: Long) {
    val _sql: String = "DELETE FROM logged_track_day WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The whole list is inserted inside one transaction, so a failure partway leaves none of the
   * paces written.
   */
  public override suspend fun insertPaces(paces: List<LoggedTrackDayPaceEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLoggedTrackDayPaceEntity.insert(_connection, paces)
  }

  /**
   * Removes all pace rows of the given day in one statement.
   */
  public override suspend fun deletePaces(dayId: Long) {
    val _sql: String = "DELETE FROM logged_track_day_pace WHERE dayId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, dayId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * SQLite does the grouping, so exactly one row comes back per band present, sorted by band.
   */
  public override suspend fun paceBandSums(): List<PaceBandSum> {
    val _sql: String = "SELECT band, SUM(segmentCount) AS segmentCount, SUM(distanceMeters) AS distanceMeters, SUM(movingSeconds) AS movingSeconds FROM logged_track_day_pace GROUP BY band ORDER BY band"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<PaceBandSum> = mutableListOf()
        while (_stmt.step()) {
          // Columns are read by position 0 to 3 in SELECT order. band and the segmentCount sum
          // come back as 64-bit values and are narrowed to Int.
          _result.add(PaceBandSum(_stmt.getLong(0).toInt(), _stmt.getLong(1).toInt(), _stmt.getDouble(2), _stmt.getDouble(3)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Delegates to the tag insert adapter, whose conflict handling decides what happens to a
   * duplicate.
   */
  public override suspend fun insertTag(tag: LoggedTrackTagEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLoggedTrackTagEntity.insert(_connection, tag)
  }

  /**
   * Only the row with both this trackId and this tag is removed.
   */
  public override suspend fun deleteTag(trackId: String, tag: String) {
    val _sql: String = "DELETE FROM logged_track_tag WHERE trackId = ? AND tag = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, trackId)
        _stmt.bindText(2, tag)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every tag of every track, grouped by track and sorted by tag text.
   */
  public override suspend fun allTags(): List<LoggedTrackTagEntity> {
    val _sql: String = "SELECT * FROM logged_track_tag ORDER BY trackId, tag"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Unlike the shared converters, the three column positions are looked up once before the
        // loop and reused for every row.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "trackId")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _result: MutableList<LoggedTrackTagEntity> = mutableListOf()
        while (_stmt.step()) {
          // The three tag columns are read directly, without null checks.
          _result.add(LoggedTrackTagEntity(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfTrackId), _stmt.getText(_columnIndexOfTag)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the id SQLite assigned to the new photo row.
   */
  public override suspend fun insertPhoto(photo: LoggedTrackPhotoEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLoggedTrackPhotoEntity.insertAndReturnId(_connection, photo)
  }

  /**
   * Returns the track's photos in capture order, as the query defines it.
   */
  public override suspend fun photosForTrack(trackId: String): List<LoggedTrackPhotoEntity> {
    val _sql: String = "SELECT * FROM logged_track_photo WHERE trackId = ? ORDER BY COALESCE(takenAtMillis, addedAtMillis), id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, trackId)
        val _result: MutableList<LoggedTrackPhotoEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_LoggedTrackPhotoEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every photo, in ascending id order.
   */
  public override suspend fun allPhotos(): List<LoggedTrackPhotoEntity> {
    val _sql: String = "SELECT * FROM logged_track_photo ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<LoggedTrackPhotoEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_LoggedTrackPhotoEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One photo by id, or null when the id is unknown.
   */
  public override suspend fun getPhoto(id: Long): LoggedTrackPhotoEntity? {
    val _sql: String = "SELECT * FROM logged_track_photo WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        if (_stmt.step()) __entityStatementConverter_LoggedTrackPhotoEntity(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts photo rows across all tracks.
   */
  public override suspend fun countPhotos(): Int {
    val _sql: String = "SELECT COUNT(*) FROM logged_track_photo"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // COUNT(*) always yields one row, so the else branch only guards a step that finds
        // nothing. The 64-bit count is narrowed to Int.
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the tracks that own at least one photo.
   */
  public override suspend fun trackIdsWithPhotos(): List<String> {
    val _sql: String = "SELECT DISTINCT trackId FROM logged_track_photo"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          // Column 0 is the only column and is read as text.
          _result.add(_stmt.getText(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the database row. No file at the photo's filePath is touched here.
   */
  public override suspend fun deletePhoto(id: Long) {
    val _sql: String = "DELETE FROM logged_track_photo WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes rotation and all four crop edges in one statement, so they always change together.
   */
  public override suspend fun updatePhotoAdjustments(
    id: Long,
    rotationQuarterTurns: Int,
    cropLeft: Float?,
    cropTop: Float?,
    cropRight: Float?,
    cropBottom: Float?,
  ) {
    val _sql: String = "UPDATE logged_track_photo SET rotationQuarterTurns = ?, cropLeft = ?, cropTop = ?, cropRight = ?, cropBottom = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Quarter turns are stored as a 64-bit integer.
        _stmt.bindLong(1, rotationQuarterTurns.toLong())
        // Float crop values are widened to Double for binding, and the photo converter narrows
        // them back with toFloat. Null edges stay NULL.
        __bindNullableDouble(_stmt, 2, cropLeft?.toDouble())
        __bindNullableDouble(_stmt, 3, cropTop?.toDouble())
        __bindNullableDouble(_stmt, 4, cropRight?.toDouble())
        __bindNullableDouble(_stmt, 5, cropBottom?.toDouble())
        _stmt.bindLong(6, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets or clears one photo's caption.
   */
  public override suspend fun updatePhotoCaption(id: Long, caption: String?) {
    val _sql: String = "UPDATE logged_track_photo SET caption = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A null caption binds NULL, which clears the stored value.
        __bindNullableText(_stmt, 1, caption)
        _stmt.bindLong(2, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only whether the photo is shown on the map.
   */
  public override suspend fun updatePhotoShownOnMap(id: Long, shownOnMap: Boolean) {
    val _sql: String = "UPDATE logged_track_photo SET shownOnMap = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // shownOnMap is stored as 1 or 0, and the photo converter reads any nonzero value as true.
        _stmt.bindLong(1, if (shownOnMap) 1L else 0L)
        _stmt.bindLong(2, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates the point index and its approximate flag of one photo.
   */
  public override suspend fun updatePhotoPosition(
    id: Long,
    positionPointIndex: Int,
    positionApproximate: Boolean,
  ) {
    val _sql: String = "UPDATE logged_track_photo SET positionPointIndex = ?, positionApproximate = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, positionPointIndex.toLong())
        // positionApproximate uses the same 1 or 0 encoding.
        _stmt.bindLong(2, if (positionApproximate) 1L else 0L)
        _stmt.bindLong(3, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Path, storage mode and last resolved uri change in one statement, so they never disagree with
   * each other.
   */
  public override suspend fun updatePhotoFile(
    id: Long,
    filePath: String,
    storageMode: PhotoStorageMode,
    lastResolvedUri: String?,
  ) {
    val _sql: String = "UPDATE logged_track_photo SET filePath = ?, storageMode = ?, lastResolvedUri = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, filePath)
        // The enum is stored by its name and read back with PhotoStorageMode.valueOf, so renaming
        // a constant makes existing rows fail to load.
        _stmt.bindText(2, storageMode.name)
        __bindNullableText(_stmt, 3, lastResolvedUri)
        _stmt.bindLong(4, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Binds SQL NULL for a null value, otherwise the value itself. The Long and Double versions
   * below work the same way.
   */
  private fun __bindNullableText(statement: SQLiteStatement, index: Int, value: String?) {
    if (value == null) statement.bindNull(index) else statement.bindText(index, value)
  }

  private fun __bindNullableLong(statement: SQLiteStatement, index: Int, value: Long?) {
    if (value == null) statement.bindNull(index) else statement.bindLong(index, value)
  }

  private fun __bindNullableDouble(statement: SQLiteStatement, index: Int, value: Double?) {
    if (value == null) statement.bindNull(index) else statement.bindDouble(index, value)
  }

  /**
   * Maps the current row to a LoggedTrackEntity. Each column is looked up by name on every call,
   * so the result does not depend on the column order of SELECT *.
   */
  private fun __entityStatementConverter_LoggedTrackEntity(statement: SQLiteStatement): LoggedTrackEntity {
    val _cursorIndexOfId: Int = getColumnIndexOrThrow(statement, "id")
    val _cursorIndexOfName: Int = getColumnIndexOrThrow(statement, "name")
    val _cursorIndexOfStartedAt: Int = getColumnIndexOrThrow(statement, "startedAt")
    val _cursorIndexOfContentHash: Int = getColumnIndexOrThrow(statement, "contentHash")
    val _cursorIndexOfDistanceMeters: Int = getColumnIndexOrThrow(statement, "distanceMeters")
    val _cursorIndexOfElevationGainMeters: Int = getColumnIndexOrThrow(statement, "elevationGainMeters")
    val _cursorIndexOfElevationLossMeters: Int = getColumnIndexOrThrow(statement, "elevationLossMeters")
    val _cursorIndexOfPointCount: Int = getColumnIndexOrThrow(statement, "pointCount")
    val _cursorIndexOfEstimatedDurationMinutes: Int = getColumnIndexOrThrow(statement, "estimatedDurationMinutes")
    val _cursorIndexOfNote: Int = getColumnIndexOrThrow(statement, "note")
    val _cursorIndexOfStatsVersion: Int = getColumnIndexOrThrow(statement, "statsVersion")
    val _cursorIndexOfTelvinoReviewVersion: Int = getColumnIndexOrThrow(statement, "telvinoReviewVersion")
    // Arguments are positional and must follow the LoggedTrackEntity constructor order. All twelve
    // columns are read without null checks, and the count and version fields are narrowed from
    // Long to Int.
    return LoggedTrackEntity(
      statement.getText(_cursorIndexOfId),
      statement.getText(_cursorIndexOfName),
      statement.getLong(_cursorIndexOfStartedAt),
      statement.getText(_cursorIndexOfContentHash),
      statement.getDouble(_cursorIndexOfDistanceMeters),
      statement.getDouble(_cursorIndexOfElevationGainMeters),
      statement.getDouble(_cursorIndexOfElevationLossMeters),
      statement.getLong(_cursorIndexOfPointCount).toInt(),
      statement.getLong(_cursorIndexOfEstimatedDurationMinutes).toInt(),
      statement.getText(_cursorIndexOfNote),
      statement.getLong(_cursorIndexOfStatsVersion).toInt(),
      statement.getLong(_cursorIndexOfTelvinoReviewVersion).toInt(),
    )
  }

  /**
   * Named arguments build the day, so the constructor's parameter order does not matter here.
   */
  private fun __entityStatementConverter_LoggedTrackDayEntity(statement: SQLiteStatement): LoggedTrackDayEntity {
    // A NULL column reads as null; Int columns are narrowed from the stored 64-bit value.
    fun text(name: String): String? = getColumnIndexOrThrow(statement, name).let { if (statement.isNull(it)) null else statement.getText(it) }
    fun long(name: String): Long? = getColumnIndexOrThrow(statement, name).let { if (statement.isNull(it)) null else statement.getLong(it) }
    fun double(name: String): Double? = getColumnIndexOrThrow(statement, name).let { if (statement.isNull(it)) null else statement.getDouble(it) }
    // Required columns are forced with !!. A NULL in id, trackId, dayIndex, rawGpxFilePath or
    // elevationBackfilled throws a NullPointerException instead of building a day.
    return LoggedTrackDayEntity(
      id = long("id")!!,
      trackId = text("trackId")!!,
      dayIndex = long("dayIndex")!!.toInt(),
      rawGpxFilePath = text("rawGpxFilePath")!!,
      contentHash = text("contentHash"),
      startedAtMillis = long("startedAtMillis"),
      elapsedSeconds = long("elapsedSeconds"),
      flatCount = long("flatCount")?.toInt(),
      flatDistanceMeters = double("flatDistanceMeters"),
      flatHours = double("flatHours"),
      steepCount = long("steepCount")?.toInt(),
      steepDistanceMeters = double("steepDistanceMeters"),
      steepGainMeters = double("steepGainMeters"),
      steepHours = double("steepHours"),
      stoppedHours = double("stoppedHours"),
      maxElevationMeters = double("maxElevationMeters"),
      lastPointElevationMeters = double("lastPointElevationMeters"),
      elevationBackfilled = long("elevationBackfilled")!! != 0L,
      distanceMeters = double("distanceMeters"),
      elevationGainMeters = double("elevationGainMeters"),
      elevationLossMeters = double("elevationLossMeters"),
      pausedSeconds = double("pausedSeconds"),
      firstPointIndex = long("firstPointIndex")?.toInt(),
      lastPointIndex = long("lastPointIndex")?.toInt(),
      refusedTelvinoStops = text("refusedTelvinoStops"),
      elevationAvailable = long("elevationAvailable")?.let { it != 0L },
    )
  }

  /**
   * Uses the same per-column helpers as the day converter, defined again for the photo row.
   */
  private fun __entityStatementConverter_LoggedTrackPhotoEntity(statement: SQLiteStatement): LoggedTrackPhotoEntity {
    fun text(name: String): String? = getColumnIndexOrThrow(statement, name).let { if (statement.isNull(it)) null else statement.getText(it) }
    fun long(name: String): Long? = getColumnIndexOrThrow(statement, name).let { if (statement.isNull(it)) null else statement.getLong(it) }
    fun double(name: String): Double? = getColumnIndexOrThrow(statement, name).let { if (statement.isNull(it)) null else statement.getDouble(it) }
    // id, trackId, filePath, addedAtMillis, positionApproximate, contentHash, storageMode,
    // rotationQuarterTurns and shownOnMap are required and forced with !!. The other columns may
    // be NULL and stay null.
    return LoggedTrackPhotoEntity(
      id = long("id")!!,
      trackId = text("trackId")!!,
      filePath = text("filePath")!!,
      addedAtMillis = long("addedAtMillis")!!,
      takenAtMillis = long("takenAtMillis"),
      latitude = double("latitude"),
      longitude = double("longitude"),
      positionPointIndex = long("positionPointIndex")?.toInt(),
      positionApproximate = long("positionApproximate")!! != 0L,
      contentHash = text("contentHash")!!,
      sourceDisplayName = text("sourceDisplayName"),
      sourceRelativePath = text("sourceRelativePath"),
      sourceDateTakenMillis = long("sourceDateTakenMillis"),
      takenAtZoneCertain = long("takenAtZoneCertain")?.let { it != 0L },
      // The enum is read back by name, as the insert adapter stores it.
      storageMode = PhotoStorageMode.valueOf(text("storageMode")!!),
      lastResolvedUri = text("lastResolvedUri"),
      rotationQuarterTurns = long("rotationQuarterTurns")!!.toInt(),
      cropLeft = double("cropLeft")?.toFloat(),
      cropTop = double("cropTop")?.toFloat(),
      cropRight = double("cropRight")?.toFloat(),
      cropBottom = double("cropBottom")?.toFloat(),
      caption = text("caption"),
      shownOnMap = long("shownOnMap")!! != 0L,
    )
  }

  /**
   * No type converters are registered. Booleans and the storage mode are mapped inline above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

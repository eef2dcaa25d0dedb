/*
 * Room insert adapter that writes one LoggedTrackDayEntity into logged_track_day. createQuery
 * supplies the SQL, and bind fills its 26 placeholders from the entity's fields in column order.
 * Nullable fields become SQL NULL and booleans become 1 or 0. An id of 0 is sent as NULL through
 * nullif, so the column never receives the literal 0.
 */
package com.telvino.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class LoggedTrackDayInsertAdapter : EntityInsertAdapter<LoggedTrackDayEntity>() {
  /**
   * INSERT OR REPLACE means SQLite deletes any existing row whose key or unique value conflicts,
   * then inserts this one, so writing a day again overwrites it. The column list here and the bind
   * indexes below must stay in the same order.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `logged_track_day` (`id`,`trackId`,`dayIndex`,`rawGpxFilePath`,`contentHash`,`startedAtMillis`,`elapsedSeconds`,`flatCount`,`flatDistanceMeters`,`flatHours`,`steepCount`,`steepDistanceMeters`,`steepGainMeters`,`steepHours`,`stoppedHours`,`maxElevationMeters`,`lastPointElevationMeters`,`elevationBackfilled`,`distanceMeters`,`elevationGainMeters`,`elevationLossMeters`,`pausedSeconds`,`firstPointIndex`,`lastPointIndex`,`refusedTelvinoStops`,`elevationAvailable`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Placeholders are numbered from 1, and each index matches the column at the same position in
   * createQuery. For example, index 5 is contentHash and index 26 is elevationAvailable.
   */
  protected override fun bind(statement: SQLiteStatement, entity: LoggedTrackDayEntity) {
    // Binding 0 here makes nullif(?, 0) yield NULL for the id column; any other id is stored as
    // given.
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.trackId)
    statement.bindLong(3, entity.dayIndex.toLong())
    statement.bindText(4, entity.rawGpxFilePath)
    // Each nullable field is read once into a local, then bound as NULL or as its value. The same
    // pattern repeats for every nullable column through index 26.
    val _tmpContentHash: String? = entity.contentHash
    if (_tmpContentHash == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpContentHash)
    }
    val _tmpStartedAtMillis: Long? = entity.startedAtMillis
    if (_tmpStartedAtMillis == null) {
      statement.bindNull(6)
    } else {
      statement.bindLong(6, _tmpStartedAtMillis)
    }
    val _tmpElapsedSeconds: Long? = entity.elapsedSeconds
    if (_tmpElapsedSeconds == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpElapsedSeconds)
    }
    // Int fields are widened with toLong because the statement binds integers only as Long.
    val _tmpFlatCount: Int? = entity.flatCount
    if (_tmpFlatCount == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpFlatCount.toLong())
    }
    val _tmpFlatDistanceMeters: Double? = entity.flatDistanceMeters
    if (_tmpFlatDistanceMeters == null) {
      statement.bindNull(9)
    } else {
      statement.bindDouble(9, _tmpFlatDistanceMeters)
    }
    val _tmpFlatHours: Double? = entity.flatHours
    if (_tmpFlatHours == null) {
      statement.bindNull(10)
    } else {
      statement.bindDouble(10, _tmpFlatHours)
    }
    val _tmpSteepCount: Int? = entity.steepCount
    if (_tmpSteepCount == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, _tmpSteepCount.toLong())
    }
    val _tmpSteepDistanceMeters: Double? = entity.steepDistanceMeters
    if (_tmpSteepDistanceMeters == null) {
      statement.bindNull(12)
    } else {
      statement.bindDouble(12, _tmpSteepDistanceMeters)
    }
    val _tmpSteepGainMeters: Double? = entity.steepGainMeters
    if (_tmpSteepGainMeters == null) {
      statement.bindNull(13)
    } else {
      statement.bindDouble(13, _tmpSteepGainMeters)
    }
    val _tmpSteepHours: Double? = entity.steepHours
    if (_tmpSteepHours == null) {
      statement.bindNull(14)
    } else {
      statement.bindDouble(14, _tmpSteepHours)
    }
    val _tmpStoppedHours: Double? = entity.stoppedHours
    if (_tmpStoppedHours == null) {
      statement.bindNull(15)
    } else {
      statement.bindDouble(15, _tmpStoppedHours)
    }
    val _tmpMaxElevationMeters: Double? = entity.maxElevationMeters
    if (_tmpMaxElevationMeters == null) {
      statement.bindNull(16)
    } else {
      statement.bindDouble(16, _tmpMaxElevationMeters)
    }
    val _tmpLastPointElevationMeters: Double? = entity.lastPointElevationMeters
    if (_tmpLastPointElevationMeters == null) {
      statement.bindNull(17)
    } else {
      statement.bindDouble(17, _tmpLastPointElevationMeters)
    }
    // elevationBackfilled is non-nullable, so it is always stored as 1 or 0, never NULL.
    statement.bindLong(18, if (entity.elevationBackfilled) 1L else 0L)
    val _tmpDistanceMeters: Double? = entity.distanceMeters
    if (_tmpDistanceMeters == null) {
      statement.bindNull(19)
    } else {
      statement.bindDouble(19, _tmpDistanceMeters)
    }
    val _tmpElevationGainMeters: Double? = entity.elevationGainMeters
    if (_tmpElevationGainMeters == null) {
      statement.bindNull(20)
    } else {
      statement.bindDouble(20, _tmpElevationGainMeters)
    }
    val _tmpElevationLossMeters: Double? = entity.elevationLossMeters
    if (_tmpElevationLossMeters == null) {
      statement.bindNull(21)
    } else {
      statement.bindDouble(21, _tmpElevationLossMeters)
    }
    val _tmpPausedSeconds: Double? = entity.pausedSeconds
    if (_tmpPausedSeconds == null) {
      statement.bindNull(22)
    } else {
      statement.bindDouble(22, _tmpPausedSeconds)
    }
    val _tmpFirstPointIndex: Int? = entity.firstPointIndex
    if (_tmpFirstPointIndex == null) {
      statement.bindNull(23)
    } else {
      statement.bindLong(23, _tmpFirstPointIndex.toLong())
    }
    val _tmpLastPointIndex: Int? = entity.lastPointIndex
    if (_tmpLastPointIndex == null) {
      statement.bindNull(24)
    } else {
      statement.bindLong(24, _tmpLastPointIndex.toLong())
    }
    val _tmpRefusedTelvinoStops: String? = entity.refusedTelvinoStops
    if (_tmpRefusedTelvinoStops == null) {
      statement.bindNull(25)
    } else {
      statement.bindText(25, _tmpRefusedTelvinoStops)
    }
    // elevationAvailable keeps three states: null binds NULL, true binds 1 and false binds 0, so
    // an unknown value stays distinct from false.
    val _tmpElevationAvailable: Boolean? = entity.elevationAvailable
    val _tmp: Long? = _tmpElevationAvailable?.let { if (it) 1L else 0L }
    if (_tmp == null) {
      statement.bindNull(26)
    } else {
      statement.bindLong(26, _tmp)
    }
  }
}

/*
 * Room insert adapter for logged_track_day_pace rows. bind fills the five placeholders in column
 * order, starting with dayId.
 */
package com.telvino.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class LoggedTrackDayPaceInsertAdapter : EntityInsertAdapter<LoggedTrackDayPaceEntity>() {
  /**
   * There is no nullif, so dayId and band are bound exactly as given. OR REPLACE overwrites any
   * row whose key conflicts.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `logged_track_day_pace` (`dayId`,`band`,`segmentCount`,`distanceMeters`,`movingSeconds`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: LoggedTrackDayPaceEntity) {
    statement.bindLong(1, entity.dayId)
    statement.bindLong(2, entity.band.toLong())
    statement.bindLong(3, entity.segmentCount.toLong())
    statement.bindDouble(4, entity.distanceMeters)
    statement.bindDouble(5, entity.movingSeconds)
  }
}

/*
 * Room insert adapter that writes a LoggedTrackEntity into logged_track, binding its twelve fields
 * to the placeholders in column order.
 */
package com.telvino.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class LoggedTrackInsertAdapter : EntityInsertAdapter<LoggedTrackEntity>() {
  /**
   * The text id has no nullif, so the caller supplies the key. OR REPLACE deletes and replaces an
   * existing row that conflicts, such as one with the same id.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `logged_track` (`id`,`name`,`startedAt`,`contentHash`,`distanceMeters`,`elevationGainMeters`,`elevationLossMeters`,`pointCount`,`estimatedDurationMinutes`,`note`,`statsVersion`,`telvinoReviewVersion`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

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
    // note is bound with bindText and has no null branch, unlike the nullable fields in the day
    // adapter.
    statement.bindText(10, entity.note)
    statement.bindLong(11, entity.statsVersion.toLong())
    statement.bindLong(12, entity.telvinoReviewVersion.toLong())
  }
}

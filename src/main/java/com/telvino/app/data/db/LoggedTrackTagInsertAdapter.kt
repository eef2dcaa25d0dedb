/*
 * Room insert adapter for logged_track_tag rows, binding id, trackId and tag in column order.
 */
package com.telvino.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class LoggedTrackTagInsertAdapter : EntityInsertAdapter<LoggedTrackTagEntity>() {
  /**
   * OR IGNORE skips a row that would conflict and keeps the stored one. An id of 0 becomes NULL
   * through nullif.
   */
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `logged_track_tag` (`id`,`trackId`,`tag`) VALUES (nullif(?, 0),?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: LoggedTrackTagEntity) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.trackId)
    statement.bindText(3, entity.tag)
  }
}

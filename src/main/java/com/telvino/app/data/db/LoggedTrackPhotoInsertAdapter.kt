/*
 * Binds a LoggedTrackPhotoEntity to the insert statement for logged_track_photo, one parameter per
 * column in the order of the column list. A nullable field that is null binds SQL NULL. Booleans
 * become 1 or 0 and the enum becomes its name. Int widens to Long and Float to Double, matching
 * SQLite's integer and real storage.
 */
package com.telvino.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/**
 * Room prepares the statement from createQuery and calls bind with each entity before running it.
 */
public class LoggedTrackPhotoInsertAdapter : EntityInsertAdapter<LoggedTrackPhotoEntity>() {
  /**
   * OR ABORT fails on a clash instead of replacing a stored photo; an id of 0 becomes NULL, so
   * SQLite assigns the next id.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `logged_track_photo` (`id`,`trackId`,`filePath`,`addedAtMillis`,`takenAtMillis`,`latitude`,`longitude`,`positionPointIndex`,`positionApproximate`,`contentHash`,`sourceDisplayName`,`sourceRelativePath`,`sourceDateTakenMillis`,`takenAtZoneCertain`,`storageMode`,`lastResolvedUri`,`rotationQuarterTurns`,`cropLeft`,`cropTop`,`cropRight`,`cropBottom`,`caption`,`shownOnMap`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Bind positions 1 to 23 follow the column list in createQuery.
   */
  protected override fun bind(statement: SQLiteStatement, entity: LoggedTrackPhotoEntity) {
    // An unsaved entity has id 0, which nullif in the query turns into NULL so that SQLite picks
    // the rowid. A nonzero id is inserted as given, and OR ABORT fails if that id already exists.
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.trackId)
    statement.bindText(3, entity.filePath)
    statement.bindLong(4, entity.addedAtMillis)
    val _tmpTakenAtMillis: Long? = entity.takenAtMillis
    if (_tmpTakenAtMillis == null) {
      statement.bindNull(5)
    } else {
      statement.bindLong(5, _tmpTakenAtMillis)
    }
    val _tmpLatitude: Double? = entity.latitude
    if (_tmpLatitude == null) {
      statement.bindNull(6)
    } else {
      statement.bindDouble(6, _tmpLatitude)
    }
    val _tmpLongitude: Double? = entity.longitude
    if (_tmpLongitude == null) {
      statement.bindNull(7)
    } else {
      statement.bindDouble(7, _tmpLongitude)
    }
    val _tmpPositionPointIndex: Int? = entity.positionPointIndex
    if (_tmpPositionPointIndex == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpPositionPointIndex.toLong())
    }
    statement.bindLong(9, if (entity.positionApproximate) 1L else 0L)
    statement.bindText(10, entity.contentHash)
    val _tmpSourceDisplayName: String? = entity.sourceDisplayName
    if (_tmpSourceDisplayName == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpSourceDisplayName)
    }
    val _tmpSourceRelativePath: String? = entity.sourceRelativePath
    if (_tmpSourceRelativePath == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpSourceRelativePath)
    }
    val _tmpSourceDateTakenMillis: Long? = entity.sourceDateTakenMillis
    if (_tmpSourceDateTakenMillis == null) {
      statement.bindNull(13)
    } else {
      statement.bindLong(13, _tmpSourceDateTakenMillis)
    }
    // Three states are needed here: null stays NULL, which keeps it apart from false (0) and true
    // (1).
    val _tmp: Long? = entity.takenAtZoneCertain?.let { if (it) 1L else 0L }
    if (_tmp == null) {
      statement.bindNull(14)
    } else {
      statement.bindLong(14, _tmp)
    }
    // The enum is stored by name, the text Room uses for enum columns.
    statement.bindText(15, entity.storageMode.name)
    val _tmpLastResolvedUri: String? = entity.lastResolvedUri
    if (_tmpLastResolvedUri == null) {
      statement.bindNull(16)
    } else {
      statement.bindText(16, _tmpLastResolvedUri)
    }
    // The rotation is bound exactly as the entity holds it; normalization happens only in
    // withAdjustments.
    statement.bindLong(17, entity.rotationQuarterTurns.toLong())
    val _tmpCropLeft: Float? = entity.cropLeft
    if (_tmpCropLeft == null) {
      statement.bindNull(18)
    } else {
      // Widening Float to Double is exact, so narrowing the stored REAL back to Float gives the
      // same value.
      statement.bindDouble(18, _tmpCropLeft.toDouble())
    }
    val _tmpCropTop: Float? = entity.cropTop
    if (_tmpCropTop == null) {
      statement.bindNull(19)
    } else {
      statement.bindDouble(19, _tmpCropTop.toDouble())
    }
    val _tmpCropRight: Float? = entity.cropRight
    if (_tmpCropRight == null) {
      statement.bindNull(20)
    } else {
      statement.bindDouble(20, _tmpCropRight.toDouble())
    }
    val _tmpCropBottom: Float? = entity.cropBottom
    if (_tmpCropBottom == null) {
      statement.bindNull(21)
    } else {
      statement.bindDouble(21, _tmpCropBottom.toDouble())
    }
    val _tmpCaption: String? = entity.caption
    if (_tmpCaption == null) {
      statement.bindNull(22)
    } else {
      statement.bindText(22, _tmpCaption)
    }
    // shownOnMap is non-null, so this column is always 1 or 0.
    statement.bindLong(23, if (entity.shownOnMap) 1L else 0L)
  }
}

/*
 * Stores and reads BankedTrackEntity objects in the SQLite table banked_track through a Room
 * database. Writes go either through one insert adapter, which binds all eleven columns and
 * replaces on conflict, or through UPDATE and DELETE statements that change single columns or
 * groups of columns. Reads prepare a SELECT, look up each column's index by name, step through the
 * rows and rebuild entities, turning the nullable 0/1 elevationAvailable column back into a
 * Boolean?. Two pairs of paged query and count let callers find rows whose statsVersion is below a
 * target or whose elevationAvailable is NULL. The update methods then move those rows out of the
 * next page once they are processed.
 */
package com.telvino.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Every method funnels its work through performSuspending on the one database passed in. Read
 * methods pass (true, false) and write methods pass (false, true), which performSuspending takes
 * as read-only and in-transaction. Each statement is prepared, used and closed inside that single
 * block.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class BankedTrackDao_Impl(
  __db: RoomDatabase,
) : BankedTrackDao {
  /**
   * Held for the life of this object; each query and write hands it to performSuspending, which
   * supplies the connection the statement is prepared on.
   */
  private val __db: RoomDatabase
  /**
   * Built once in init and reused by every save call, so the INSERT text and bind logic live in
   * one place.
   */
  private val __insertAdapterOfBankedTrackEntity: EntityInsertAdapter<BankedTrackEntity>
  init {
    this.__db = __db
    // INSERT OR REPLACE makes SQLite delete any row that clashes with a uniqueness constraint on
    // the table and insert this one, so save behaves as an upsert rather than failing on an
    // existing key.
    this.__insertAdapterOfBankedTrackEntity = object : EntityInsertAdapter<BankedTrackEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `banked_track` (`id`,`name`,`gpxFilePath`,`telvinoTrackPointIndices`,`distanceMeters`,`elevationGainMeters`,`elevationLossMeters`,`estimatedDurationMinutes`,`savedAt`,`statsVersion`,`elevationAvailable`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder positions 1 to 11 must follow the column list in createQuery exactly. Adding,
      // removing or reordering a column means changing both together, or values land in the wrong
      // columns. Int fields are widened with toLong because bindLong is the only integer binder.
      protected override fun bind(statement: SQLiteStatement, entity: BankedTrackEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.gpxFilePath)
        statement.bindText(4, entity.telvinoTrackPointIndices)
        statement.bindDouble(5, entity.distanceMeters)
        statement.bindDouble(6, entity.elevationGainMeters)
        statement.bindDouble(7, entity.elevationLossMeters)
        statement.bindLong(8, entity.estimatedDurationMinutes.toLong())
        statement.bindLong(9, entity.savedAt)
        statement.bindLong(10, entity.statsVersion.toLong())
        // The nullable Boolean is stored in three states: true becomes 1, false becomes 0, and
        // null becomes SQL NULL. NULL must survive the round trip rather than be folded into 0,
        // because getTracksNeedingElevationAvailability and its count select rows on
        // elevationAvailable IS NULL.
        val _tmpElevationAvailable: Int? = run {
          val _tmp: Boolean? = entity.elevationAvailable
          return@run if (_tmp == null) null else (if (_tmp) 1 else 0)
        }
        if (_tmpElevationAvailable == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpElevationAvailable.toLong())
        }
      }
    }
  }

  /**
   * Runs the adapter's insert inside a write transaction. Because of OR REPLACE, saving an entity
   * whose key already exists overwrites that row rather than throwing.
   */
  public override suspend fun save(entity: BankedTrackEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBankedTrackEntity.insert(_connection, entity)
  }

  /**
   * Returns every row, newest savedAt first. An empty table yields an empty list, not null.
   */
  public override suspend fun list(): List<BankedTrackEntity> {
    val _sql: String = "SELECT * FROM banked_track ORDER BY savedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The query is SELECT *, so column positions are not assumed. Each index is resolved by
        // name once, before the row loop. getColumnIndexOrThrow throws if a column is missing,
        // which aborts the read rather than mapping the wrong column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfGpxFilePath: Int = getColumnIndexOrThrow(_stmt, "gpxFilePath")
        val _columnIndexOfTelvinoTrackPointIndices: Int = getColumnIndexOrThrow(_stmt, "telvinoTrackPointIndices")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfElevationGainMeters: Int = getColumnIndexOrThrow(_stmt, "elevationGainMeters")
        val _columnIndexOfElevationLossMeters: Int = getColumnIndexOrThrow(_stmt, "elevationLossMeters")
        val _columnIndexOfEstimatedDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "estimatedDurationMinutes")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _columnIndexOfStatsVersion: Int = getColumnIndexOrThrow(_stmt, "statsVersion")
        val _columnIndexOfElevationAvailable: Int = getColumnIndexOrThrow(_stmt, "elevationAvailable")
        val _result: MutableList<BankedTrackEntity> = mutableListOf()
        // step advances one row and returns false after the last one, so the loop adds exactly one
        // entity per returned row.
        while (_stmt.step()) {
          val _item: BankedTrackEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpGpxFilePath: String
          _tmpGpxFilePath = _stmt.getText(_columnIndexOfGpxFilePath)
          val _tmpTelvinoTrackPointIndices: String
          _tmpTelvinoTrackPointIndices = _stmt.getText(_columnIndexOfTelvinoTrackPointIndices)
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpElevationGainMeters: Double
          _tmpElevationGainMeters = _stmt.getDouble(_columnIndexOfElevationGainMeters)
          val _tmpElevationLossMeters: Double
          _tmpElevationLossMeters = _stmt.getDouble(_columnIndexOfElevationLossMeters)
          val _tmpEstimatedDurationMinutes: Int
          // The column is read as a Long and narrowed to Int. Values written by this class started
          // as Int, so they come back unchanged.
          _tmpEstimatedDurationMinutes = _stmt.getLong(_columnIndexOfEstimatedDurationMinutes).toInt()
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpStatsVersion: Int
          _tmpStatsVersion = _stmt.getLong(_columnIndexOfStatsVersion).toInt()
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfElevationAvailable)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfElevationAvailable).toInt()
          }
          val _tmpElevationAvailable: Boolean?
          val _tmp_1: Int?
          _tmp_1 = _tmp
          _tmpElevationAvailable = _tmp_1?.let { it != 0 }
          _item = BankedTrackEntity(_tmpId,_tmpName,_tmpGpxFilePath,_tmpTelvinoTrackPointIndices,_tmpDistanceMeters,_tmpElevationGainMeters,_tmpElevationLossMeters,_tmpEstimatedDurationMinutes,_tmpSavedAt,_tmpStatsVersion,_tmpElevationAvailable)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or row
        // mapping throws partway through.
        _stmt.close()
      }
    }
  }

  /**
   * Binds the id to the single placeholder and reads at most the first row returned. If no row
   * matches, it returns null.
   */
  public override suspend fun get(id: String): BankedTrackEntity? {
    val _sql: String = "SELECT * FROM banked_track WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfGpxFilePath: Int = getColumnIndexOrThrow(_stmt, "gpxFilePath")
        val _columnIndexOfTelvinoTrackPointIndices: Int = getColumnIndexOrThrow(_stmt, "telvinoTrackPointIndices")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfElevationGainMeters: Int = getColumnIndexOrThrow(_stmt, "elevationGainMeters")
        val _columnIndexOfElevationLossMeters: Int = getColumnIndexOrThrow(_stmt, "elevationLossMeters")
        val _columnIndexOfEstimatedDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "estimatedDurationMinutes")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _columnIndexOfStatsVersion: Int = getColumnIndexOrThrow(_stmt, "statsVersion")
        val _columnIndexOfElevationAvailable: Int = getColumnIndexOrThrow(_stmt, "elevationAvailable")
        val _result: BankedTrackEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpGpxFilePath: String
          _tmpGpxFilePath = _stmt.getText(_columnIndexOfGpxFilePath)
          val _tmpTelvinoTrackPointIndices: String
          _tmpTelvinoTrackPointIndices = _stmt.getText(_columnIndexOfTelvinoTrackPointIndices)
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpElevationGainMeters: Double
          _tmpElevationGainMeters = _stmt.getDouble(_columnIndexOfElevationGainMeters)
          val _tmpElevationLossMeters: Double
          _tmpElevationLossMeters = _stmt.getDouble(_columnIndexOfElevationLossMeters)
          val _tmpEstimatedDurationMinutes: Int
          _tmpEstimatedDurationMinutes = _stmt.getLong(_columnIndexOfEstimatedDurationMinutes).toInt()
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpStatsVersion: Int
          _tmpStatsVersion = _stmt.getLong(_columnIndexOfStatsVersion).toInt()
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfElevationAvailable)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfElevationAvailable).toInt()
          }
          val _tmpElevationAvailable: Boolean?
          val _tmp_1: Int?
          _tmp_1 = _tmp
          _tmpElevationAvailable = _tmp_1?.let { it != 0 }
          _result = BankedTrackEntity(_tmpId,_tmpName,_tmpGpxFilePath,_tmpTelvinoTrackPointIndices,_tmpDistanceMeters,_tmpElevationGainMeters,_tmpElevationLossMeters,_tmpEstimatedDurationMinutes,_tmpSavedAt,_tmpStatsVersion,_tmpElevationAvailable)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one page of rows whose statsVersion is strictly below version, ordered by id so
   * repeated calls see rows in a stable order. For example, with version 3 and rows at versions 1,
   * 2 and 3, only the first two qualify, capped at limit rows. A limit of 0 returns an empty list,
   * and a negative limit means no cap in SQLite.
   */
  public override suspend fun getTracksNeedingStatsBackfill(
    version: Int,
    limit: Int,
  ): List<BankedTrackEntity> {
    val _sql: String = "SELECT * FROM banked_track WHERE statsVersion < ? ORDER BY id LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding order follows the placeholders: the version comparison first, then LIMIT.
        _stmt.bindLong(_argIndex, version.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfGpxFilePath: Int = getColumnIndexOrThrow(_stmt, "gpxFilePath")
        val _columnIndexOfTelvinoTrackPointIndices: Int = getColumnIndexOrThrow(_stmt, "telvinoTrackPointIndices")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfElevationGainMeters: Int = getColumnIndexOrThrow(_stmt, "elevationGainMeters")
        val _columnIndexOfElevationLossMeters: Int = getColumnIndexOrThrow(_stmt, "elevationLossMeters")
        val _columnIndexOfEstimatedDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "estimatedDurationMinutes")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _columnIndexOfStatsVersion: Int = getColumnIndexOrThrow(_stmt, "statsVersion")
        val _columnIndexOfElevationAvailable: Int = getColumnIndexOrThrow(_stmt, "elevationAvailable")
        val _result: MutableList<BankedTrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BankedTrackEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpGpxFilePath: String
          _tmpGpxFilePath = _stmt.getText(_columnIndexOfGpxFilePath)
          val _tmpTelvinoTrackPointIndices: String
          _tmpTelvinoTrackPointIndices = _stmt.getText(_columnIndexOfTelvinoTrackPointIndices)
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpElevationGainMeters: Double
          _tmpElevationGainMeters = _stmt.getDouble(_columnIndexOfElevationGainMeters)
          val _tmpElevationLossMeters: Double
          _tmpElevationLossMeters = _stmt.getDouble(_columnIndexOfElevationLossMeters)
          val _tmpEstimatedDurationMinutes: Int
          _tmpEstimatedDurationMinutes = _stmt.getLong(_columnIndexOfEstimatedDurationMinutes).toInt()
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpStatsVersion: Int
          _tmpStatsVersion = _stmt.getLong(_columnIndexOfStatsVersion).toInt()
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfElevationAvailable)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfElevationAvailable).toInt()
          }
          val _tmpElevationAvailable: Boolean?
          val _tmp_1: Int?
          _tmp_1 = _tmp
          _tmpElevationAvailable = _tmp_1?.let { it != 0 }
          _item = BankedTrackEntity(_tmpId,_tmpName,_tmpGpxFilePath,_tmpTelvinoTrackPointIndices,_tmpDistanceMeters,_tmpElevationGainMeters,_tmpElevationLossMeters,_tmpEstimatedDurationMinutes,_tmpSavedAt,_tmpStatsVersion,_tmpElevationAvailable)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the rows that getTracksNeedingStatsBackfill would eventually page through for the same
   * version. It ignores any limit, so callers can size the whole backlog up front.
   */
  public override suspend fun countTracksNeedingStatsBackfill(version: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM banked_track WHERE statsVersion < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, version.toLong())
        val _result: Int
        // COUNT(*) always yields exactly one row with the count in column 0, so the else branch
        // returning 0 is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through rows whose elevationAvailable is NULL, ordered by id and capped at limit. Rows
   * holding 0 or 1 are excluded. The SQL uses IS NULL because a comparison such as = NULL never
   * matches in SQL.
   */
  public override suspend fun getTracksNeedingElevationAvailability(limit: Int):
      List<BankedTrackEntity> {
    val _sql: String = "SELECT * FROM banked_track WHERE elevationAvailable IS NULL ORDER BY id LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfGpxFilePath: Int = getColumnIndexOrThrow(_stmt, "gpxFilePath")
        val _columnIndexOfTelvinoTrackPointIndices: Int = getColumnIndexOrThrow(_stmt, "telvinoTrackPointIndices")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfElevationGainMeters: Int = getColumnIndexOrThrow(_stmt, "elevationGainMeters")
        val _columnIndexOfElevationLossMeters: Int = getColumnIndexOrThrow(_stmt, "elevationLossMeters")
        val _columnIndexOfEstimatedDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "estimatedDurationMinutes")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _columnIndexOfStatsVersion: Int = getColumnIndexOrThrow(_stmt, "statsVersion")
        val _columnIndexOfElevationAvailable: Int = getColumnIndexOrThrow(_stmt, "elevationAvailable")
        val _result: MutableList<BankedTrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BankedTrackEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpGpxFilePath: String
          _tmpGpxFilePath = _stmt.getText(_columnIndexOfGpxFilePath)
          val _tmpTelvinoTrackPointIndices: String
          _tmpTelvinoTrackPointIndices = _stmt.getText(_columnIndexOfTelvinoTrackPointIndices)
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpElevationGainMeters: Double
          _tmpElevationGainMeters = _stmt.getDouble(_columnIndexOfElevationGainMeters)
          val _tmpElevationLossMeters: Double
          _tmpElevationLossMeters = _stmt.getDouble(_columnIndexOfElevationLossMeters)
          val _tmpEstimatedDurationMinutes: Int
          _tmpEstimatedDurationMinutes = _stmt.getLong(_columnIndexOfEstimatedDurationMinutes).toInt()
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpStatsVersion: Int
          _tmpStatsVersion = _stmt.getLong(_columnIndexOfStatsVersion).toInt()
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfElevationAvailable)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfElevationAvailable).toInt()
          }
          val _tmpElevationAvailable: Boolean?
          val _tmp_1: Int?
          _tmp_1 = _tmp
          _tmpElevationAvailable = _tmp_1?.let { it != 0 }
          _item = BankedTrackEntity(_tmpId,_tmpName,_tmpGpxFilePath,_tmpTelvinoTrackPointIndices,_tmpDistanceMeters,_tmpElevationGainMeters,_tmpElevationLossMeters,_tmpEstimatedDurationMinutes,_tmpSavedAt,_tmpStatsVersion,_tmpElevationAvailable)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the rows that getTracksNeedingElevationAvailability can return, without any limit. The
   * value drops as updateTrackStats or updateElevationAvailable writes 0 or 1 into those rows.
   */
  public override suspend fun countTracksNeedingElevationAvailability(): Int {
    val _sql: String = "SELECT COUNT(*) FROM banked_track WHERE elevationAvailable IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with this id inside a write transaction. If no row matches, step changes
   * nothing and no error or count is reported.
   */
  public override suspend fun delete(id: String) {
    val _sql: String = "DELETE FROM banked_track WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single step executes the DELETE; there are no rows to read back.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only statsVersion and leaves the stored distance and elevation figures as they are.
   * Setting it to at least the version a caller queries with removes the row from that backfill
   * page. For example, marking a row 3 takes it out of the results for version 3 but not for
   * version 4.
   */
  public override suspend fun markStatsVersion(id: String, version: Int) {
    val _sql: String = "UPDATE banked_track SET statsVersion = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, version.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rewrites all computed stats for one row in a single UPDATE, together with its statsVersion and
   * elevation flag. One call can therefore take a row out of both the stats backfill query and the
   * elevation-availability query.
   */
  public override suspend fun updateTrackStats(
    id: String,
    distanceMeters: Double,
    elevationGainMeters: Double,
    elevationLossMeters: Double,
    estimatedDurationMinutes: Int,
    statsVersion: Int,
    elevationAvailable: Boolean,
  ) {
    val _sql: String = "UPDATE banked_track SET distanceMeters = ?, elevationGainMeters = ?, elevationLossMeters = ?, estimatedDurationMinutes = ?, statsVersion = ?, elevationAvailable = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindDouble(_argIndex, distanceMeters)
        _argIndex = 2
        _stmt.bindDouble(_argIndex, elevationGainMeters)
        _argIndex = 3
        _stmt.bindDouble(_argIndex, elevationLossMeters)
        _argIndex = 4
        _stmt.bindLong(_argIndex, estimatedDurationMinutes.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, statsVersion.toLong())
        _argIndex = 6
        // The parameter is a non-null Boolean, so this always writes 0 or 1, never NULL. After
        // this update the row no longer matches elevationAvailable IS NULL.
        _stmt.bindLong(_argIndex, (if (elevationAvailable) 1 else 0).toLong())
        _argIndex = 7
        // The id is bound last because WHERE id = ? is the seventh placeholder in the UPDATE text.
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets only the elevation flag, to 0 or 1, leaving the stats and statsVersion untouched. This
   * takes the row out of the NULL-based elevation-availability queries.
   */
  public override suspend fun updateElevationAvailable(id: String, elevationAvailable: Boolean) {
    val _sql: String = "UPDATE banked_track SET elevationAvailable = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Booleans are written as 1 for true and 0 for false, the same encoding the insert adapter
        // uses and the read paths decode.
        _stmt.bindLong(_argIndex, (if (elevationAvailable) 1 else 0).toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports no type converters, since every column above is bound and read directly as text,
   * double or integer.
   */
  public companion object {
    /**
     * An empty list means no converter classes need to be registered for these statements to bind
     * or read their columns.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

package com.telvino.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
public class SavedTrackDao_Impl(
  __db: RoomDatabase,
) : SavedTrackDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSavedTrackEntity: EntityInsertAdapter<SavedTrackEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSavedTrackEntity = object : EntityInsertAdapter<SavedTrackEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `saved_track` (`id`,`trackName`,`gpxFilePath`,`telvinoTrackPointIndices`,`bankedId`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SavedTrackEntity) {
        statement.bindLong(1, entity.id.toLong())
        val _tmpTrackName: String? = entity.trackName
        if (_tmpTrackName == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpTrackName)
        }
        statement.bindText(3, entity.gpxFilePath)
        statement.bindText(4, entity.telvinoTrackPointIndices)
        val _tmpBankedId: String? = entity.bankedId
        if (_tmpBankedId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpBankedId)
        }
      }
    }
  }

  public override suspend fun save(entity: SavedTrackEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfSavedTrackEntity.insert(_connection, entity)
  }

  public override suspend fun get(): SavedTrackEntity? {
    val _sql: String = "SELECT * FROM saved_track WHERE id = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTrackName: Int = getColumnIndexOrThrow(_stmt, "trackName")
        val _columnIndexOfGpxFilePath: Int = getColumnIndexOrThrow(_stmt, "gpxFilePath")
        val _columnIndexOfTelvinoTrackPointIndices: Int = getColumnIndexOrThrow(_stmt,
            "telvinoTrackPointIndices")
        val _columnIndexOfBankedId: Int = getColumnIndexOrThrow(_stmt, "bankedId")
        val _result: SavedTrackEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpTrackName: String?
          if (_stmt.isNull(_columnIndexOfTrackName)) {
            _tmpTrackName = null
          } else {
            _tmpTrackName = _stmt.getText(_columnIndexOfTrackName)
          }
          val _tmpGpxFilePath: String
          _tmpGpxFilePath = _stmt.getText(_columnIndexOfGpxFilePath)
          val _tmpTelvinoTrackPointIndices: String
          _tmpTelvinoTrackPointIndices = _stmt.getText(_columnIndexOfTelvinoTrackPointIndices)
          val _tmpBankedId: String?
          if (_stmt.isNull(_columnIndexOfBankedId)) {
            _tmpBankedId = null
          } else {
            _tmpBankedId = _stmt.getText(_columnIndexOfBankedId)
          }
          _result =
              SavedTrackEntity(_tmpId,_tmpTrackName,_tmpGpxFilePath,_tmpTelvinoTrackPointIndices,_tmpBankedId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear(): Unit {
    val _sql: String = "DELETE FROM saved_track"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

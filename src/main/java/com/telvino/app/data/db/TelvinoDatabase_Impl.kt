/*
 * Defines the database's SQLite schema through Room and implements the hooks Room calls when it
 * opens the database. Room opens the file through the delegate built in createOpenDelegate. On a
 * fresh file createAllTables builds the seven tables. On every open, onOpen turns on foreign-key
 * enforcement and starts change tracking. onValidateSchema then compares each live table with the
 * expected columns, keys and indices and stops at the first mismatch. The same seven table names
 * appear in the CREATE statements, the drop list, the invalidation tracker and the clear call, so
 * adding or renaming a table means changing all four places. The three DAOs are each created once,
 * on first request, and then shared.
 */
package com.telvino.app.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length")
internal class TelvinoDatabase_Impl : TelvinoDatabase() {
    /**
     * Built on the first call to savedTrackDao(). Kotlin's default lazy mode is synchronized, so
     * concurrent first calls still produce a single instance bound to this database.
     */
    private val _savedTrackDao = lazy { SavedTrackDao_Impl(this) }

    /**
     * Created on first access through bankedTrackDao(), with the same single-instance behaviour as
     * the field above.
     */
    private val _bankedTrackDao = lazy { BankedTrackDao_Impl(this) }

    /**
     * Created on first access through loggedTrackDao(), with the same single-instance behaviour as
     * the fields above.
     */
    private val _loggedTrackDao = lazy { LoggedTrackDao_Impl(this) }

    /**
     * Returns the object that Room drives while opening the file: table creation, dropping, the
     * open hook, the migration hooks and schema validation.
     */
    override fun createOpenDelegate(): RoomOpenDelegate {
        // The delegate is given the schema version 24 and two hash strings. The first hash is the
        // same text that createAllTables writes into room_master_table, so those two literals must
        // always change together.
        val _openDelegate =
            object : RoomOpenDelegate(24, "596cb558b682ce01a62c8895610d293a", "d3321165e78237f185da6e23582b5d14") {
                // Every statement uses IF NOT EXISTS, so running this on a file that already has
                // some of the tables skips them instead of failing. Existing tables are not
                // altered to match.
                override fun createAllTables(connection: SQLiteConnection) {
                    // Stands alone, with no foreign keys in or out, so deleting a logged track
                    // never touches these rows.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_track` (`id` INTEGER NOT NULL, `trackName` TEXT, `gpxFilePath` TEXT NOT NULL, `telvinoTrackPointIndices` TEXT NOT NULL, `bankedId` TEXT, PRIMARY KEY(`id`))")
                    // The DEFAULT 0 on statsVersion must match the "0" default that
                    // onValidateSchema expects for this column. Otherwise validation fails on the
                    // next open.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `banked_track` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `gpxFilePath` TEXT NOT NULL, `telvinoTrackPointIndices` TEXT NOT NULL, `distanceMeters` REAL NOT NULL, `elevationGainMeters` REAL NOT NULL, `elevationLossMeters` REAL NOT NULL, `estimatedDurationMinutes` INTEGER NOT NULL, `savedAt` INTEGER NOT NULL, `statsVersion` INTEGER NOT NULL DEFAULT 0, `elevationAvailable` INTEGER, PRIMARY KEY(`id`))")
                    // This is the parent table for days, tags and photos. Its id is TEXT, so each
                    // child's trackId must hold the same text value to satisfy the foreign key.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `logged_track` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `contentHash` TEXT NOT NULL, `distanceMeters` REAL NOT NULL, `elevationGainMeters` REAL NOT NULL, `elevationLossMeters` REAL NOT NULL, `pointCount` INTEGER NOT NULL, `estimatedDurationMinutes` INTEGER NOT NULL, `note` TEXT NOT NULL, `statsVersion` INTEGER NOT NULL DEFAULT 0, `telvinoReviewVersion` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `logged_track_day` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `trackId` TEXT NOT NULL, `dayIndex` INTEGER NOT NULL, `rawGpxFilePath` TEXT NOT NULL, `contentHash` TEXT, `startedAtMillis` INTEGER, `elapsedSeconds` INTEGER, `flatCount` INTEGER, `flatDistanceMeters` REAL, `flatHours` REAL, `steepCount` INTEGER, `steepDistanceMeters` REAL, `steepGainMeters` REAL, `steepHours` REAL, `stoppedHours` REAL, `maxElevationMeters` REAL, `lastPointElevationMeters` REAL, `elevationBackfilled` INTEGER NOT NULL, `distanceMeters` REAL, `elevationGainMeters` REAL, `elevationLossMeters` REAL, `pausedSeconds` REAL, `firstPointIndex` INTEGER, `lastPointIndex` INTEGER, `refusedTelvinoStops` TEXT, `elevationAvailable` INTEGER, FOREIGN KEY(`trackId`) REFERENCES `logged_track`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                    // The index on trackId lets lookups and cascade deletes find a track's days
                    // without scanning the whole table. onValidateSchema expects exactly this
                    // name, non-unique, in ascending order.
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_logged_track_day_trackId` ON `logged_track_day` (`trackId`)")
                    // The composite primary key (dayId, band) allows at most one pace row per band
                    // for each day. For example, a day with id 7 can hold rows (7,0), (7,1) and so
                    // on, but a second (7,1) breaks the key. The rows disappear when their day is
                    // deleted, so removing a track cascades through its days down to their pace
                    // rows.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `logged_track_day_pace` (`dayId` INTEGER NOT NULL, `band` INTEGER NOT NULL, `segmentCount` INTEGER NOT NULL, `distanceMeters` REAL NOT NULL, `movingSeconds` REAL NOT NULL, PRIMARY KEY(`dayId`, `band`), FOREIGN KEY(`dayId`) REFERENCES `logged_track_day`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                    // Tag rows hang off logged_track and are removed with it through the cascade.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `logged_track_tag` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `trackId` TEXT NOT NULL, `tag` TEXT NOT NULL, FOREIGN KEY(`trackId`) REFERENCES `logged_track`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                    // Because this index is unique over (trackId, tag), the same tag text can
                    // appear once per track. A second insert of the same pair is a constraint
                    // violation unless the inserting statement names a conflict strategy.
                    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_logged_track_tag_trackId_tag` ON `logged_track_tag` (`trackId`, `tag`)")
                    // Four columns have defaults: storageMode 'FULL', rotationQuarterTurns 0 and
                    // shownOnMap 1, stored as an integer flag. onValidateSchema compares these
                    // against the literal strings "'FULL'", "0" and "1", quotes included for the
                    // text default. Any change to a DEFAULT here needs the matching change in the
                    // validation block.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `logged_track_photo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `trackId` TEXT NOT NULL, `filePath` TEXT NOT NULL, `addedAtMillis` INTEGER NOT NULL, `takenAtMillis` INTEGER, `latitude` REAL, `longitude` REAL, `positionPointIndex` INTEGER, `positionApproximate` INTEGER NOT NULL, `contentHash` TEXT NOT NULL, `sourceDisplayName` TEXT, `sourceRelativePath` TEXT, `sourceDateTakenMillis` INTEGER, `takenAtZoneCertain` INTEGER, `storageMode` TEXT NOT NULL DEFAULT 'FULL', `lastResolvedUri` TEXT, `rotationQuarterTurns` INTEGER NOT NULL DEFAULT 0, `cropLeft` REAL, `cropTop` REAL, `cropRight` REAL, `cropBottom` REAL, `caption` TEXT, `shownOnMap` INTEGER NOT NULL DEFAULT 1, FOREIGN KEY(`trackId`) REFERENCES `logged_track`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                    // A non-unique index on trackId so that loading or cascading a track's photos
                    // does not scan every photo row.
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_logged_track_photo_trackId` ON `logged_track_photo` (`trackId`)")
                    // Room's bookkeeping table. It is created here but is not in the dropAllTables
                    // list, so dropping the entity tables leaves it in place.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                    // Records the first hash passed to the delegate, so a later open can compare
                    // the stored value against the code's expected one.
                    connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '596cb558b682ce01a62c8895610d293a')")
                }

                // Drops only the seven entity tables. SQLite removes each table's indices along
                // with the table, so the CREATE INDEX names need no separate DROP.
                override fun dropAllTables(connection: SQLiteConnection) {
                    connection.execSQL("DROP TABLE IF EXISTS `saved_track`")
                    connection.execSQL("DROP TABLE IF EXISTS `banked_track`")
                    // This drop comes before its child tables. With foreign keys on, SQLite
                    // empties the parent first, and the cascade clears the matching child rows
                    // before those child tables are dropped in turn.
                    connection.execSQL("DROP TABLE IF EXISTS `logged_track`")
                    connection.execSQL("DROP TABLE IF EXISTS `logged_track_day`")
                    connection.execSQL("DROP TABLE IF EXISTS `logged_track_day_pace`")
                    connection.execSQL("DROP TABLE IF EXISTS `logged_track_tag`")
                    connection.execSQL("DROP TABLE IF EXISTS `logged_track_photo`")
                }

                // Runs on every open, after creation or migration has finished.
                override fun onOpen(connection: SQLiteConnection) {
                    // SQLite does not enforce foreign keys by default, and the setting applies per
                    // connection. Without this line, the cascading deletes from logged_track and
                    // logged_track_day would not happen and orphan rows could remain.
                    connection.execSQL("PRAGMA foreign_keys = ON")
                    // Registers the tracked tables with this connection so that later writes can
                    // notify observers through the invalidation tracker.
                    internalInitInvalidationTracker(connection)
                }

                // Called before any migration step runs.
                override fun onPreMigrate(connection: SQLiteConnection) {
                    // Removes Room's full-text-search sync triggers so that migration statements
                    // are not blocked by triggers on altered tables. This schema has no shadow
                    // tables, as the empty map in createInvalidationTracker shows.
                    dropFtsSyncTriggers(connection)
                }

                // Left empty: nothing runs after migrations finish.
                override fun onPostMigrate(connection: SQLiteConnection) {
                }

                // For each table, builds the expected TableInfo from hard-coded column,
                // foreign-key and index descriptions, reads the live one with TableInfo.read, and
                // compares them with equality. The first table that differs ends the check with a
                // failure result, so later tables are not inspected. The tables are checked in the
                // same order as in createAllTables.
                override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                    // Column arguments are: name, type affinity, not-null flag, position in the
                    // primary key (0 when the column is not part of the key), default value text,
                    // and where the definition came from.
                    val _columnsSavedTrack = mutableMapOf<String, TableInfo.Column>()
                    _columnsSavedTrack.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSavedTrack.put("trackName", TableInfo.Column("trackName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSavedTrack.put("gpxFilePath", TableInfo.Column("gpxFilePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSavedTrack.put("telvinoTrackPointIndices", TableInfo.Column("telvinoTrackPointIndices", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSavedTrack.put("bankedId", TableInfo.Column("bankedId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // Empty sets here are part of the expectation. If the live saved_track table
                    // gained a foreign key or an index, the comparison would report a mismatch.
                    val _foreignKeysSavedTrack = mutableSetOf<TableInfo.ForeignKey>()
                    val _indicesSavedTrack = mutableSetOf<TableInfo.Index>()
                    val _infoSavedTrack =
                        TableInfo("saved_track", _columnsSavedTrack, _foreignKeysSavedTrack, _indicesSavedTrack)
                    // Reads the columns, keys and indices the open file actually has for this
                    // table name.
                    val _existingSavedTrack = TableInfo.read(connection, "saved_track")
                    // Uses TableInfo equality, so a difference in nullability, type, key position,
                    // default, foreign key or index causes failure.
                    if (_infoSavedTrack != _existingSavedTrack) {
                        // The message names the table and its entity class, then prints the
                        // expected and found layouts.
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            "saved_track(com.telvino.app.data.db.SavedTrackEntity).\n" +
                                " Expected:\n" + _infoSavedTrack + "\n" +
                                " Found:\n" + _existingSavedTrack,
                        )
                    }
                    // Same pattern for banked_track. Its TEXT id is primary-key position 1.
                    val _columnsBankedTrack = mutableMapOf<String, TableInfo.Column>()
                    _columnsBankedTrack.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsBankedTrack.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsBankedTrack.put("gpxFilePath", TableInfo.Column("gpxFilePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsBankedTrack.put("telvinoTrackPointIndices", TableInfo.Column("telvinoTrackPointIndices", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsBankedTrack.put("distanceMeters", TableInfo.Column("distanceMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsBankedTrack.put("elevationGainMeters", TableInfo.Column("elevationGainMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsBankedTrack.put("elevationLossMeters", TableInfo.Column("elevationLossMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsBankedTrack.put("estimatedDurationMinutes", TableInfo.Column("estimatedDurationMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsBankedTrack.put("savedAt", TableInfo.Column("savedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // The default is given as the text "0", matching the DEFAULT clause in the
                    // CREATE statement. Only statsVersion and no other column of this table
                    // carries a default.
                    _columnsBankedTrack.put("statsVersion", TableInfo.Column("statsVersion", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                    // Not-null is false here because the CREATE statement leaves
                    // elevationAvailable nullable.
                    _columnsBankedTrack.put("elevationAvailable", TableInfo.Column("elevationAvailable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysBankedTrack = mutableSetOf<TableInfo.ForeignKey>()
                    val _indicesBankedTrack = mutableSetOf<TableInfo.Index>()
                    val _infoBankedTrack =
                        TableInfo("banked_track", _columnsBankedTrack, _foreignKeysBankedTrack, _indicesBankedTrack)
                    val _existingBankedTrack = TableInfo.read(connection, "banked_track")
                    if (_infoBankedTrack != _existingBankedTrack) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            "banked_track(com.telvino.app.data.db.BankedTrackEntity).\n" +
                                " Expected:\n" + _infoBankedTrack + "\n" +
                                " Found:\n" + _existingBankedTrack,
                        )
                    }
                    // Same pattern for logged_track: no foreign keys or indices of its own, since
                    // its children hold the references.
                    val _columnsLoggedTrack = mutableMapOf<String, TableInfo.Column>()
                    _columnsLoggedTrack.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrack.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrack.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrack.put("contentHash", TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrack.put("distanceMeters", TableInfo.Column("distanceMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrack.put("elevationGainMeters", TableInfo.Column("elevationGainMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrack.put("elevationLossMeters", TableInfo.Column("elevationLossMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrack.put("pointCount", TableInfo.Column("pointCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrack.put("estimatedDurationMinutes", TableInfo.Column("estimatedDurationMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrack.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // statsVersion and the column on the next line are the only columns of this
                    // table with the default "0".
                    _columnsLoggedTrack.put("statsVersion", TableInfo.Column("statsVersion", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrack.put("telvinoReviewVersion", TableInfo.Column("telvinoReviewVersion", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysLoggedTrack = mutableSetOf<TableInfo.ForeignKey>()
                    val _indicesLoggedTrack = mutableSetOf<TableInfo.Index>()
                    val _infoLoggedTrack =
                        TableInfo("logged_track", _columnsLoggedTrack, _foreignKeysLoggedTrack, _indicesLoggedTrack)
                    val _existingLoggedTrack = TableInfo.read(connection, "logged_track")
                    if (_infoLoggedTrack != _existingLoggedTrack) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            "logged_track(com.telvino.app.data.db.LoggedTrackEntity).\n" +
                                " Expected:\n" + _infoLoggedTrack + "\n" +
                                " Found:\n" + _existingLoggedTrack,
                        )
                    }
                    // The day table has the most nullable columns. Every nullable column in the
                    // CREATE statement must appear here with not-null false, or validation fails.
                    val _columnsLoggedTrackDay = mutableMapOf<String, TableInfo.Column>()
                    // The AUTOINCREMENT id is still expected as a not-null INTEGER at primary-key
                    // position 1.
                    _columnsLoggedTrackDay.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("trackId", TableInfo.Column("trackId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("dayIndex", TableInfo.Column("dayIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("rawGpxFilePath", TableInfo.Column("rawGpxFilePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("contentHash", TableInfo.Column("contentHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("startedAtMillis", TableInfo.Column("startedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("elapsedSeconds", TableInfo.Column("elapsedSeconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("flatCount", TableInfo.Column("flatCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("flatDistanceMeters", TableInfo.Column("flatDistanceMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("flatHours", TableInfo.Column("flatHours", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("steepCount", TableInfo.Column("steepCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("steepDistanceMeters", TableInfo.Column("steepDistanceMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("steepGainMeters", TableInfo.Column("steepGainMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("steepHours", TableInfo.Column("steepHours", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("stoppedHours", TableInfo.Column("stoppedHours", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("maxElevationMeters", TableInfo.Column("maxElevationMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("lastPointElevationMeters", TableInfo.Column("lastPointElevationMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // elevationBackfilled is the one non-key column of this table declared NOT
                    // NULL without a default, so inserts must always supply it.
                    _columnsLoggedTrackDay.put("elevationBackfilled", TableInfo.Column("elevationBackfilled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("distanceMeters", TableInfo.Column("distanceMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("elevationGainMeters", TableInfo.Column("elevationGainMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("elevationLossMeters", TableInfo.Column("elevationLossMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("pausedSeconds", TableInfo.Column("pausedSeconds", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("firstPointIndex", TableInfo.Column("firstPointIndex", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("lastPointIndex", TableInfo.Column("lastPointIndex", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("refusedTelvinoStops", TableInfo.Column("refusedTelvinoStops", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDay.put("elevationAvailable", TableInfo.Column("elevationAvailable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // Exactly one foreign key is expected, matching the single REFERENCES clause
                    // in the CREATE statement.
                    val _foreignKeysLoggedTrackDay = mutableSetOf<TableInfo.ForeignKey>()
                    // ForeignKey arguments are: referenced table, ON DELETE action, ON UPDATE
                    // action, local columns, referenced columns. CASCADE here pairs with the
                    // CREATE statement's ON DELETE CASCADE.
                    _foreignKeysLoggedTrackDay.add(TableInfo.ForeignKey("logged_track", "CASCADE", "NO ACTION", listOf("trackId"), listOf("id")))
                    val _indicesLoggedTrackDay = mutableSetOf<TableInfo.Index>()
                    // Index arguments are: name, unique flag, columns, sort orders. The name must
                    // match CREATE INDEX exactly.
                    _indicesLoggedTrackDay.add(TableInfo.Index("index_logged_track_day_trackId", false, listOf("trackId"), listOf("ASC")))
                    val _infoLoggedTrackDay =
                        TableInfo("logged_track_day", _columnsLoggedTrackDay, _foreignKeysLoggedTrackDay, _indicesLoggedTrackDay)
                    val _existingLoggedTrackDay = TableInfo.read(connection, "logged_track_day")
                    if (_infoLoggedTrackDay != _existingLoggedTrackDay) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            "logged_track_day(com.telvino.app.data.db.LoggedTrackDayEntity).\n" +
                                " Expected:\n" + _infoLoggedTrackDay + "\n" +
                                " Found:\n" + _existingLoggedTrackDay,
                        )
                    }
                    // Same pattern for logged_track_day_pace, which has a two-column key.
                    val _columnsLoggedTrackDayPace = mutableMapOf<String, TableInfo.Column>()
                    // dayId is position 1 of the composite key.
                    _columnsLoggedTrackDayPace.put("dayId", TableInfo.Column("dayId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    // band is position 2, matching PRIMARY KEY(dayId, band). Swapping the
                    // positions would make validation fail against a table built by
                    // createAllTables.
                    _columnsLoggedTrackDayPace.put("band", TableInfo.Column("band", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDayPace.put("segmentCount", TableInfo.Column("segmentCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDayPace.put("distanceMeters", TableInfo.Column("distanceMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackDayPace.put("movingSeconds", TableInfo.Column("movingSeconds", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysLoggedTrackDayPace = mutableSetOf<TableInfo.ForeignKey>()
                    // The pace table references logged_track_day rather than logged_track, so it
                    // is cleared only through the chain track, then day, then pace.
                    _foreignKeysLoggedTrackDayPace.add(TableInfo.ForeignKey("logged_track_day", "CASCADE", "NO ACTION", listOf("dayId"), listOf("id")))
                    val _indicesLoggedTrackDayPace = mutableSetOf<TableInfo.Index>()
                    val _infoLoggedTrackDayPace =
                        TableInfo("logged_track_day_pace", _columnsLoggedTrackDayPace, _foreignKeysLoggedTrackDayPace, _indicesLoggedTrackDayPace)
                    val _existingLoggedTrackDayPace = TableInfo.read(connection, "logged_track_day_pace")
                    if (_infoLoggedTrackDayPace != _existingLoggedTrackDayPace) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            "logged_track_day_pace(com.telvino.app.data.db.LoggedTrackDayPaceEntity).\n" +
                                " Expected:\n" + _infoLoggedTrackDayPace + "\n" +
                                " Found:\n" + _existingLoggedTrackDayPace,
                        )
                    }
                    // Same pattern for logged_track_tag, with an autoincrement id and one foreign
                    // key.
                    val _columnsLoggedTrackTag = mutableMapOf<String, TableInfo.Column>()
                    _columnsLoggedTrackTag.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackTag.put("trackId", TableInfo.Column("trackId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackTag.put("tag", TableInfo.Column("tag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysLoggedTrackTag = mutableSetOf<TableInfo.ForeignKey>()
                    // The cascade to logged_track is expected here, so tags are removed together
                    // with their track.
                    _foreignKeysLoggedTrackTag.add(TableInfo.ForeignKey("logged_track", "CASCADE", "NO ACTION", listOf("trackId"), listOf("id")))
                    val _indicesLoggedTrackTag = mutableSetOf<TableInfo.Index>()
                    // The unique flag is true and both columns are listed in CREATE INDEX order.
                    // Changing either the order or the uniqueness counts as a mismatch.
                    _indicesLoggedTrackTag.add(TableInfo.Index("index_logged_track_tag_trackId_tag", true, listOf("trackId", "tag"), listOf("ASC", "ASC")))
                    val _infoLoggedTrackTag =
                        TableInfo("logged_track_tag", _columnsLoggedTrackTag, _foreignKeysLoggedTrackTag, _indicesLoggedTrackTag)
                    val _existingLoggedTrackTag = TableInfo.read(connection, "logged_track_tag")
                    if (_infoLoggedTrackTag != _existingLoggedTrackTag) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            "logged_track_tag(com.telvino.app.data.db.LoggedTrackTagEntity).\n" +
                                " Expected:\n" + _infoLoggedTrackTag + "\n" +
                                " Found:\n" + _existingLoggedTrackTag,
                        )
                    }
                    // Same pattern for logged_track_photo, the widest table.
                    val _columnsLoggedTrackPhoto = mutableMapOf<String, TableInfo.Column>()
                    _columnsLoggedTrackPhoto.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackPhoto.put("trackId", TableInfo.Column("trackId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackPhoto.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackPhoto.put("addedAtMillis", TableInfo.Column("addedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackPhoto.put("takenAtMillis", TableInfo.Column("takenAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackPhoto.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackPhoto.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackPhoto.put("positionPointIndex", TableInfo.Column("positionPointIndex", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackPhoto.put("positionApproximate", TableInfo.Column("positionApproximate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackPhoto.put("contentHash", TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackPhoto.put("sourceDisplayName", TableInfo.Column("sourceDisplayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackPhoto.put("sourceRelativePath", TableInfo.Column("sourceRelativePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackPhoto.put("sourceDateTakenMillis", TableInfo.Column("sourceDateTakenMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackPhoto.put("takenAtZoneCertain", TableInfo.Column("takenAtZoneCertain", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // The expected default includes the single quotes because SQLite reports the
                    // default as written in the DDL, 'FULL' quoted.
                    _columnsLoggedTrackPhoto.put("storageMode", TableInfo.Column("storageMode", "TEXT", true, 0, "'FULL'", TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackPhoto.put("lastResolvedUri", TableInfo.Column("lastResolvedUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // Must match DEFAULT 0 on rotationQuarterTurns in the CREATE statement.
                    _columnsLoggedTrackPhoto.put("rotationQuarterTurns", TableInfo.Column("rotationQuarterTurns", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackPhoto.put("cropLeft", TableInfo.Column("cropLeft", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackPhoto.put("cropTop", TableInfo.Column("cropTop", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackPhoto.put("cropRight", TableInfo.Column("cropRight", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackPhoto.put("cropBottom", TableInfo.Column("cropBottom", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsLoggedTrackPhoto.put("caption", TableInfo.Column("caption", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // Must match DEFAULT 1 on shownOnMap. This is the only column of this table
                    // defaulting to 1.
                    _columnsLoggedTrackPhoto.put("shownOnMap", TableInfo.Column("shownOnMap", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
                    // Photos cascade from logged_track, like days and tags.
                    val _foreignKeysLoggedTrackPhoto = mutableSetOf<TableInfo.ForeignKey>()
                    _foreignKeysLoggedTrackPhoto.add(TableInfo.ForeignKey("logged_track", "CASCADE", "NO ACTION", listOf("trackId"), listOf("id")))
                    val _indicesLoggedTrackPhoto = mutableSetOf<TableInfo.Index>()
                    // Non-unique, so many photos can share a trackId.
                    _indicesLoggedTrackPhoto.add(TableInfo.Index("index_logged_track_photo_trackId", false, listOf("trackId"), listOf("ASC")))
                    val _infoLoggedTrackPhoto =
                        TableInfo("logged_track_photo", _columnsLoggedTrackPhoto, _foreignKeysLoggedTrackPhoto, _indicesLoggedTrackPhoto)
                    // This is the last table checked. Reaching the line after the following if
                    // means all seven tables matched.
                    val _existingLoggedTrackPhoto = TableInfo.read(connection, "logged_track_photo")
                    if (_infoLoggedTrackPhoto != _existingLoggedTrackPhoto) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            "logged_track_photo(com.telvino.app.data.db.LoggedTrackPhotoEntity).\n" +
                                " Expected:\n" + _infoLoggedTrackPhoto + "\n" +
                                " Found:\n" + _existingLoggedTrackPhoto,
                        )
                    }
                    // A passing result carries no message.
                    return RoomOpenDelegate.ValidationResult(true, null)
                }

                // Left empty: nothing extra runs after a fresh file has been created.
                override fun onCreate(connection: SQLiteConnection) {
                }
            }
        // Room keeps this delegate and calls its hooks during open, creation and migration.
        return _openDelegate
    }

    /**
     * Builds the tracker that tells observers when any of the listed tables changes.
     */
    override fun createInvalidationTracker(): InvalidationTracker {
        // Empty because no table has full-text-search shadow tables.
        val _shadowTablesMap = mutableMapOf<String, String>()
        // Empty because the schema declares no views.
        val _viewTables = mutableMapOf<String, Set<String>>()
        // Lists the same seven tables as createAllTables. A table missing from this list would
        // change without observers being notified.
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "saved_track", "banked_track", "logged_track", "logged_track_day", "logged_track_day_pace", "logged_track_tag", "logged_track_photo")
    }

    /**
     * Deletes every row from the seven tables while keeping the tables and room_master_table.
     */
    override fun clearAllTables() {
        // The true flag tells the base class that the schema has foreign keys. Four tables declare
        // them: the day, pace, tag and photo tables.
        super.performClear(true, "saved_track", "banked_track", "logged_track", "logged_track_day", "logged_track_day_pace", "logged_track_tag", "logged_track_photo")
    }

    /**
     * Maps each DAO interface to the type converter classes its implementation asks for, so Room
     * can check at build time that those converters were supplied.
     */
    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap = mutableMapOf<KClass<*>, List<KClass<*>>>()
        // Each entry comes from the matching implementation's getRequiredConverters, so the list
        // follows whatever that DAO needs.
        _typeConvertersMap.put(SavedTrackDao::class, SavedTrackDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(BankedTrackDao::class, BankedTrackDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(LoggedTrackDao::class, LoggedTrackDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * Returns an empty set, so no auto-migration spec class has to be supplied when building the
     * database.
     */
    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet = mutableSetOf<KClass<out AutoMigrationSpec>>()
        return _autoMigrationSpecsSet
    }

    /**
     * Returns an empty list, so this class adds no migrations of its own. Any change of version 24
     * has to be handled by migrations supplied elsewhere.
     */
    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations = mutableListOf<Migration>()
        return _autoMigrations
    }

    /**
     * Reading .value builds the DAO on the first call and returns that same instance on every
     * later call.
     */
    override fun savedTrackDao(): SavedTrackDao = _savedTrackDao.value

    /**
     * Returns the shared banked-track DAO, creating it on the first call.
     */
    override fun bankedTrackDao(): BankedTrackDao = _bankedTrackDao.value

    /**
     * Returns the shared logged-track DAO, creating it on the first call.
     */
    override fun loggedTrackDao(): LoggedTrackDao = _loggedTrackDao.value
}

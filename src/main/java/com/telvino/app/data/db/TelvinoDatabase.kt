/*
 * Room database declaration listing seven entities at schema version 24 and exposing three DAOs.
 * get returns one instance per process. files lists the main file and its side files, and
 * closeAndReset closes that instance so that the next get builds a fresh one.
 */
package com.telvino.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.io.File

/**
 * Base de l'app : la session de planification, la banque de traces et le journal.
 * Une seule instance par processus, obtenue par [get].
 */
@Database(
    entities = [
        SavedTrackEntity::class,
        BankedTrackEntity::class,
        LoggedTrackEntity::class,
        LoggedTrackDayEntity::class,
        LoggedTrackDayPaceEntity::class,
        LoggedTrackTagEntity::class,
        LoggedTrackPhotoEntity::class,
    ],
    version = 24,
)
abstract class TelvinoDatabase : RoomDatabase() {
    abstract fun savedTrackDao(): SavedTrackDao

    abstract fun bankedTrackDao(): BankedTrackDao

    abstract fun loggedTrackDao(): LoggedTrackDao

    companion object {
        /** Nom du fichier de la base dans le dossier des bases de l'app. */
        const val DB_NAME = "telvino.db"

        /**
         * Volatile lets the unlocked first read in get see an instance that another thread
         * published.
         */
        @Volatile
        private var instance: TelvinoDatabase? = null

        fun get(context: Context): TelvinoDatabase =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two racing threads from each
                // building a database.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    TelvinoDatabase::class.java,
                    DB_NAME,
                ).build().also { instance = it }
            }

        /** Le fichier de la base et ses fichiers annexes (journal, WAL), qu'ils existent ou non. */
        fun files(context: Context): List<File> {
            val database = context.getDatabasePath(DB_NAME)
            // The empty suffix gives the main file. The others name SQLite's side files, which may
            // not exist.
            return listOf("", "-wal", "-shm", "-journal").map { File(database.path + it) }
        }

        /** Ferme la base ; le prochain [get] la rouvre (restauration, tests). */
        fun closeAndReset() {
            // This locks on the same companion as get, so a reset cannot interleave with a build.
            synchronized(this) {
                instance?.close()
                instance = null
            }
        }
    }
}

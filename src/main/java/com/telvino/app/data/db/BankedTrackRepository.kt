/*
 * Keeps planned tracks as pairs of a banked_track row and a GPX file under the app's files
 * directory, named after the row id. save writes the file first, on the IO dispatcher, and only
 * then the row, so a row is stored only once writeGpx has returned. open reads the row and then
 * the file it names. delete removes the row before the file. The only state shared by these calls
 * is the application context and the DAO taken from the database singleton.
 */
package com.telvino.app.data.db

import android.content.Context
import com.telvino.app.data.gpx.TrackStats
import com.telvino.app.data.gpx.TrackStatsParameters
import com.telvino.app.data.model.HikeTrack
import com.telvino.app.data.model.TelvinoPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

/** La banque des traces planifiées : une ligne `banked_track` et un fichier GPX par trace. */
class BankedTrackRepository(context: Context) {

    /**
     * Holding the application context rather than the caller's means the repository does not keep
     * an activity alive.
     */
    internal val context: Context = context.applicationContext
    internal val dao = TelvinoDatabase.get(context).bankedTrackDao()

    data class OpenedTrack(
        val track: HikeTrack,
        val telvinoPoints: List<TelvinoPoint>,
    )

    /**
     * Range la trace sous [id] (remplace la trace de même id) ou, sans id, sous un nouvel id ;
     * rend l'id.
     */
    suspend fun save(
        id: String?,
        name: String,
        track: HikeTrack,
        bivouacs: List<TelvinoPoint>,
        stats: TrackStats,
    ): String {
        // A null id mints a random UUID, so each call without an id creates a new entry. Passing
        // an existing id reuses the same file name, so that track's GPX and row are overwritten.
        val bankedId = id ?: UUID.randomUUID().toString()
        // The path is relative, for example banked_gpx/<id>.gpx. open and delete resolve it
        // against the app's files directory.
        val path = "$DIR/$bankedId.gpx"
        withContext(Dispatchers.IO) { writeGpx(context, path, track.copy(name = name)) }
        dao.save(
            BankedTrackEntity(
                id = bankedId,
                name = name,
                gpxFilePath = path,
                telvinoTrackPointIndices = bivouacs.toIndicesCsv(),
                distanceMeters = stats.distanceMeters,
                elevationGainMeters = stats.elevationGainMeters,
                elevationLossMeters = stats.elevationLossMeters,
                estimatedDurationMinutes = stats.estimatedDurationMinutes,
                savedAt = System.currentTimeMillis(),
                statsVersion = TrackStatsParameters.ALGORITHM_VERSION,
                elevationAvailable = stats.elevationAvailable,
            ),
        )
        return bankedId
    }

    /** Les traces de la banque, la plus récemment enregistrée d'abord. */
    suspend fun list(): List<BankedTrackEntity> = dao.list()

    /** La trace et ses telvinos, ou null si l'id est inconnu. */
    suspend fun open(id: String): OpenedTrack? {
        // An unknown id returns null before any file is read.
        val entity = dao.get(id) ?: return null
        return withContext(Dispatchers.IO) {
            val track = readGpx(context, entity.gpxFilePath).copy(name = entity.name)
            OpenedTrack(track, telvinoPointsOf(entity.telvinoTrackPointIndices, track))
        }
    }

    suspend fun rename(id: String, name: String) {
        // banked_track has no child rows, so saving the renamed copy over the row loses nothing.
        dao.get(id)?.let { dao.save(it.copy(name = name)) }
    }

    suspend fun delete(id: String) {
        // The row is read first so its file path is still known after the row is gone. The Boolean
        // returned by File.delete is not checked.
        val entity = dao.get(id) ?: return
        dao.delete(id)
        withContext(Dispatchers.IO) { File(context.filesDir, entity.gpxFilePath).delete() }
    }

    private companion object {
        const val DIR = "banked_gpx"
    }
}

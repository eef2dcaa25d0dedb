/*
 * Saves and restores one planning session across launches. The track goes to a GPX file under the
 * app's files directory, and a single database row holds the track name, that file's relative
 * path, the telvino point indices as CSV and the banked id. save writes the file before the row,
 * loadLast reads the row before parsing the file at the stored path, and clear deletes the row
 * before the file. All file work runs on Dispatchers.IO.
 */
package com.telvino.app.data.db

import android.content.Context
import com.telvino.app.data.gpx.GpxParser
import com.telvino.app.data.gpx.GpxWriter
import com.telvino.app.data.model.HikeTrack
import com.telvino.app.data.model.TelvinoPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/**
 * La session de planification en cours : une seule ligne `saved_track` et son fichier GPX, pour
 * la retrouver au prochain lancement.
 */
class SavedTrackRepository(context: Context) {

    /**
     * The application context is kept so the repository never holds on to an activity or service
     * context.
     */
    private val context = context.applicationContext
    private val dao = TelvinoDatabase.get(context).savedTrackDao()

    data class RestoredSession(
        val track: HikeTrack,
        val telvinoPoints: List<TelvinoPoint>,
        val bankedId: String?,
    )

    /** La session enregistrée, ou null s'il n'y en a pas. Lève une exception si son GPX est illisible. */
    suspend fun loadLast(): RestoredSession? {
        val entity = dao.get() ?: return null
        return withContext(Dispatchers.IO) {
            // The name stored in the row replaces whatever name the parser read. A missing or
            // unreadable file makes the parse throw, and the exception reaches the caller.
            val track = readGpx(context, entity.gpxFilePath).copy(name = entity.trackName)
            // Telvino ids are not stored, so each load gives new UUIDs. Indices outside the parsed
            // track are dropped, and an empty CSV yields no telvinos.
            RestoredSession(track, telvinoPointsOf(entity.telvinoTrackPointIndices, track), entity.bankedId)
        }
    }

    suspend fun save(track: HikeTrack, telvinoPoints: List<TelvinoPoint>, bankedId: String?) {
        // Every save uses the same relative path, so it overwrites the previous session's GPX.
        withContext(Dispatchers.IO) { writeGpx(context, SESSION_GPX, track) }
        dao.save(SavedTrackEntity(trackName = track.name, gpxFilePath = SESSION_GPX, telvinoTrackPointIndices = telvinoPoints.toIndicesCsv(), bankedId = bankedId))
    }

    suspend fun clear() {
        dao.clear()
        // A missing file is not an error here, because File.delete then just returns false.
        withContext(Dispatchers.IO) { File(context.filesDir, SESSION_GPX).delete() }
    }

    private companion object {
        const val SESSION_GPX = "session/current.gpx"
    }
}

/** Les index de points des telvinos, en CSV (`"12,40"`). */
internal fun List<TelvinoPoint>.toIndicesCsv(): String = joinToString(",") { it.trackPointIndex.toString() }

/** Telvinos relus d'un CSV d'index, avec de nouveaux identifiants ; les index hors de la trace sont écartés. */
internal fun telvinoPointsOf(csv: String, track: HikeTrack): List<TelvinoPoint> =
    csv.split(',')
        .mapNotNull { it.trim().toIntOrNull() }
        .filter { it in track.points.indices }
        .map { TelvinoPoint(UUID.randomUUID().toString(), it) }

/** Lit un GPX rangé sous le dossier des fichiers de l'app. */
internal fun readGpx(context: Context, relativePath: String): HikeTrack =
    File(context.filesDir, relativePath).inputStream().use(GpxParser::parse)

/** Écrit [track] en GPX sous le dossier des fichiers de l'app. */
internal fun writeGpx(context: Context, relativePath: String, track: HikeTrack) {
    // The whole GPX document is built in memory, so writeAtomically only ever receives complete
    // bytes.
    val bytes = ByteArrayOutputStream().also { GpxWriter.write(track, it) }.toByteArray()
    writeAtomically(File(context.filesDir, relativePath), bytes)
}

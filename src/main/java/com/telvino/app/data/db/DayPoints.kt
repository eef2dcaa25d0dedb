package com.telvino.app.data.db

import android.content.Context
import android.util.Log
import com.telvino.app.data.gpx.GpxParser
import com.telvino.app.data.model.TrackPoint
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.nio.charset.StandardCharsets

/**
 * Accès aux points d'un jour de parcours à partir de son GPX brut canonique.
 * La plage de points du jour est appliquée sur la liste lue dans le fichier source.
 */
object DayPoints {

    private const val TAG = "DayPoints"

    /** Parse un GPX brut et en rend la plage de points correspondant au jour. */
    fun parse(rawGpx: String, day: LoggedTrackDayEntity): List<TrackPoint> =
        slice(parseAll(rawGpx), day)

    /**
     * Lit le fichier source canonique du jour dans le stockage privé de l'app et en rend la
     * plage de points.
     */
    fun read(context: Context, day: LoggedTrackDayEntity): List<TrackPoint> =
        slice(readFile(context, day.rawGpxFilePath), day)

    /**
     * Rend les points de plusieurs jours, en ne lisant et ne parsant chaque fichier canonique
     * qu'une seule fois par chemin. Résultat indexé comme [days].
     */
    fun readAll(context: Context, days: List<LoggedTrackDayEntity>): List<List<TrackPoint>> {
        // Cache scoped to this call: days that share a source file read and parse it once.
        val pointsByFile = LinkedHashMap<String, List<TrackPoint>>()
        return days.map { day ->
            val points = pointsByFile.getOrPut(day.rawGpxFilePath) {
                readFile(context, day.rawGpxFilePath)
            }
            slice(points, day)
        }
    }

    /** Parse un fichier GPX canonique du stockage privé : tous les points de la trace source. */
    private fun readFile(context: Context, relativePath: String): List<TrackPoint> =
        FileInputStream(LoggedTrackGpxStore.resolve(context, relativePath)).use { input ->
            GpxParser.parse(input).points
        }

    /** Applique la plage `[firstPointIndex, lastPointIndex]` aux points bruts du fichier. */
    fun slice(
        filePoints: List<TrackPoint>,
        day: LoggedTrackDayEntity,
    ): List<TrackPoint> {
        val first = day.firstPointIndex
        val last = day.lastPointIndex
        // No bounds means the day covers the whole file; the parsed list is returned as is, not
        // copied.
        if (first == null && last == null) return filePoints
        // A single bound, or a range outside the file, yields an empty list rather than an
        // exception. With 10 points, [3, 12] gives nothing.
        if (first == null || last == null || first < 0 || last < first || last > filePoints.lastIndex) {
            Log.w(
                TAG,
                "Jour ${day.id} (${day.trackId}) : plage [$first, $last] invalide pour " +
                    "${filePoints.size} point(s), aucun point rendu",
            )
            return emptyList()
        }
        // subList excludes its end, so last + 1 keeps the last point: [2, 4] gives points 2, 3, 4.
        // toList() makes a copy instead of a view.
        return filePoints.subList(first, last + 1).toList()
    }

    /** Parse un GPX brut donné en texte : tous les points de la trace. */
    private fun parseAll(rawGpx: String): List<TrackPoint> =
        ByteArrayInputStream(rawGpx.toByteArray(StandardCharsets.UTF_8)).use { input ->
            GpxParser.parse(input).points
        }
}

/*
 * Opens the chosen URI through the content resolver, parses it as GPX, and returns the parsed
 * track paired with statistics computed from its points.
 */
package com.telvino.app.gpximport

import android.content.ContentResolver
import android.net.Uri
import com.telvino.app.data.gpx.GpxParser
import com.telvino.app.data.gpx.TrackStats
import com.telvino.app.data.model.HikeTrack
import java.io.IOException

internal suspend inline fun GpxImportViewModel.importGpxFile(
    resolver: ContentResolver,
    uri: Uri,
): Pair<HikeTrack, TrackStats> {
    // If openInputStream returns null, this throws an IOException, and use closes the stream once
    // parsing finishes or fails.
    val parsedTrack = resolver.openInputStream(uri)?.use(GpxParser::parse)
        ?: throw IOException("Impossible d'ouvrir le fichier sélectionné")
    val totalStats = computeTotalStats(parsedTrack.points, emptyList())
    return parsedTrack to totalStats
}

/*
 * Serialises a HikeTrack with jpx as one track containing one segment, in point order, and writes
 * it with two-space indentation to the given stream.
 */
package com.telvino.app.data.gpx

import com.telvino.app.data.model.HikeTrack
import io.jenetics.jpx.GPX
import java.io.OutputStream

/**
 * Écriture d'un tracé en GPX (jpx) : une trace d'un seul segment portant le nom du tracé ; chaque
 * point avec son altitude et son heure quand il les a. [GpxParser.parse] le relit à l'identique.
 */
object GpxWriter {
    fun write(track: HikeTrack, out: OutputStream) {
        val gpx = GPX.builder()
            .addTrack { trk ->
                track.name?.let(trk::name)
                trk.addSegment { segment ->
                    track.points.forEach { point ->
                        segment.addPoint { wpt ->
                            wpt.lat(point.latitude).lon(point.longitude)
                            // A point without elevation or time gets no ele or time element,
                            // rather than a zero value.
                            point.elevationMeters?.let(wpt::ele)
                            point.time?.let(wpt::time)
                        }
                    }
                }
            }
            .build()
        // Writes to the caller's stream, which this method does not close.
        GPX.Writer.of(GPX.Writer.Indent.SPACE2).write(gpx, out)
    }
}

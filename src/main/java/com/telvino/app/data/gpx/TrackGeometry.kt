/*
 * Finds the point nearest to a position by measuring the haversine distance to every point. The
 * cost is linear in track length, ties go to the first index, and an empty list gives -1.
 */
package com.telvino.app.data.gpx

import com.telvino.app.data.model.TrackPoint

/** Géométrie d'un tracé. */
object TrackGeometry {
    /** Indice du point du tracé le plus proche de la position donnée ; -1 sans point. */
    fun nearestPointIndex(points: List<TrackPoint>, latitude: Double, longitude: Double): Int =
        points.indices.minByOrNull {
            GeoMath.haversineMeters(points[it].latitude, points[it].longitude, latitude, longitude)
        } ?: -1
}

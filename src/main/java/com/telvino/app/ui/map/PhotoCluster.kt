/*
 * Pairs a list of logged track photos with one shared map position.
 */
package com.telvino.app.ui.map

import com.telvino.app.data.db.LoggedTrackPhotoEntity
import org.osmdroid.util.GeoPoint

internal data class PhotoCluster(
    val photos: List<LoggedTrackPhotoEntity>,
    val position: GeoPoint,
)

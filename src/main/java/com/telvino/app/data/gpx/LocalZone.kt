package com.telvino.app.data.gpx

import com.telvino.app.data.model.TrackPoint
import com.telvino.app.thirdparty.timezonemapper.TimezoneMapper
import java.time.DateTimeException
import java.time.ZoneId

/**
 * Fuseau horaire local des observations.
 *
 * Le fuseau se lit dans les coordonnées du point, pas dans le fuseau de
 * l'appareil.
 */
object LocalZone {
    /**
     * Fuseau du lieu où le point a été pris, à partir de sa latitude et de sa longitude.
     */
    fun forPoint(point: TrackPoint): ZoneId = forCoordinates(point.latitude, point.longitude)

    /**
     * De même à partir de coordonnées.
     *
     * Une erreur du mapper ([TimezoneMapper] peut lever une RuntimeException),
     * un identifiant vide ou un fuseau inconnu deviennent le fuseau par défaut
     * de l'appareil.
     */
    internal fun forCoordinates(latitude: Double, longitude: Double): ZoneId {
        // Mapper failures become null so they take the same fallback as an empty id.
        val timezoneId = try {
            TimezoneMapper.latLngToTimezoneString(latitude, longitude)
        } catch (e: RuntimeException) {
            null
        }
        if (timezoneId.isNullOrEmpty()) return ZoneId.systemDefault()
        return try {
            ZoneId.of(timezoneId)
        } catch (e: DateTimeException) {
            ZoneId.systemDefault()
        }
    }
}

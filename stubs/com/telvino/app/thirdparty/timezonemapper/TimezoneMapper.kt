// Stand-in for the vendored offline TimezoneMapper (latitude/longitude to IANA time-zone id),
// which can't be had: it hands on to net.iakovlev:timeshape, whose engine is built once, lazily.
package com.telvino.app.thirdparty.timezonemapper

import net.iakovlev.timeshape.TimeZoneEngine

object TimezoneMapper {
    private val engine by lazy { TimeZoneEngine.initialize() }

    /** Fuseau du lieu, ou "" hors de toute zone connue. */
    @JvmStatic
    fun latLngToTimezoneString(lat: Double, lng: Double): String =
        engine.query(lat, lng).map { it.id }.orElse("")
}

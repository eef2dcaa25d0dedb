package com.telvino.app.data.gpx

import android.text.Html
import com.telvino.app.data.model.HikeTrack
import com.telvino.app.data.model.TrackPoint
import io.jenetics.jpx.GPX
import io.jenetics.jpx.WayPoint
import java.io.InputStream
import java.util.Optional

/**
 * Lecture d'un fichier GPX (jpx, en mode tolérant) après retrait des blocs `<extensions>`.
 *
 * Points : ceux des traces, segment après segment, dans l'ordre du fichier ; à défaut ceux des
 * routes, puis les waypoints. Nom : celui des métadonnées, sinon de la première trace ou route.
 * Lève une exception sur un fichier illisible.
 */
object GpxParser {
    fun parse(input: InputStream): HikeTrack {
        val xml = stripExtensionsBlocks(input.readBytes().toString(Charsets.UTF_8))
        val gpx = GPX.Reader.of(GPX.Reader.Mode.LENIENT).fromString(xml)
        val trackPoints = gpx.tracks.flatMap { it.segments }.flatMap { it.points }
        val wayPoints = trackPoints.ifEmpty { gpx.routes.flatMap { it.points } }.ifEmpty { gpx.wayPoints }
        val name = gpx.metadata.orNull()?.name?.orNull()
            ?: gpx.tracks.firstOrNull()?.name?.orNull()
            ?: gpx.routes.firstOrNull()?.name?.orNull()
        return HikeTrack(name?.let(::decodeEntities), wayPoints.map(::toTrackPoint))
    }

    private fun toTrackPoint(point: WayPoint): TrackPoint = TrackPoint(
        latitude = point.latitude.toDegrees(),
        longitude = point.longitude.toDegrees(),
        elevationMeters = point.elevation.orNull()?.toDouble(),
        time = point.time.orNull(),
    )
}

/** `Optional` → nullable idiomatique. */
private fun <T> Optional<T>.orNull(): T? = orElse(null)

/**
 * Décodage des entités XML/HTML dans un texte, via `Html.fromHtml` en
 * mode `FROM_HTML_MODE_LEGACY`.
 */
private fun decodeEntities(text: String): String =
    Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString()

/**
 * Supprime les blocs `<extensions>...</extensions>` GPX, parfois
 * non fermés.
 *
 * Les blocs auto-fermants `<extensions/>` sont retirés. Une ouverture sans
 * fermant dans la suite du document est laissée telle quelle, et plus
 * aucun fermant n'est cherché ensuite.
 */
fun stripExtensionsBlocks(xml: String): String {
    val builder = StringBuilder(xml.length)
    var i = 0
    var closingMayFollow = true
    while (true) {
        val start = xml.indexOf("<extensions", i)
        if (start < 0) break
        // Position juste après "<extensions".
        var end = start + 11
        val next = xml.getOrNull(end)
        if (next != '>' && next != '/' && (next == null || !next.isWhitespace())) {
            // Autre balise dont le nom commence par "extensions" : recopiée.
            builder.append(xml, i, end)
        } else {
            end = xml.indexOf('>', start)
            // No '>' remains, so everything from i is copied unchanged after the loop.
            if (end < 0) break
            if (xml[end - 1] == '/') {
                builder.append(xml, i, start)
                i = end + 1
                continue
            }
            // Once one opening has no closing, no later opening can have one either, so the search
            // is skipped.
            val close = if (closingMayFollow) xml.indexOf("</extensions>", end + 1) else -1
            if (close >= 0) {
                builder.append(xml, i, start)
                // 13 is the length of "</extensions>"; "<a><extensions><x/></extensions></a>"
                // becomes "<a></a>".
                i = close + 13
                continue
            }
            end++
            builder.append(xml, i, end)
            closingMayFollow = false
        }
        i = end
    }
    return builder.append(xml, i, xml.length).toString()
}

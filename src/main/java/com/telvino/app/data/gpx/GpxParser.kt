package com.telvino.app.data.gpx

import android.text.Html
import java.util.Optional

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

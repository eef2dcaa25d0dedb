/*
 * Builds display text in which each range returned by findBulletPrefixes becomes a space, bullet
 * and space, copying the text between ranges unchanged, then pairs it with BulletOffsetMapping
 * built from those ranges and the display index where each bullet starts.
 */
package com.telvino.app.ui.journal

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Displays each bullet prefix as " • " without changing the stored text. */
object BulletVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val source = text.text
        val prefixes = findBulletPrefixes(source)
        // With no prefixes the input AnnotatedString is returned as is, so its spans survive.
        if (prefixes.isEmpty()) return TransformedText(text, OffsetMapping.Identity)
        val display = StringBuilder()
        val displayStarts = IntArray(prefixes.size)
        var cursor = 0
        prefixes.forEachIndexed { index, range ->
            display.append(source, cursor, range.first)
            // Entry i matches range i, so the mapping can relate each bullet back to its source
            // range.
            displayStarts[index] = display.length
            display.append(" \u2022 ")
            // Ranges are inclusive, so copying resumes after last; for "- a" with range 0..1 the
            // display becomes " • a".
            cursor = range.last + 1
        }
        display.append(source, cursor, source.length)
        val offsetMapping = BulletOffsetMapping(prefixes, displayStarts)
        return TransformedText(
            AnnotatedString(display.toString()),
            offsetMapping,
        )
    }
}

/*
 * Finds stored bullet markers at line starts and maps cursor offsets between the stored note and
 * the displayed note, where each two-character marker appears as a three-character bullet. The
 * ranges from findBulletPrefixes become the prefixes of BulletOffsetMapping, paired by index with
 * displayStarts.
 */
package com.telvino.app.ui.journal

import androidx.compose.ui.text.input.OffsetMapping

/** Marque de puce rangée dans la note, en début de ligne ; affichée « • » (BulletVisualTransformation). */
internal const val BULLET_PREFIX = "- "

/**
 * Width of a displayed bullet, one more than the two-character BULLET_PREFIX.
 */
private const val DISPLAYED_BULLET_LENGTH = 3

/** Les marques de puce de [text], une par début de ligne qui en porte, bornes incluses et croissantes. */
internal fun findBulletPrefixes(text: String): List<IntRange> {
    val prefixes = mutableListOf<IntRange>()
    var lineStart = 0
    // The test is <= so that text.length is still checked, as the start of an empty last line
    // after a trailing newline. startsWith fails there, so nothing is added.
    while (lineStart <= text.length) {
        if (text.startsWith(BULLET_PREFIX, lineStart)) prefixes += lineStart until lineStart + BULLET_PREFIX.length
        val next = text.indexOf('\n', lineStart)
        if (next < 0) break
        lineStart = next + 1
    }
    return prefixes
}

/**
 * Décalages entre la note rangée et la note affichée, chaque marque [prefixes] devenant une puce
 * de trois caractères qui commence à [displayStarts] dans le texte affiché. Un curseur dans une
 * marque passe après sa puce.
 */
internal class BulletOffsetMapping(
    private val prefixes: List<IntRange>,
    private val displayStarts: IntArray,
) : OffsetMapping {
    override fun originalToTransformed(offset: Int): Int {
        // Example with prefixes [0..1] and displayStarts [0]: original 0 maps to 0, original 1
        // (inside the marker) maps to 3, and original 5 maps to 0+3+5-1-1 = 6.
        val i = prefixes.indexOfLast { it.first <= offset }
        if (i < 0) return offset
        val prefix = prefixes[i]
        return when {
            offset == prefix.first -> displayStarts[i]
            offset <= prefix.last -> displayStarts[i] + DISPLAYED_BULLET_LENGTH
            else -> displayStarts[i] + DISPLAYED_BULLET_LENGTH + offset - prefix.last - 1
        }
    }

    override fun transformedToOriginal(offset: Int): Int {
        // With the same data, transformed 1 or 2 maps to 2 and transformed 6 maps to 2+6-3 = 5,
        // which inverts the mapping above.
        val i = displayStarts.indexOfLast { it <= offset }
        if (i < 0) return offset
        val prefix = prefixes[i]
        val bulletEnd = displayStarts[i] + DISPLAYED_BULLET_LENGTH
        return when {
            offset == displayStarts[i] -> prefix.first
            offset < bulletEnd -> prefix.last + 1
            else -> prefix.last + 1 + offset - bulletEnd
        }
    }
}

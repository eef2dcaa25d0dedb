/*
 * Checks BulletVisualTransformation. A "- " at the start of a line shows as " • ", a dash inside a
 * line stays as it is, and cursor offsets map both ways between stored and shown text.
 */
package com.telvino.app.journal

import androidx.compose.ui.text.AnnotatedString
import com.telvino.app.ui.journal.BulletVisualTransformation
import org.junit.Assert.assertEquals
import org.junit.Test

class BulletNoteTest {
    @Test
    fun bulletLinesShowAsDotsAndTheCursorMapsBothWays() {
        val stored = "- eau\nx - y\n- pain"
        val shown = BulletVisualTransformation.filter(AnnotatedString(stored))
        assertEquals(" \u2022 eau\nx - y\n \u2022 pain", shown.text.text)
        val mapping = shown.offsetMapping
        // Before a bullet, inside its marker, after it, on a plain line, at the end.
        assertEquals(listOf(0, 3, 3, 4, 8, 13, 20), listOf(0, 1, 2, 3, 7, 12, 18).map(mapping::originalToTransformed))
        // Offsets inside a marker, or on its bullet, go to the end of the stored "- "; transformed
        // 14 is the second bullet, and it maps to 14.
        assertEquals(listOf(0, 2, 2, 2, 7, 12, 14, 18), listOf(0, 1, 2, 3, 8, 13, 14, 20).map(mapping::transformedToOriginal))
    }
}

package com.telvino.app.ui.journal

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Brings the bottom band of the Note field, [cursorBandPx] tall, into view when the
 * field is focused and the caret sits at the end of the text (trailing whitespace ignored).
 *
 * No-op if unfocused, the field has no measured height yet, or the caret is mid-content.
 */
internal suspend fun scrollNoteIntoView(
    noteVisibility: BringIntoViewRequester,
    cursorBandPx: Float,
    noteFocused: MutableState<Boolean>,
    noteHeightPx: MutableIntState,
    draftNote: MutableState<TextFieldValue>,
) {
    if (!noteFocused.value) return
    if (noteHeightPx.value == 0) return
    val selection = draftNote.value.selection
    val text = draftNote.value.text
    // Trailing whitespace doesn't count: for "hike\n\n", a caret at 4, 5 or 6 passes.
    if (selection.end < text.trimEnd().length) return

    // Clamped at 0: height 40 with a 120 band gives top 0, so the whole field is requested.
    val bandTop = (noteHeightPx.value - cursorBandPx).coerceAtLeast(0f)
    noteVisibility.bringIntoView(Rect(0f, bandTop, 1f, noteHeightPx.value.toFloat()))
}

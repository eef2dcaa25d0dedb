package com.telvino.app.ui.journal

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState

/**
 * Brings [tagFieldVisibility] into view if the tag field is focused.
 */
internal suspend fun scrollTagFieldIntoView(
    tagFieldVisibility: BringIntoViewRequester,
    tagFieldFocused: MutableState<Boolean>,
) {
    if (!tagFieldFocused.value) return

    // The whole field's bounds are requested, unlike the note's bottom band only.
    tagFieldVisibility.bringIntoView()
}

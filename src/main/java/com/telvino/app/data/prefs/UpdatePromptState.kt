package com.telvino.app.data.prefs

/**
 * Stored update prompt state.
 *
 * [lastPromptedVersionCode]: the versionCode the prompt was last shown for, or null if never shown.
 * [dismissedForever]: when true, the prompt is never shown again.
 */
data class UpdatePromptState(
    val lastPromptedVersionCode: Int? = null,
    val dismissedForever: Boolean = false,
)

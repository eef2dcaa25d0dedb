package com.telvino.app.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.updatePromptsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = UPDATE_PROMPTS_DATASTORE_NAME,
)

private const val UPDATE_PROMPTS_DATASTORE_NAME = "telvino_update_prompts"

/**
 * Pure helper: decide whether to show the update prompt.
 *
 * Returns true when all of:
 *   - conditionMet is true (caller pre-computed)
 *   - state.dismissedForever is false
 *   - state.lastPromptedVersionCode is null OR != currentVersionCode
 */
fun shouldShowUpdatePrompt(
    currentVersionCode: Int,
    state: UpdatePromptState,
    conditionMet: Boolean,
): Boolean {
    if (!conditionMet) return false
    // Permanent dismissal wins over any version change.
    if (state.dismissedForever) return false
    // Never prompted means show. Otherwise show only for a new version code: last 41 and current
    // 42 shows, 42 and 42 does not.
    val last = state.lastPromptedVersionCode ?: return true
    return last != currentVersionCode
}

package com.telvino.app.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal val Context.updatePromptsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = UPDATE_PROMPTS_DATASTORE_NAME,
)

private const val UPDATE_PROMPTS_DATASTORE_NAME = "telvino_update_prompts"

private val LAST_PROMPTED_VERSION_CODE = intPreferencesKey("last_prompted_version_code")

private val DISMISSED_FOREVER = booleanPreferencesKey("dismissed_forever")

/** L'état enregistré de l'invite de mise à jour. */
val Context.updatePromptState: Flow<UpdatePromptState>
    get() = updatePromptsDataStore.data.map {
        UpdatePromptState(it[LAST_PROMPTED_VERSION_CODE], it[DISMISSED_FOREVER] ?: false)
    }

/** « Plus tard » : l'invite a été montrée pour [versionCode]. */
suspend fun Context.markUpdatePromptShown(versionCode: Int) {
    updatePromptsDataStore.edit { it[LAST_PROMPTED_VERSION_CODE] = versionCode }
}

/** « Jamais » : l'invite ne revient plus. */
suspend fun Context.dismissUpdatePromptForever() {
    updatePromptsDataStore.edit { it[DISMISSED_FOREVER] = true }
}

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

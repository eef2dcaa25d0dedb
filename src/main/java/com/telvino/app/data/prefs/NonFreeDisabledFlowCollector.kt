/*
 * Reads NON_FREE_DISABLED from each snapshot and forwards it, falling back to false when the key
 * is absent.
 */
package com.telvino.app.data.prefs

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class NonFreeDisabledFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = collector.emit(value[SettingsPreferences.Keys.NON_FREE_DISABLED] ?: false)
}

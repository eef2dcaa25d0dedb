/*
 * Forwards the LAST_BACKUP_AT entry of each preference snapshot, or null when that key has never
 * been set.
 */
package com.telvino.app.data.prefs

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class LastBackupAtFlowCollector(
    private val collector: FlowCollector<Long?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = collector.emit(value[SettingsPreferences.Keys.LAST_BACKUP_AT])
}

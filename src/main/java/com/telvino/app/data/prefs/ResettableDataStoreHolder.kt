package com.telvino.app.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * A resettable DataStore singleton holder. Allows clearing the cached instance
 * together with the scope it runs in.
 */
class ResettableDataStoreHolder(private val fileName: String) {
    @Volatile
    private var instance: DataStore<Preferences>? = null

    @Volatile
    private var scope: CoroutineScope? = null

    fun getInstance(context: Context): DataStore<Preferences> {
        // Double-checked locking; @Volatile lets the unlocked read see a fully published instance.
        return instance ?: synchronized(this) {
            instance ?: run {
                // SupervisorJob keeps one failed child from cancelling the scope; IO suits file
                // access.
                val newScope = CoroutineScope(
                    SupervisorJob() + Dispatchers.IO
                )
                scope = newScope
                PreferenceDataStoreFactory.create(
                    scope = newScope,
                    produceFile = {
                        context.applicationContext.preferencesDataStoreFile(fileName)
                    },
                ).also { instance = it }
            }
        }
    }

    /** Cancel the scope and clear the cached instance so the next getInstance() creates fresh. */
    fun reset() {
        synchronized(this) {
            // Cancelling ends the old store, so a new one may open the same file.
            scope?.cancel()
            scope = null
            instance = null
        }
    }
}

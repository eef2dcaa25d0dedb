package com.telvino.app.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

/**
 * A resettable DataStore singleton holder. Allows clearing the cached instance
 * together with the scope it runs in.
 */
class ResettableDataStoreHolder(private val fileName: String) {
    @Volatile
    private var instance: DataStore<Preferences>? = null

    @Volatile
    private var scope: kotlinx.coroutines.CoroutineScope? = null

    fun getInstance(context: Context): DataStore<Preferences> {
        // Double-checked locking; @Volatile lets the unlocked read see a fully published instance.
        return instance ?: synchronized(this) {
            instance ?: run {
                // SupervisorJob keeps one failed child from cancelling the scope; IO suits file
                // access.
                val newScope = kotlinx.coroutines.CoroutineScope(
                    kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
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
        val old = synchronized(this) {
            scope.also {
                scope = null
                instance = null
            }
        }
        // The old store releases its file only once its scope has ended, so a new one may open the
        // same file only after this wait.
        old?.let { runBlocking { it.coroutineContext.job.cancelAndJoin() } }
    }
}

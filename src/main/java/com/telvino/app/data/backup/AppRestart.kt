package com.telvino.app.data.backup

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity

/** Redémarre l'app à chaud via `Activity.recreate()`. */
object AppRestart {
    /**
     * Clear the host Activity's ViewModelStore then recreate() it.
     *
     * Fail-fast si appelé hors d'un ComponentActivity.
     */
    fun refresh(context: Context) {
        val activity = findComponentActivity(context) ?: error(
            "AppRestart.refresh() appelé hors d'un ComponentActivity : $context"
        )
        // recreate() carries the ViewModelStore over to the new instance, so clearing it first
        // forces fresh ViewModels.
        activity.viewModelStore.clear()
        activity.recreate()
    }

    /**
     * Walk the ContextWrapper chain to find the host ComponentActivity.
     */
    private fun findComponentActivity(context: Context): ComponentActivity? {
        var current: Context = context
        while (current !is ComponentActivity) {
            // A base context that is not a ContextWrapper ends the walk with null.
            current = (current as? ContextWrapper ?: return null).baseContext
        }
        return current
    }
}

/*
 * Suspending predicate: true only for a lifecycle state at or above RESUMED.
 */
package com.telvino.app.ui.gpximport

import androidx.lifecycle.Lifecycle

internal class IsResumedCheck : suspend (Lifecycle.State) -> Boolean {
    override suspend fun invoke(state: Lifecycle.State): Boolean =
        state.isAtLeast(Lifecycle.State.RESUMED)
}

package com.telvino.app.ui.journal

import androidx.compose.runtime.DisposableEffectResult

/** Dispose handler that does nothing. */
class NoOpDisposable : DisposableEffectResult {
    /**
     * Nothing to undo when the effect leaves composition.
     */
    override fun dispose() {}
}

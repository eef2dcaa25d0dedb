package com.telvino.app.ui.journal

import androidx.compose.runtime.DisposableEffectResult

/** Dispose handler that does nothing. */
class ImmersiveBlackWindowDisposable1 : DisposableEffectResult {
    /**
     * Nothing to undo when the effect leaves composition.
     */
    override fun dispose() {}
}

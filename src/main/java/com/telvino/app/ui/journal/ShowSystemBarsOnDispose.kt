/*
 * Shows the system bars again when ImmersiveBlackWindow's effect ends. It is that effect's result
 * and holds the insets controller of the viewer's dialog window.
 */
package com.telvino.app.ui.journal

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Re-shows the system bars when the viewer closes. */
class ShowSystemBarsOnDispose(
    private val controller: WindowInsetsControllerCompat,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so the system bars return however the viewer
     * closes.
     */
    override fun dispose() {
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}

/*
 * Progress within one phase, as items done out of total.
 */
package com.telvino.app.journal

data class PhotoOperationProgress(
    val phase: PhotoOperationPhase,
    val done: Int,
    val total: Int,
)

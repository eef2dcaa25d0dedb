/*
 * Clears the saved track through the same repository.clear() call as clearRestoredTrack.
 */
package com.telvino.app.gpximport

internal suspend inline fun GpxImportViewModel.clearSavedTrack() {
    repository.clear()
}

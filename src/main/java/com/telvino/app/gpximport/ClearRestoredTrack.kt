/*
 * Clears the stored track by delegating to the view model's repository.clear().
 */
package com.telvino.app.gpximport

internal suspend inline fun GpxImportViewModel.clearRestoredTrack() {
    repository.clear()
}

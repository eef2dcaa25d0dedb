/*
 * Deletes a bank entry by passing the target's id to bankRepository.delete.
 */
package com.telvino.app.gpximport

internal suspend inline fun GpxImportViewModel.deleteBankedTrack(target: DeleteTarget) {
    bankRepository.delete(target.id)
}

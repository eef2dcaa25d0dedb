/*
 * Renames a bank entry by forwarding the id and new name to bankRepository.rename.
 */
package com.telvino.app.gpximport

internal suspend inline fun GpxImportViewModel.renameBankedTrack(id: String, name: String) {
    bankRepository.rename(id, name)
}

/*
 * Opens a bank entry by id and returns the result of bankRepository.open unchanged.
 */
package com.telvino.app.gpximport

internal suspend inline fun GpxImportViewModel.openBankedTrack(id: String) =
    bankRepository.open(id)

/*
 * Returns whatever bankRepository.list() yields, and its return type is inferred from that call.
 */
package com.telvino.app.gpximport

internal suspend inline fun GpxImportViewModel.listBankedTraces() = bankRepository.list()

/*
 * Bundles a list of staged PendingPhotoAdd items with one PhotoAddReport.
 */
package com.telvino.app.data.db

data class StagedPhotoBatch(
    val staged: List<PendingPhotoAdd>,
    val report: PhotoAddReport,
)

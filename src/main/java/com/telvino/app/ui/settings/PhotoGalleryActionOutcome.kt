package com.telvino.app.ui.settings

/**
 * Suite à donner à un tap sur une action de la galerie photo.
 */
enum class PhotoGalleryActionOutcome {

    IGNORED,

    RUN,

    REQUEST_PERMISSION,

    EXPLAIN_BLOCKED
}

package com.telvino.app.data.db

/** Import préparé : la trace et ses journées. */
data class PreparedImport(
    val entity: LoggedTrackEntity,
    val days: List<PreparedDay>,
)

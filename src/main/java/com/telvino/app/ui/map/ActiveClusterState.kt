package com.telvino.app.ui.map

/**
 * Cluster de photos actuellement affiché, porté par un `var` simple plutôt qu'un `MutableState`
 * Compose.
 *
 * @property photoIds Ids des photos du groupe en cours, ou null si aucun.
 */
internal class ActiveClusterState(
    var photoIds: Set<Long>? = null,
)

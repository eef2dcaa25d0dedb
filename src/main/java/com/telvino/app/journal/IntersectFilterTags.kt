package com.telvino.app.journal

import com.telvino.app.data.db.SystemTag

/**
 * Intersects persisted filter tags with those still existing: the predefined system tags plus
 * the tags listed in the given map.
 */

internal fun intersectFilterTags(saved: Set<String>, tagsByTrackId: Map<String, List<String>>): Set<String> =
    saved.intersect(SystemTag.entries.map { it.value }.toSet() + tagsByTrackId.values.flatten())

package com.telvino.app.journal

// Keeps the track ids only while the flag is set, otherwise yields an empty set.
internal suspend fun trackIdsWithPhotos(
    trackIds: Set<String>,
    enabled: Boolean,
): Set<String> = if (enabled) trackIds else emptySet()

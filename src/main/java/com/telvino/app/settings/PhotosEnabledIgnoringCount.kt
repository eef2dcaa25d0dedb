/*
 * Passes the photos preference through unchanged, in the two-argument suspend form that combine
 * accepts.
 */
package com.telvino.app.settings

internal suspend fun photosEnabledIgnoringCount(
    enabled: Boolean,
    photoCount: Int,
): Boolean = enabled

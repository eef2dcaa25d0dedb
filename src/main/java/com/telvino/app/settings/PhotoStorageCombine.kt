package com.telvino.app.settings

internal suspend fun photoStorageCombine(
    exists: Boolean,
    count: Int,
): Boolean = run {
    exists
}

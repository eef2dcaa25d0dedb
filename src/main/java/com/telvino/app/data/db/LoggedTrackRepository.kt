package com.telvino.app.data.db

import java.util.concurrent.atomic.AtomicLong

/**
 * Shared atomic counter, so threads never get the same id: -1, -2, -3...
 */
private val pendingPhotoDisplayIds = AtomicLong(0)

// Negative ids keep pending photos apart from stored ones.
internal fun nextPendingPhotoDisplayId(): Long = -pendingPhotoDisplayIds.incrementAndGet()

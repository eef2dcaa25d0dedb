package com.telvino.app.journal

/**
 * Placement de photo en attente : index du point et position approximative ou non.
 */
internal data class PendingPosition(val pointIndex: Int, val approximate: Boolean)

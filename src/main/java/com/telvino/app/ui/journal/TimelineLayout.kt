package com.telvino.app.ui.journal

/** Dp sizing of the Timeline's vertical track ribbon. */
internal object TimelineLayout {
    /** Height of one minute of track, in dp. */
    const val MINUTE_HEIGHT_DP = 1.56f

    /** Minimum row heights, in dp. */
    const val PHASE_MIN_HEIGHT_DP = 48f     // phase row
    /**
     * A 30 dp pause row spans about 19 minutes of track at 1.56 dp per minute.
     */
    const val PAUSE_MIN_HEIGHT_DP = 30f     // pause row
    const val TELVINO_ROW_HEIGHT_DP = 48f   // telvino row
    /** Minimum height of a drawn interruption, in dp. */
    const val MIN_INTERRUPTION_HEIGHT_DP = 3f
}

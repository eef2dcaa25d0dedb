package com.telvino.app.data.prefs

import com.telvino.app.data.gpx.SpeedCalibration

// Picks the calibration that belongs to the active mode.
internal fun effectiveCalibration(
    mode: SpeedCalibrationMode,
    manual: SpeedCalibration,
    auto: SpeedCalibration,
    selection: SpeedCalibration
): SpeedCalibration =
    when (mode) {
        // Exhaustive when: adding a mode fails to compile until it is handled here.
        SpeedCalibrationMode.MANUAL -> manual
        SpeedCalibrationMode.AUTO -> auto
        SpeedCalibrationMode.SELECTION -> selection
    }

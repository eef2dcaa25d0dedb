/*
 * The chosen speed calibration source, stored by SettingsPreferences and fed into
 * activeCalibration.
 */
package com.telvino.app.data.prefs

enum class SpeedCalibrationMode {
    MANUAL,

    AUTO,

    SELECTION,
}

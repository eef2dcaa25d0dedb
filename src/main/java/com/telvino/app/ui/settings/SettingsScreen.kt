package com.telvino.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ImageSearch
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telvino.app.R

// ── Bouton photos manquantes ─────────────────────────────────────────────────

private val missingPhotosRow: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ImageSearch, contentDescription = null, Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.settings_missing_photos_row_label))
}

// ── Bouton Backup ────────────────────────────────────────────────────────────

private val backupButton: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.CloudUpload,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text(
        stringResource(R.string.settings_backup_button),
        maxLines = 1
    )
}

// ── Bouton Restaurer ─────────────────────────────────────────────────────────

private val restoreButton: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.CloudDownload,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text(
        stringResource(R.string.settings_restore_confirm_button),
        maxLines = 1
    )
}

// ── Icône chevron ────────────────────────────────────────────────────────────

private val keyboardArrowRightIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * Each top-level val is built once, so every caller gets the same lambda instance and nothing is
 * reallocated on recomposition. stringResource still runs inside the lambda, so the text follows
 * the current configuration, such as a locale change. The RowScope receiver matches a Button or
 * TextButton content slot.
 */
private val recompressOfferConfirmButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.settings_photo_recompress_offer_confirm_button))
}

private val recompressOfferDismissButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.settings_photo_recompress_offer_dismiss_button))
}

/**
 * With no receiver, this fits slots that do not run in a RowScope, such as a dialog title or text.
 */
private val recompressOfferTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_photo_recompress_offer_title))
}

private val recompressReportTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_photo_recompress_report_title))
}

private val recompressReportOk: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_ok_button))
}

/**
 * This has the same content as the other OK labels. Keeping them as separate vals lets one
 * dialog's button change without touching the rest.
 */
private val recompressErrorOk: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_ok_button))
}

private val recompressErrorTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_photo_recompress_error_title))
}

private val purgeConfirmTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_photo_purge_confirm_title))
}

/**
 * Uses the theme's error colour to set the purge confirmation apart from the plain cancel label.
 */
private val purgeConfirmButton: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.settings_photo_purge_confirm_button),
        color = MaterialTheme.colorScheme.error
    )
}

private val purgeCancelButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_cancel_button))
}

private val backupErrorTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_backup_error_title))
}

private val backupErrorOk: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_ok_button))
}

private val purgeErrorTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_photo_purge_error_title))
}

private val purgeErrorOk: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_ok_button))
}

private val recoveryReportTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_photo_recovery_report_title))
}

private val recoveryReportOk: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_ok_button))
}

private val recoveryErrorTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_photo_recovery_error_title))
}

private val recoveryErrorOk: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_ok_button))
}

/**
 * These are journal_ keys, so editing those resources also changes the text wherever else they are
 * shown.
 */
private val accessDeniedTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.journal_msg_photo_access_denied_title))
}

private val permissionBlockedMessage: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_photo_permission_blocked_message))
}

private val openSettingsButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.journal_msg_open_settings_button))
}

private val permissionCancelButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_cancel_button))
}

private val restoreConfirmTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_restore_confirm_title))
}

private val restoreConfirmMessage: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_restore_confirm_message))
}

/**
 * Uses the same string as the restore row button, but in the error colour, like the purge
 * confirmation.
 */
private val restoreConfirmButton: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.settings_restore_confirm_button),
        color = MaterialTheme.colorScheme.error
    )
}

private val restoreCancelButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_cancel_button))
}

private val restoreDoneTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_restore_done_title))
}

private val restoreDoneMessage: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_restore_done_message))
}

private val restoreDoneContinue: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.settings_restore_done_continue_button))
}

private val restoreVersionTooNewTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_restore_version_too_new_title))
}

private val versionTooNewOk: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_ok_button))
}

private val restoreErrorTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_restore_error_title))
}

private val restoreErrorOk: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_ok_button))
}

private val speedCalibrationChooseTracksButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.settings_speed_calibration_choose_tracks_button))
}

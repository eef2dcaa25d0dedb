/*
 * Builds the settings screen in Jetpack Compose as one scrolling column of sections. The sections
 * read SettingsViewModel flows through collectAsStateWithLifecycle and send user choices back
 * through callback objects built around the model. SettingsScreen keeps three pieces of local UI
 * state: whether the storage usage screen replaces it, whether the gallery-blocked dialog is up,
 * and which picked file is waiting for restore confirmation. It also registers the system document
 * pickers used for backup and restore. Operation dialogs are drawn after the column by
 * SettingsDialogs, each one shown while its model flow holds a non-null value.
 */
package com.telvino.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ImageSearch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telvino.app.R
import com.telvino.app.data.backup.AppRestart
import com.telvino.app.data.backup.RestoreResult
import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.data.prefs.SpeedCalibrationMode
import com.telvino.app.settings.SettingsViewModel
import com.telvino.app.settings.refreshCounts
import com.telvino.app.ui.components.BlockingProgress
import com.telvino.app.ui.components.BlockingProgressDialog
import com.telvino.app.ui.components.formatGroupedInt
import java.text.DateFormat
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Date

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
 * The fixed titles and button contents are top-level vals, so a single lambda instance serves
 * every recomposition and can be passed straight into AlertDialog and TextButton slot parameters.
 */
private val recompressOfferConfirmButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.settings_photo_recompress_offer_confirm_button))
}

private val recompressOfferDismissButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.settings_photo_recompress_offer_dismiss_button))
}

private val recompressOfferTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_photo_recompress_offer_title))
}

private val recompressReportTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_photo_recompress_report_title))
}

private val recompressReportOk: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_ok_button))
}

private val recompressErrorOk: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_ok_button))
}

private val recompressErrorTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_photo_recompress_error_title))
}

private val purgeConfirmTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_photo_purge_confirm_title))
}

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

/**
 * L'écran des réglages : calibration de la vitesse, services non libres, photos, données
 * (sauvegarde, restauration, stockage utilisé) et crédits. « Choisir les sorties » du mode
 * SELECTION passe par [onChooseCalibrationTracks] à la sélection du journal ; la ligne du
 * stockage utilisé ouvre [StorageUsageScreen] à la place de l'écran.
 */
@Composable
fun SettingsScreen(
    onChooseCalibrationTracks: () -> Unit,
    model: SettingsViewModel = viewModel(),
) {
    // rememberSaveable keeps this flag across configuration changes. While it is true, the early
    // return replaces the whole screen: nothing below is composed, including the pickers, dialogs
    // and the refresh effect. When the user goes back, the LaunchedEffect enters composition again
    // and refreshCounts runs once more.
    var storageUsageShown by rememberSaveable { mutableStateOf(false) }
    if (storageUsageShown) {
        StorageUsageScreen(onBack = { storageUsageShown = false })
        return
    }
    // Read again at each display: the journal may have changed.
    LaunchedEffect(model) { model.refreshCounts() }
    val context = LocalContext.current
    val photosEnabled by model.photosEnabled.collectAsStateWithLifecycle()
    var galleryBlockedShown by rememberSaveable { mutableStateOf(false) }
    // The trailing lambda first closes any pending recompression offer and then raises the
    // gallery-blocked dialog. Doing both keeps the offer dialog and the blocked dialog from being
    // on screen together.
    val galleryAction = rememberGalleryAction(photosEnabled) {
        model.dismissPhotoRecompressionOffer()
        galleryBlockedShown = true
    }
    // This uses plain remember, not rememberSaveable. A file picked for restore but not yet
    // confirmed is therefore dropped on a configuration change, and the confirmation dialog does
    // not reappear.
    var restoreSource by remember { mutableStateOf<Uri?>(null) }
    // The system save picker returns null when the user cancels. In that case no backup starts;
    // model.backup only runs with the document URI the user created.
    val backupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let(model::backup)
    }
    // The picked file is not restored straight away. Storing it here opens the confirmation dialog
    // further down. A cancelled picker stores null, so no dialog appears.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> restoreSource = uri }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.settings_screen_title), style = MaterialTheme.typography.headlineSmall)
        SpeedCalibrationSection(model, onChooseCalibrationTracks)

        SectionTitle(R.string.settings_nonfree_section_title)
        val nonFreeDisabled by model.nonFreeFeaturesDisabled.collectAsStateWithLifecycle()
        SwitchRow(R.string.settings_nonfree_toggle_label, R.string.settings_nonfree_toggle_description, nonFreeDisabled, SetNonFreeFeaturesDisabledFunction(model))

        SectionTitle(R.string.settings_photos_section_title)
        SwitchRow(R.string.settings_photos_toggle_label, R.string.settings_photos_toggle_description, photosEnabled, SetPhotosEnabledFunction(model))
        // The photos section and its recovery button exist only while photos are enabled. Recovery
        // goes through galleryAction, so it follows the same gallery-access handling as
        // recompression.
        if (photosEnabled) PhotosSection(model, onRecover = { galleryAction(model::recoverMissingPhotos) })

        SectionTitle(R.string.settings_data_section_title)
        DataSection(
            model,
            onBackup = { backupLauncher.launch("telvino-${LocalDate.now()}.zip") },
            onRestore = { restoreLauncher.launch(arrayOf("application/zip", "application/octet-stream")) },
            onOpenStorageUsage = { storageUsageShown = true },
        )

        SectionTitle(R.string.settings_credits_section_title)
        Credits(context)
        // Package info is read once and kept for as long as the screen stays in composition.
        // versionName can be null, hence orEmpty. PackageInfoCompat supplies the long version code
        // on every API level.
        val info = remember { context.packageManager.getPackageInfo(context.packageName, 0) }
        Text(
            stringResource(R.string.settings_version_build_info, info.versionName.orEmpty(), PackageInfoCompat.getLongVersionCode(info).toString()),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(stringResource(R.string.settings_copyright), style = MaterialTheme.typography.bodySmall)
    }

    // Both recompression entry points, recovery above and this offer, run their model action
    // through galleryAction.
    SettingsDialogs(model, context, onRecompress = { galleryAction(model::recompressPhotosFromOffer) })
    if (galleryBlockedShown) {
        GalleryBlockedDialog({ galleryBlockedShown = false }, accessDeniedTitle, permissionBlockedMessage, openSettingsButton, permissionCancelButton)
    }
    // The confirm button clears restoreSource before calling model.restore. The confirmation
    // closes as the restore starts and cannot be confirmed a second time for the same file.
    restoreSource?.let { source ->
        AlertDialog(
            onDismissRequest = { restoreSource = null },
            confirmButton = {
                TextButton(onClick = {
                    restoreSource = null
                    model.restore(source)
                }, content = restoreConfirmButton)
            },
            dismissButton = { TextButton(onClick = { restoreSource = null }, content = restoreCancelButton) },
            title = restoreConfirmTitle,
            text = restoreConfirmMessage,
        )
    }
}

/**
 * Shows one filter chip per calibration mode, followed by the hint and content for the selected
 * mode. The non-manual modes are locked while the journal count reports no tracks.
 */
@Composable
private fun SpeedCalibrationSection(model: SettingsViewModel, onChooseCalibrationTracks: () -> Unit) {
    val mode by model.mode.collectAsStateWithLifecycle()
    val trackCount by model.journalTrackCount.collectAsStateWithLifecycle()
    SectionTitle(R.string.settings_speed_calibration_section_title)
    Text(stringResource(R.string.settings_speed_calibration_mode_label))
    Text(stringResource(R.string.settings_speed_calibration_mode_description), style = MaterialTheme.typography.bodySmall)
    val setMode = SetModeFunction(model)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Iterating SpeedCalibrationMode.entries means a new enum value would also get a chip. The
        // when below is exhaustive, so the build would then fail until that value has a label.
        SpeedCalibrationMode.entries.forEach { entry ->
            val label = when (entry) {
                SpeedCalibrationMode.MANUAL -> R.string.settings_speed_mode_manual_label
                SpeedCalibrationMode.AUTO -> R.string.settings_speed_mode_auto_label
                SpeedCalibrationMode.SELECTION -> R.string.settings_speed_mode_selection_label
            }
            FilterChip(
                selected = entry == mode,
                onClick = { setMode(entry) },
                label = { Text(stringResource(label)) },
                enabled = entry == SpeedCalibrationMode.MANUAL || trackCount > 0,
            )
        }
    }
    if (trackCount == 0) Hint(stringResource(R.string.settings_speed_calibration_modes_locked_hint))
    // Only the selected mode's hint and content are composed. Its flows are collected only while
    // that mode is active.
    when (mode) {
        SpeedCalibrationMode.MANUAL -> {
            Hint(stringResource(R.string.settings_speed_calibration_manual_hint))
            ManualCalibrationFields(model)
        }
        SpeedCalibrationMode.AUTO -> {
            Hint(stringResource(R.string.settings_speed_calibration_auto_hint))
            CalibrationPreview(model.autoCalibration.collectAsStateWithLifecycle().value)
        }
        SpeedCalibrationMode.SELECTION -> {
            val selected by model.selectedTrackCount.collectAsStateWithLifecycle()
            Hint(
                when (selected) {
                    0 -> stringResource(R.string.settings_speed_calibration_selection_hint_empty)
                    1 -> stringResource(R.string.settings_speed_calibration_selection_hint_one)
                    else -> stringResource(R.string.settings_speed_calibration_selection_hint_many, selected)
                },
            )
            TextButton(onClick = onChooseCalibrationTracks, content = speedCalibrationChooseTracksButton)
            CalibrationPreview(model.selectionCalibration.collectAsStateWithLifecycle().value)
        }
    }
}

/**
 * The three manual calibration inputs: speed and elevation-gain penalty as decimal fields, and the
 * pause share as a slider. Each value goes back to the model through its own callback.
 */
@Composable
private fun ManualCalibrationFields(model: SettingsViewModel) {
    val manual by model.manualCalibration.collectAsStateWithLifecycle()
    DecimalField(manual.walkingSpeedKmh, R.string.settings_manual_speed_field_label, null, R.string.settings_unit_kmh, SetManualSpeedFunction(model))
    DecimalField(
        manual.elevationGainPenaltyMetersPerKm,
        R.string.settings_manual_penalty_field_label,
        R.string.settings_manual_penalty_prefix,
        R.string.settings_unit_meters,
        SetManualPenaltyFunction(model),
    )
    // The slider position lives locally and is keyed on the stored percent, so it resets whenever
    // the model's value changes. During a drag only this local value moves. The model is written
    // once, when the drag ends in onValueChangeFinished.
    var pause by remember(manual.pauseFractionPercent) { mutableFloatStateOf(manual.pauseFractionPercent.toFloat()) }
    val setPause = SetManualPauseFunction(model)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(stringResource(R.string.settings_pause_slider_label))
        // decimal formats the percent without trailing zeros. A position of 12f therefore displays
        // as 12, not 12.0.
        Text(stringResource(R.string.settings_pause_percent_value, decimal(pause.toDouble())))
    }
    // A range of 0 to 50 with 49 steps gives 51 stops: both ends plus 49 in between. That places a
    // stop at every whole percent.
    Slider(
        value = pause,
        onValueChange = { pause = it },
        onValueChangeFinished = { setPause(pause.toDouble()) },
        valueRange = 0f..50f,
        steps = 49,
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        listOf(R.string.settings_pause_slider_min_label, R.string.settings_pause_slider_mid_label, R.string.settings_pause_slider_max_label)
            .forEach { Text(stringResource(it), style = MaterialTheme.typography.bodySmall) }
    }
}

/** Un champ décimal (virgule ou point) ; chaque saisie valide et positive part dans [onValue]. */
@Composable
private fun DecimalField(value: Double, @StringRes label: Int, @StringRes prefix: Int?, @StringRes suffix: Int, onValue: (Double) -> Unit) {
    // The text is kept separately from value, so unfinished input such as "3," or an empty field
    // is not overwritten while the user types.
    var text by remember { mutableStateOf(decimal(value)) }
    // When value changes, the text is replaced only if it does not already parse to that value.
    // Typing "4,50" sends 4.5, the model returns 4.5, and the field keeps "4,50" instead of
    // jumping to "4,5". An outside change to 5.0 rewrites the field to "5".
    LaunchedEffect(value) {
        if (text.replace(',', '.').toDoubleOrNull() != value) text = decimal(value)
    }
    OutlinedTextField(
        value = text,
        onValueChange = { input ->
            text = input
            input.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }?.let(onValue)
        },
        label = { Text(stringResource(label)) },
        prefix = prefix?.let { { Text(stringResource(it) + " ") } },
        suffix = { Text(stringResource(suffix)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Shows the speed, the elevation-gain penalty and the pause share of a computed calibration as
 * read-only text, each formatted through decimal.
 */
@Composable
private fun CalibrationPreview(calibration: SpeedCalibration) {
    Text(stringResource(R.string.settings_speed_value_format, decimal(calibration.walkingSpeedKmh)))
    Text(stringResource(R.string.settings_speed_calibration_dplus_preview, decimal(calibration.elevationGainPenaltyMetersPerKm)))
    Text(stringResource(R.string.settings_speed_calibration_pause_preview, decimal(calibration.pauseFractionPercent)))
}

/**
 * Shows the photo storage mode choice, an optional storage summary, a recovery button when photos
 * are missing, and a purge button when the journal holds photos.
 */
@Composable
private fun PhotosSection(model: SettingsViewModel, onRecover: () -> Unit) {
    val context = LocalContext.current
    val storageMode by model.photoStorageMode.collectAsStateWithLifecycle()
    val summary by model.photoStorageSummary.collectAsStateWithLifecycle()
    val photoCount by model.journalPhotoCount.collectAsStateWithLifecycle()
    val missing by model.missingPhotoCount.collectAsStateWithLifecycle()
    Text(stringResource(R.string.settings_photo_storage_mode_row_label))
    Hint(stringResource(R.string.settings_photo_storage_mode_row_description))
    PhotoStorageModeChoice(storageMode, ChoosePhotoStorageModeFunction(model))
    // The summary line is hidden while the summary flow holds null. Its count is used both to
    // choose the plural form and as the shown number.
    summary?.let {
        Hint(
            stringResource(
                R.string.settings_photo_storage_summary,
                pluralStringResource(R.plurals.settings_photo_count_label, it.count, it.count),
                formatBytes(context, it.totalBytes),
            ),
        )
    }
    // The recovery hint and button appear only when at least one photo is missing. The count
    // chooses the plural form and is also its argument.
    if (missing > 0) {
        Hint(pluralStringResource(R.plurals.settings_missing_photos_row_description, missing, missing))
        OutlinedButton(onClick = onRecover, content = missingPhotosRow)
    }
    if (photoCount > 0) {
        // This button only calls the purge request callback. The confirmation dialog, shown while
        // photoPurgeConfirmation holds a count, lives in SettingsDialogs.
        TextButton(onClick = RequestPhotoPurgeFunction(model)) {
            Text(stringResource(R.string.settings_photo_purge_button), color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Shows the journal's track count, the time of the last backup, the backup and restore buttons,
 * and a row that opens the storage usage screen.
 */
@Composable
private fun DataSection(model: SettingsViewModel, onBackup: () -> Unit, onRestore: () -> Unit, onOpenStorageUsage: () -> Unit) {
    val trackCount by model.journalTrackCount.collectAsStateWithLifecycle()
    val lastBackupAt by model.lastBackupAt.collectAsStateWithLifecycle()
    Hint(pluralStringResource(R.plurals.storage_usage_row_gpx_journal_detail, trackCount, trackCount))
    Text(stringResource(R.string.settings_backup_row_label))
    Hint(
        lastBackupAt?.let {
            // lastBackupAt is read as epoch milliseconds through Date(Long). It is formatted as a
            // medium date with a short time in the default locale. Null shows the never-backed-up
            // text instead.
            stringResource(R.string.settings_backup_last_date, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it)))
        } ?: stringResource(R.string.settings_backup_never),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onBackup, content = backupButton)
        OutlinedButton(onClick = onRestore, content = restoreButton)
    }
    // The whole row is clickable. weight(1f) on the text column pushes the chevron to the end of
    // the row.
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpenStorageUsage).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.settings_storage_usage_row_label))
            Hint(stringResource(R.string.settings_storage_usage_row_description))
        }
        keyboardArrowRightIcon()
    }
}

/**
 * Lists credit groups, each a label followed by links. Tapping a link starts an ACTION_VIEW intent
 * on its URL.
 */
@Composable
private fun Credits(context: Context) {
    // The list is rebuilt on every composition. The last group's URLs come from string resources,
    // so they follow the current locale.
    val groups = listOf(
        R.string.settings_credits_libraries_label to listOf(
            CreditLink(R.string.settings_credits_osmdroid_name, "https://github.com/osmdroid/osmdroid"),
            CreditLink(R.string.settings_credits_jpx_name, "https://github.com/jenetics/jpx"),
            CreditLink(R.string.settings_credits_aaltoxml_name, "https://github.com/FasterXML/aalto-xml"),
            CreditLink(R.string.settings_credits_staxapi_name, "https://jcp.org/en/jsr/detail?id=173"),
        ),
        R.string.settings_credits_maps_label to listOf(
            CreditLink(R.string.settings_credits_osm_name, "https://www.openstreetmap.org/copyright"),
            CreditLink(R.string.settings_credits_opentopo_name, "https://opentopomap.org"),
            CreditLink(R.string.settings_credits_esri_name, "https://www.esri.com"),
        ),
        R.string.settings_credits_weather_label to listOf(CreditLink(R.string.settings_credits_meteoblue_name, "https://www.meteoblue.com")),
        R.string.settings_credits_license_label to listOf(
            CreditLink(R.string.settings_credits_license_name, "https://www.gnu.org/licenses/gpl-3.0.html"),
            CreditLink(R.string.settings_credits_site_link, stringResource(R.string.settings_credits_site_url)),
            CreditLink(R.string.settings_credits_privacy_link, stringResource(R.string.settings_credits_privacy_url)),
        ),
    )
    groups.forEach { (label, links) ->
        Text(stringResource(label), style = MaterialTheme.typography.labelLarge)
        links.forEach { link ->
            Text(
                stringResource(link.labelRes),
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.clickable { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url))) }.padding(vertical = 4.dp),
            )
        }
    }
}

/** Les dialogues des opérations : offre de recompression, progression, bilans, erreurs, purge, issue de la restauration. */
@Composable
private fun SettingsDialogs(model: SettingsViewModel, context: Context, onRecompress: () -> Unit) {
    // Each flow drives its own dialog independently. If several hold values at the same time,
    // several dialogs are composed together.
    val offer by model.photoRecompressionOffer.collectAsStateWithLifecycle()
    val progress by model.dataOperationProgress.collectAsStateWithLifecycle()
    val recompressionReport by model.photoRecompressionReport.collectAsStateWithLifecycle()
    val recompressionError by model.photoRecompressionError.collectAsStateWithLifecycle()
    val purgeCount by model.photoPurgeConfirmation.collectAsStateWithLifecycle()
    val purgeError by model.photoPurgeError.collectAsStateWithLifecycle()
    val recoveryReport by model.photoRecoveryReport.collectAsStateWithLifecycle()
    val recoveryError by model.photoRecoveryError.collectAsStateWithLifecycle()
    val backupError by model.backupError.collectAsStateWithLifecycle()
    val restoreOutcome by model.restoreOutcome.collectAsStateWithLifecycle()

    offer?.let { estimate ->
        val dismiss = DismissPhotoRecompressionOfferFunction(model)
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = onRecompress, content = recompressOfferConfirmButton) },
            dismissButton = { TextButton(onClick = dismiss, content = recompressOfferDismissButton) },
            title = recompressOfferTitle,
            text = {
                Text(
                    pluralStringResource(
                        R.plurals.settings_photo_recompress_offer_message,
                        estimate.photoCount,
                        estimate.photoCount.formatGroupedInt(),
                        formatBytes(context, estimate.freedBytes),
                    ),
                )
            },
        )
    }
    // When an operation is running, its progress is mapped to a BlockingProgress carrying the
    // phase title, the done count and the total. When none is running, the dialog receives null.
    BlockingProgressDialog(progress?.let { BlockingProgress(stringResource(it.phase.titleRes), it.done, it.total) })
    recompressionReport?.let {
        MessageDialog(recompressReportTitle, recompressionReportMessage(context, it), recompressReportOk, DismissPhotoRecompressionReportFunction(model))
    }
    recompressionError?.let { MessageDialog(recompressErrorTitle, it, recompressErrorOk, DismissPhotoRecompressionErrorFunction(model)) }
    purgeCount?.let { count ->
        AlertDialog(
            onDismissRequest = DismissPhotoPurgeFunction(model),
            confirmButton = { TextButton(onClick = ConfirmPhotoPurgeFunction(model), content = purgeConfirmButton) },
            dismissButton = { TextButton(onClick = DismissPhotoPurgeFunction(model), content = purgeCancelButton) },
            title = purgeConfirmTitle,
            text = {
                Text(
                    pluralStringResource(R.plurals.settings_photo_count_label, count, count) + "\n" +
                        stringResource(R.string.settings_photo_purge_confirm_message),
                )
            },
        )
    }
    purgeError?.let { MessageDialog(purgeErrorTitle, it, purgeErrorOk, DismissPhotoPurgeErrorFunction(model)) }
    recoveryReport?.let {
        // The none line and the three labelled counts are passed as plural resource and count
        // pairs. reportLines builds the report text from them.
        val message = reportLines(
            context,
            R.string.settings_photo_recovery_none_line,
            R.plurals.settings_photo_recovery_recovered_line to it.recovered,
            R.plurals.settings_photo_recovery_modified_line to it.modified,
            R.plurals.settings_photo_recovery_notfound_line to it.notFound,
        )
        MessageDialog(recoveryReportTitle, message, recoveryReportOk, DismissPhotoRecoveryReportFunction(model))
    }
    recoveryError?.let { MessageDialog(recoveryErrorTitle, it, recoveryErrorOk, DismissPhotoRecoveryErrorFunction(model)) }
    backupError?.let { MessageDialog(backupErrorTitle, it, backupErrorOk, DismissBackupErrorFunction(model)) }
    when (val outcome = restoreOutcome) {
        // The success dialog has an empty onDismissRequest, so back presses and taps outside do
        // not close it. Its only exit is the continue button, which calls AppRestart.refresh.
        RestoreResult.Success -> AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { AppRestart.refresh(context) }, content = restoreDoneContinue) },
            title = restoreDoneTitle,
            text = restoreDoneMessage,
        )
        is RestoreResult.VersionTooNew -> MessageDialog(
            restoreVersionTooNewTitle,
            stringResource(R.string.settings_restore_version_too_new_message, outcome.backupVersion, outcome.appVersion),
            versionTooNewOk,
            DismissRestoreOutcomeFunction(model),
        )
        is RestoreResult.Error -> MessageDialog(restoreErrorTitle, outcome.message, restoreErrorOk, DismissRestoreOutcomeFunction(model))
        // With no restore outcome, no restore dialog is composed.
        null -> Unit
    }
}

/** Un message à fermer d'un seul bouton. */
@Composable
internal fun MessageDialog(title: @Composable () -> Unit, text: String, ok: @Composable RowScope.() -> Unit, onDismiss: () -> Unit) {
    // Dismissing from outside and pressing the OK button both call onDismiss, so callers handle a
    // single close path.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = ok) },
        title = title,
        text = { Text(text) },
    )
}

/**
 * Section heading in the primary colour. Its 16 dp top padding adds to the column's 8 dp spacing
 * to set sections apart.
 */
@Composable
private fun SectionTitle(@StringRes title: Int) {
    Text(
        stringResource(title),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 16.dp),
    )
}

/**
 * Secondary text in a smaller style and the variant colour, used for descriptions and status lines
 * across the screen.
 */
@Composable
private fun Hint(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * A label with its description on the left and a switch on the right. weight(1f) gives the text
 * all the width the switch does not need.
 */
@Composable
private fun SwitchRow(@StringRes label: Int, @StringRes description: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(label))
            Hint(stringResource(description))
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** Un nombre à deux décimales au plus, selon la locale ("3,5"). */
private fun decimal(value: Double): String =
    NumberFormat.getNumberInstance().apply {
        // A new formatter is built on each call, so the default locale is read at that moment. At
        // most two fraction digits are kept, and trailing zeros are dropped: 3.456 gives "3,46"
        // under a French locale and 3.0 gives "3".
        maximumFractionDigits = 2
        // Grouping is off, so 1234.5 shows as "1234,5" and not with a thousands separator. A
        // grouped value would not parse in DecimalField, and its comparison with the model's value
        // would then fail.
        isGroupingUsed = false
    }.format(value)

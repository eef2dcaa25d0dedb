/*
 * Shows the post-update photo storage prompt and the re-compression dialogs that follow it, all
 * driven by flows on PhotoStorageChoiceViewModel. Each dialog is composed independently and
 * appears only while its own state is set: the prompt while the state is Prompting, and the offer,
 * progress, report and error dialogs while their values are non-null. Confirming the offer goes
 * through photoGalleryActionOutcome, which picks one of four outcomes: do nothing, run the batch,
 * request the photo permission, or explain that access is blocked. The permission result feeds
 * back into the same view model call, and the local blockedPermission and settingsDialogShown
 * flags carry that flow across recompositions.
 */
package com.telvino.app.ui.startup

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telvino.app.R
import com.telvino.app.data.photo.PhotoLibraryPermission
import com.telvino.app.data.photo.PhotoStorageMode
import com.telvino.app.ui.components.BlockingProgress
import com.telvino.app.ui.components.BlockingProgressDialog
import com.telvino.app.ui.components.formatGroupedInt
import com.telvino.app.ui.settings.PhotoGalleryActionOutcome
import com.telvino.app.ui.settings.PhotoStorageModeChoice
import com.telvino.app.ui.settings.formatBytes
import com.telvino.app.ui.settings.openApplicationSettings
import com.telvino.app.ui.settings.photoGalleryActionOutcome
import com.telvino.app.ui.settings.recompressionReportMessage

/**
 * The photo storage-mode choice, shown as a [PostUpdatePromptDialog] whose body is a
 * [PhotoStorageModeChoice].
 *
 * It also hosts the follow-up offer to re-compress the owner's existing photos (showing the
 * estimated photo count and freed bytes), the [BlockingProgressDialog] while the batch runs, the
 * completion report rendered by [recompressionReportMessage], any error, and a dialog pointing
 * to the app's settings when the photo library permission is blocked.
 */
@Composable
fun PhotoStorageChoicePrompt(
    model: PhotoStorageChoiceViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values stop updating while the screen is in the background.
    val state by model.state.collectAsStateWithLifecycle()
    val galleryEnabled by model.photosEnabled.collectAsStateWithLifecycle()
    val offer by model.recompressionOffer.collectAsStateWithLifecycle()
    val progress by model.recompressionProgress.collectAsStateWithLifecycle()
    val report by model.recompressionReport.collectAsStateWithLifecycle()
    val error by model.recompressionError.collectAsStateWithLifecycle()
    // Used for permission checks, byte formatting, the report text and opening the app's settings.
    val context = LocalContext.current

    // The confirm-time permission flow: when the photo library permission is permanently denied,
    // the owner is offered the app's settings instead of a tap that does nothing.
    var blockedPermission by rememberSaveable { mutableStateOf(false) }
    // Kept separate from blockedPermission. Closing the settings dialog clears only this flag, so
    // blockedPermission still reaches photoGalleryActionOutcome on the next confirm.
    var settingsDialogShown by rememberSaveable { mutableStateOf(false) }
    // The per-permission result map is ignored. The callback re-queries
    // PhotoLibraryPermission.isGranted, so the decision follows the grant state as it is now.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { _ ->
        if (PhotoLibraryPermission.isGranted(context)) {
            // Reset so a later confirm is not routed to the blocked explanation after access has
            // been granted.
            blockedPermission = false
            model.recompressPhotosFromOffer()
        } else {
            // Set from isPermanentlyDenied on every refusal, so an ordinary denial leaves the flag
            // false. Only a permanent denial opens the settings dialog.
            blockedPermission = PhotoLibraryPermission.isPermanentlyDenied(context)
            if (blockedPermission) {
                settingsDialogShown = true
            }
        }
    }

    // No prompt dialog is composed in any other state.
    if (state is PhotoStorageChoiceViewModel.State.Prompting) {
        // Saved by enum name.
        var chosenName by rememberSaveable { mutableStateOf(PhotoStorageMode.FULL.name) }
        // The selection is saved as the enum's name string and rebuilt with valueOf; it starts at
        // FULL. Only names taken from PhotoStorageMode entries are ever stored, so valueOf always
        // finds a match.
        val chosen = PhotoStorageMode.valueOf(chosenName)
        // The dialog's own confirm maps to later and its dismiss maps to never. Only the inner
        // button below commits the selected mode.
        PostUpdatePromptDialog(
            title = stringResource(R.string.storage_choice_prompt_title),
            message = stringResource(R.string.storage_choice_prompt_message),
            confirmLabel = stringResource(R.string.storage_choice_prompt_action),
            onConfirm = model::later,
            onDismiss = model::never,
            content = { onDone ->
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Picking a mode changes only the local saved name; the model is not told
                    // until the button is pressed.
                    PhotoStorageModeChoice(
                        selected = chosen,
                        onSelect = { chosenName = it.name },
                    )
                    // choose runs before onDone, so the model has the mode before the dialog's
                    // close callback fires.
                    TextButton(
                        onClick = {
                            model.choose(chosen)
                            onDone()
                        },
                        modifier = Modifier.align(Alignment.End),
                    ) { Text(stringResource(R.string.storage_choice_prompt_action)) }
                }
            },
        )
    }

    // Shown while the model holds an estimate. Dismissing the dialog and pressing its dismiss
    // button both call dismissRecompressionOffer.
    offer?.let { estimate ->
        AlertDialog(
            onDismissRequest = model::dismissRecompressionOffer,
            confirmButton = {
                TextButton(
                    onClick = {
                        val outcome = photoGalleryActionOutcome(
                            galleryEnabled,
                            PhotoLibraryPermission.isGranted(context),
                            blockedPermission,
                        )
                        when (outcome) {
                            // Precondition off: nothing to do.
                            PhotoGalleryActionOutcome.IGNORED -> Unit
                            // The precondition holds and access is granted, so the batch starts
                            // straight away.
                            PhotoGalleryActionOutcome.RUN -> model.recompressPhotosFromOffer()
                            PhotoGalleryActionOutcome.REQUEST_PERMISSION -> {
                                // The answer arrives in the launcher callback above, which starts
                                // the batch itself if access was granted.
                                permissionLauncher.launch(
                                    PhotoLibraryPermission.requestedPermissions,
                                )
                            }
                            PhotoGalleryActionOutcome.EXPLAIN_BLOCKED -> {
                                // Closes the offer first so the settings dialog replaces it
                                // instead of opening on top of it.
                                model.dismissRecompressionOffer()
                                settingsDialogShown = true
                            }
                        }
                    },
                ) { Text(stringResource(R.string.settings_photo_recompress_offer_confirm_button)) }
            },
            dismissButton = {
                TextButton(onClick = model::dismissRecompressionOffer) {
                    Text(stringResource(R.string.settings_photo_recompress_offer_dismiss_button))
                }
            },
            title = { Text(stringResource(R.string.settings_photo_recompress_offer_title)) },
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

    // Always composed; it receives null when no batch is running. Otherwise it gets the current
    // phase's title and counts, for example done 3 of total 10.
    BlockingProgressDialog(
        progress = progress?.let { running ->
            BlockingProgress(stringResource(running.phase.titleRes), running.done, running.total)
        },
    )

    // Stays on screen until either dismiss path calls dismissRecompressionReport.
    report?.let { result ->
        AlertDialog(
            onDismissRequest = model::dismissRecompressionReport,
            confirmButton = {
                TextButton(onClick = model::dismissRecompressionReport) {
                    Text(stringResource(R.string.common_ok_button))
                }
            },
            title = { Text(stringResource(R.string.settings_photo_recompress_report_title)) },
            text = { Text(recompressionReportMessage(context, result)) },
        )
    }

    // The message string from the model is shown as it is.
    error?.let { message ->
        AlertDialog(
            onDismissRequest = model::dismissRecompressionError,
            confirmButton = {
                TextButton(onClick = model::dismissRecompressionError) {
                    Text(stringResource(R.string.common_ok_button))
                }
            },
            title = { Text(stringResource(R.string.settings_photo_recompress_error_title)) },
            text = { Text(message) },
        )
    }

    // Both buttons and outside dismissal clear settingsDialogShown, but blockedPermission stays
    // set. The confirm button hides the dialog before opening the app's settings.
    if (settingsDialogShown) {
        AlertDialog(
            onDismissRequest = { settingsDialogShown = false },
            confirmButton = {
                TextButton(onClick = {
                    settingsDialogShown = false
                    openApplicationSettings(context)
                }) { Text(stringResource(R.string.journal_msg_open_settings_button)) }
            },
            dismissButton = {
                TextButton(onClick = { settingsDialogShown = false }) {
                    Text(stringResource(R.string.common_cancel_button))
                }
            },
            title = { Text(stringResource(R.string.journal_msg_photo_access_denied_title)) },
            text = { Text(stringResource(R.string.settings_photo_permission_blocked_message)) },
        )
    }
}

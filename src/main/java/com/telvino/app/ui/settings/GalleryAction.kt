package com.telvino.app.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.telvino.app.data.photo.PhotoLibraryPermission

/** La suite d'un tap sur une action qui lit la galerie. */
fun photoGalleryActionOutcome(
    galleryEnabled: Boolean,
    permissionGranted: Boolean,
    permissionBlocked: Boolean,
): PhotoGalleryActionOutcome = when {
    !galleryEnabled -> PhotoGalleryActionOutcome.IGNORED
    permissionGranted -> PhotoGalleryActionOutcome.RUN
    permissionBlocked -> PhotoGalleryActionOutcome.EXPLAIN_BLOCKED
    else -> PhotoGalleryActionOutcome.REQUEST_PERMISSION
}

/**
 * Rend une fonction qui lance l'action reçue si la galerie est lisible, sinon demande l'accès et
 * la lance une fois accordé ; un accès bloqué appelle [onBlocked].
 */
@Composable
internal fun rememberGalleryAction(galleryEnabled: Boolean, onBlocked: () -> Unit): (() -> Unit) -> Unit {
    val context = LocalContext.current
    var blocked by rememberSaveable { mutableStateOf(false) }
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
        val action = pending
        pending = null
        if (PhotoLibraryPermission.isGranted(context)) {
            blocked = false
            action?.invoke()
        } else {
            blocked = PhotoLibraryPermission.isPermanentlyDenied(context)
            if (blocked) onBlocked()
        }
    }
    return { action ->
        when (photoGalleryActionOutcome(galleryEnabled, PhotoLibraryPermission.isGranted(context), blocked)) {
            PhotoGalleryActionOutcome.IGNORED -> Unit
            PhotoGalleryActionOutcome.RUN -> action()
            PhotoGalleryActionOutcome.REQUEST_PERMISSION -> {
                pending = action
                launcher.launch(PhotoLibraryPermission.requestedPermissions)
            }
            PhotoGalleryActionOutcome.EXPLAIN_BLOCKED -> onBlocked()
        }
    }
}

/** L'accès à la galerie est bloqué : propose la page de l'app dans les réglages du système. */
@Composable
internal fun GalleryBlockedDialog(
    onClose: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    openSettingsLabel: @Composable RowScope.() -> Unit,
    cancelLabel: @Composable RowScope.() -> Unit,
) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = {
                onClose()
                openApplicationSettings(context)
            }, content = openSettingsLabel)
        },
        dismissButton = { TextButton(onClick = onClose, content = cancelLabel) },
        title = title,
        text = text,
    )
}

/*
 * Decides what a tap on the add-photos action does, and hosts the full-screen dialog for choosing
 * photos. addPhotosOutcome is a pure decision over three flags. rememberAddPhotosAction evaluates
 * it on each tap; when access is missing it runs the permission request, whose result either opens
 * the picker or records a lasting refusal in the caller's blocked state. PhotoPickerDialog loads
 * candidate URIs for the chosen scope through loadCandidates and shows them in a grid that shares
 * one selection set with a PhotoViewer over the same list. It hands the chosen URIs to onAdd,
 * either from the grid or from Android's system photo picker.
 */
package com.telvino.app.ui.journal

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.telvino.app.R
import com.telvino.app.data.photo.PhotoLibraryPermission
import com.telvino.app.data.photo.PhotoPickerScope

/** La suite d'un tap sur l'ajout de photos. */
internal fun addPhotosOutcome(photosEnabled: Boolean, permissionGranted: Boolean, permissionBlocked: Boolean): AddPhotosOutcome = when {
    // The branch order sets priority: a disabled feature wins over everything, and a current grant
    // wins over a stale blocked flag, so enabled, granted and blocked all true gives OPEN_PICKER
    // rather than EXPLAIN_BLOCKED.
    !photosEnabled -> AddPhotosOutcome.IGNORED
    permissionGranted -> AddPhotosOutcome.OPEN_PICKER
    permissionBlocked -> AddPhotosOutcome.EXPLAIN_BLOCKED
    else -> AddPhotosOutcome.REQUEST_PERMISSION
}

/**
 * L'action d'ajout de photos : ouvre le choix des photos quand la galerie est lisible, sinon
 * demande l'accès et l'ouvre une fois accordé ; un accès refusé durablement ([blocked]) appelle
 * [onBlocked].
 */
@Composable
internal fun rememberAddPhotosAction(
    photosEnabled: Boolean,
    blocked: MutableState<Boolean>,
    onOpenPicker: () -> Unit,
    onBlocked: () -> Unit,
): () -> Unit {
    // Both the request callback and each tap re-read the permission state from this context at
    // that moment, so no grant is cached between taps.
    val context = LocalContext.current
    // The callback ignores the per-permission map it receives and decides from
    // PhotoLibraryPermission.isGranted instead, so the picker opens exactly when a tap would also
    // consider access granted.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (PhotoLibraryPermission.isGranted(context)) {
            onOpenPicker()
        } else {
            // blocked is rewritten on every refusal, so a later refusal that is not permanent sets
            // it back to false; onBlocked only runs when the refusal is permanent.
            blocked.value = PhotoLibraryPermission.isPermanentlyDenied(context)
            if (blocked.value) onBlocked()
        }
    }
    // The returned lambda is recreated on each recomposition and reads photosEnabled and
    // blocked.value when tapped, so the caller's latest flags decide the outcome.
    return {
        when (addPhotosOutcome(photosEnabled, PhotoLibraryPermission.isGranted(context), blocked.value)) {
            AddPhotosOutcome.IGNORED -> Unit
            AddPhotosOutcome.OPEN_PICKER -> {
                // A grant found at tap time clears a blocked flag left by an earlier refusal, so
                // if access is later withdrawn the next tap asks again instead of only explaining.
                blocked.value = false
                onOpenPicker()
            }
            AddPhotosOutcome.REQUEST_PERMISSION -> permission.launch(PhotoLibraryPermission.requestedPermissions)
            AddPhotosOutcome.EXPLAIN_BLOCKED -> onBlocked()
        }
    }
}

/**
 * Choix des photos à ajouter : la grille des photos de la galerie prises pendant la sortie (ou
 * de toute la galerie), leur aperçu plein écran, et le sélecteur de photos d'Android. [onAdd]
 * reçoit les photos choisies.
 */
@Composable
internal fun PhotoPickerDialog(
    initialScope: PhotoPickerScope,
    loadCandidates: suspend (PhotoPickerScope) -> List<Uri>,
    onAdd: (List<Uri>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Only the scope survives configuration changes and process recreation; the loaded items, the
    // failure flag, the selection and the open viewer page start over.
    var scope by rememberSaveable { mutableStateOf(initialScope) }
    var items by remember { mutableStateOf<List<Uri>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // selected and viewerIndex stay MutableState objects rather than delegated values, so
    // PhotoGridItem and ToggleUriSelection can read and write the same state the dialog reads.
    val selected = remember { mutableStateOf(emptySet<Uri>()) }
    val viewerIndex = remember { mutableStateOf<Int?>(null) }
    // Keyed on scope, so switching chips cancels the running load and starts a new one. items
    // returns to null first so the spinner shows during the load; a throwing loader sets failed
    // and leaves an empty, non-null list, so the failure text replaces the spinner.
    LaunchedEffect(scope) {
        items = null
        failed = false
        items = runCatching { loadCandidates(scope) }.getOrElse { failed = true; emptyList() }
    }
    // An empty result, as when the user backs out of the system picker, adds nothing; a non-empty
    // one goes straight to onAdd and bypasses the grid selection.
    val systemPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) onAdd(uris)
    }
    // Copied into a local so the null checks below can smart-cast; items is a delegated var, which
    // Kotlin cannot smart-cast.
    val list = items
    // usePlatformDefaultWidth = false lets the Surface fill the screen instead of the platform's
    // narrower dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, stringResource(R.string.common_close_description)) }
                    Text(stringResource(R.string.photo_gallery_picker_title), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    IconButton(onClick = { systemPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                        Icon(Icons.Filled.PhotoLibrary, stringResource(R.string.photo_gallery_picker_title))
                    }
                }
                Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(scope == PhotoPickerScope.TRACK_DATES, { scope = PhotoPickerScope.TRACK_DATES }, { Text(stringResource(R.string.photo_gallery_scope_track_dates_chip)) })
                    FilterChip(scope == PhotoPickerScope.WHOLE_GALLERY, { scope = PhotoPickerScope.WHOLE_GALLERY }, { Text(stringResource(R.string.photo_gallery_scope_whole_gallery_chip)) })
                }
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Order matters: loading comes first, then failure, whose list is also empty,
                    // then the empty cases. An empty TRACK_DATES result offers to widen the scope
                    // to WHOLE_GALLERY, which reruns the load effect.
                    when {
                        list == null -> CircularProgressIndicator()
                        failed -> Text(stringResource(R.string.journal_error_gallery_browse_failed))
                        list.isEmpty() && scope == PhotoPickerScope.TRACK_DATES -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(stringResource(R.string.photo_msg_empty_track_dates))
                            TextButton(onClick = { scope = PhotoPickerScope.WHOLE_GALLERY }) { Text(stringResource(R.string.photo_gallery_search_whole_gallery_button)) }
                        }
                        list.isEmpty() -> Text(stringResource(R.string.photo_msg_empty_whole_gallery))
                        else -> LazyVerticalGrid(GridCells.Adaptive(96.dp), Modifier.fillMaxSize()) {
                            // Each item is keyed by its URI, so item state follows a photo rather
                            // than a position, and every item takes one cell.
                            items(
                                count = list.size,
                                key = ItemKeyLookup({ _, uri -> uri!! }, list),
                                span = ItemSpanLookup({ _, _, _ -> GridItemSpan(1) }, list),
                                contentType = ItemTypeLookup(list),
                            ) { index -> PhotoGridItem(list, selected, viewerIndex)(this, index) }
                        }
                    }
                }
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // all is the current list as a set. When every one of its URIs is selected the
                    // button offers Deselect all; otherwise Select all replaces the selection with
                    // exactly that set. Select all is disabled while the list is empty or still
                    // loading.
                    val all = list.orEmpty().toSet()
                    if (all.isNotEmpty() && selected.value.containsAll(all)) {
                        TextButton(onClick = { selected.value = emptySet() }) { Text(stringResource(R.string.photo_gallery_deselect_all_button)) }
                    } else {
                        TextButton(onClick = { selected.value = all }, enabled = all.isNotEmpty()) { Text(stringResource(R.string.photo_gallery_select_all_button)) }
                    }
                    Box(Modifier.weight(1f))
                    // Passes the current list filtered by the selection, in grid order; the label
                    // counts selected.value, and the button stays disabled while nothing is
                    // selected.
                    Button(onClick = { onAdd(list.orEmpty().filter { it in selected.value }) }, enabled = selected.value.isNotEmpty()) {
                        Text(stringResource(R.string.photo_gallery_add_button_count, selected.value.size))
                    }
                }
            }
        }
        // The viewer opens over the dialog while viewerIndex is set, paging the same list from
        // that index. Closing it only clears viewerIndex, so toggles made in the viewer remain
        // selected.
        val open = viewerIndex.value
        if (list != null && open != null) {
            PhotoViewer(
                count = list.size,
                initialIndex = open,
                closeDescription = stringResource(R.string.photo_gallery_close_selection_viewer_description),
                onDismiss = { viewerIndex.value = null },
                topEnd = { index ->
                    val uri = list[index]
                    IconButton(onClick = remember(uri) { ToggleUriSelection(uri, selected) }) {
                        // The check icon reads the same selected state as the grid, so a toggle
                        // made here shows in both; the toggle action is remembered per URI.
                        Icon(
                            if (uri in selected.value) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                            stringResource(R.string.photo_gallery_selected_description),
                            tint = Color.White,
                        )
                    }
                },
            ) { index, modifier -> AsyncImage(list[index], null, modifier, contentScale = ContentScale.Fit) }
        }
    }
}

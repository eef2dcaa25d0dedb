package com.telvino.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.telvino.app.R
import com.telvino.app.data.photo.PhotoStorageMode

/** Le choix du mode de stockage des photos : pleine résolution ou taille réduite, chacun expliqué. */
@Composable
fun PhotoStorageModeChoice(
    selected: PhotoStorageMode,
    onSelect: (PhotoStorageMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.selectableGroup()) {
        PhotoStorageMode.entries.forEach { mode ->
            val (label, explanation) = when (mode) {
                PhotoStorageMode.FULL -> R.string.settings_photo_storage_mode_full_label to R.string.settings_photo_storage_mode_full_explanation
                PhotoStorageMode.REDUCED -> R.string.settings_photo_storage_mode_reduced_label to R.string.settings_photo_storage_mode_reduced_explanation
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(selected = mode == selected, role = Role.RadioButton, onClick = { onSelect(mode) })
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = mode == selected, onClick = null)
                Column(Modifier.padding(start = 8.dp)) {
                    Text(stringResource(label))
                    Text(stringResource(explanation), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/*
 * Shows a modal dialog for editing one photo's caption, keeping the typed text in local remembered
 * state until Save hands it to onConfirm, while Cancel, a back press or an outside tap all call
 * onCancel without passing any text.
 */
package com.telvino.app.ui.journal

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue

import com.telvino.app.data.db.LoggedTrackPhotoEntity

/**
 * Edits a logged photo's caption. The field starts with the current caption, cursor at the end,
 * and is reset whenever a different photo is shown.
 */
@Composable
fun PhotoCaptionDialog(
  photo: LoggedTrackPhotoEntity,
  onCancel: () -> Unit,
  onConfirm: (String?) -> Unit,
) {
  val photoId = photo.id
  // Keyed on the id only, so edits survive recomposition of the same photo, but a changed caption
  // for that same id does not reset the field.
  val text =
    remember(photoId) {
      // A null caption starts as empty text; a caption "Sunset" puts the cursor at 6.
      mutableStateOf(TextFieldValue(photo.caption.orEmpty(), TextRange(photo.caption.orEmpty().length)))
    }
  // Save passes the field text untrimmed, an empty string rather than null when cleared.
  AlertDialog(
    onDismissRequest = onCancel,
    confirmButton = { TextButton(onClick = { onConfirm(text.value.text) }) { Text("Save") } },
    dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
    title = { Text("Edit caption") },
    text = {
      OutlinedTextField(
        value = text.value,
        onValueChange = { text.value = it },
        singleLine = false,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Caption") },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
      )
    },
  )
}

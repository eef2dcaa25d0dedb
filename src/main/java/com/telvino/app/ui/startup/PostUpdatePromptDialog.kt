/*
 * Shows an AlertDialog that disappears for good after any outcome, without waiting for the caller
 * to stop composing it. A saveable shown flag holds this state, and close only flips that flag,
 * while the caller's callbacks run beside it. Because the prompt's actions are placed in the text
 * area and the buttons slot holds the two fixed choices, the layout stays the same whatever
 * content is given.
 */
package com.telvino.app.ui.startup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

/**
 * Invite affichée après une mise à jour : [title], [message], puis [content], qui reçoit de quoi
 * fermer l'invite une fois son action faite (par défaut un bouton [confirmLabel] qui vaut
 * [onConfirm]). « Plus tard » vaut [onConfirm] ; « Ne plus demander » et le renvoi valent
 * [onDismiss]. Chaque issue ferme l'invite.
 */
@Composable
fun PostUpdatePromptDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    content: @Composable (onDone: () -> Unit) -> Unit = { onDone ->
        TextButton(onClick = { onConfirm(); onDone() }) { Text(confirmLabel) }
    },
) {
    // rememberSaveable keeps the flag across activity recreation, so a prompt that was closed does
    // not come back on rotation.
    var shown by rememberSaveable { mutableStateOf(true) }
    if (!shown) return
    val close = { shown = false }
    AlertDialog(
        onDismissRequest = { close(); onDismiss() },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(message)
                // The content receives close rather than onConfirm, so a custom action chooses its
                // own callback; the default runs onConfirm and then close.
                content(close)
            }
        },
        // The actions sit in the content; later and never stay side by side below it.
        confirmButton = PostUpdatePromptDialogParts.emptyContent,
        dismissButton = {
            Row {
                // Both buttons close the dialog before calling back, so it is hidden even if the
                // callback leaves the screen.
                TextButton(onClick = { close(); onDismiss() }, content = PostUpdatePromptDialogParts.neverButtonLabel)
                TextButton(onClick = { close(); onConfirm() }, content = PostUpdatePromptDialogParts.laterButtonLabel)
            }
        },
    )
}

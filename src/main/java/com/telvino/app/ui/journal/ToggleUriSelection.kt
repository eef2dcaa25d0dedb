/*
 * A no-argument callback that replaces the selection state with toggleSelection applied to its
 * fixed Uri.
 */
package com.telvino.app.ui.journal

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class ToggleUriSelection(
    private val uri: Uri,
    private val selected: MutableState<Set<Uri>>,
) : () -> Unit {
    override fun invoke() {
        selected.value = selected.value.toggleSelection(uri)
    }
}

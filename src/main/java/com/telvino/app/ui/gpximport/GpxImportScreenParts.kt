/*
 * Holds composable content lambdas for the GPX import screen's buttons, dialogs and row menu as
 * properties of one object, so each lambda is created once when the object initialises and every
 * call site passes the same instance. Values typed RowScope.() -> Unit fill button content slots,
 * and plain () -> Unit values fill dialog titles, menu item text and icons. Each lambda resolves
 * its string through stringResource only when it is composed, so the text follows the current
 * resources. The theme's error colour marks the destructive choices.
 */
package com.telvino.app.ui.gpximport

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telvino.app.R

/**
 * Shared composable lambda singletons (button labels, dialog titles and menu icons)
 * used by the GPX import screen.
 */
internal object GpxImportScreenParts {
    /**
     * Each value is a fixed lambda held once, so the same instance is reused on every
     * recomposition.
     */
    val openTrackLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.gpximport_open_track_button))
    }
    /**
     * A RowScope receiver fits button content slots, whose content is laid out in a Row. The plain
     * () -> Unit values fill title, text or icon slots instead.
     */
    val saveThenOpenLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.messages_save_then_open_button))
    }
    /**
     * The error colour marks the destructive choice.
     */
    val discardLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.journal_msg_discard_button),
            color = MaterialTheme.colorScheme.error,
        )
    }
    /**
     * Cancel choice for the replace prompt. It reads its own duplicate-cancel string rather than
     * the common cancel string used by cancelLabel.
     */
    val replaceCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.messages_cancel_duplicate_button))
    }
    /**
     * Title for the dialog asking whether to replace the current track. It is a plain lambda
     * because a dialog title slot is not laid out in a Row.
     */
    val replaceTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.messages_replace_current_track_title))
    }
    /**
     * Plain save label with the default text colour, unlike the destructive labels.
     */
    val saveLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_save_button))
    }
    /**
     * Uses the common cancel string, while the replace prompt uses the separate string in
     * replaceCancelLabel.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_cancel_button))
    }
    /**
     * The error colour flags deletion as destructive, matching the discard labels.
     */
    val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_delete_button),
            color = MaterialTheme.colorScheme.error,
        )
    }
    /**
     * Title slot for the track deletion confirmation, also a plain lambda.
     */
    val deleteTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.journal_msg_delete_track_title))
    }
    /**
     * Acknowledgement label for the open-failure message. It uses the common OK string with no
     * error colour.
     */
    val openErrorOkLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_ok_button))
    }
    /**
     * Title for the dialog shown when a track fails to open.
     */
    val openErrorTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.journal_msg_open_failed_title))
    }
    /**
     * The icon has no content description because the text beside it already names the action for
     * accessibility services.
     */
    val openTrackButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(text = stringResource(R.string.gpximport_open_track_button))
    }
    /**
     * Unlike the other icons, this one stands alone with no text beside it, so it carries its own
     * description.
     */
    val bankRowMenuIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoreVert,
            contentDescription = stringResource(R.string.journal_detail_menu_description),
            modifier = Modifier.size(20.dp),
        )
    }
    /**
     * Menu text for the rename entry in the row menu opened by bankRowMenuIcon.
     */
    val renameMenuItemText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.journal_detail_menu_rename))
    }
    /**
     * No description is given, so the icon is treated as decorative.
     */
    val renameMenuItemIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, contentDescription = null)
    }
    /**
     * Shows the same common delete string as deleteConfirmLabel, but without the error colour,
     * because here the red tint is carried by deleteMenuItemIcon.
     */
    val deleteMenuItemText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.common_delete_button))
    }
    /**
     * The error tint marks deletion as destructive. With no description, the icon is treated as
     * decorative.
     */
    val deleteMenuItemIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }
}

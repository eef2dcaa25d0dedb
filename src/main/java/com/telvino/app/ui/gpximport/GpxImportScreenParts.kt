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

// The Compose compiler already makes each composable lambda literal below a singleton; the
// runtime's own wrapper around it would fail the arity check of a RowScope lambda, so it is not
// wrapped twice, and the RowScope ones are cast without that check.
@Suppress("UNUSED_PARAMETER")
private fun composableLambdaInstance(key: Int, tracked: Boolean, block: Any): Any = block

@Suppress("UNCHECKED_CAST")
private fun <T> Any.typed(): T = this as T

/**
 * Shared composable lambda singletons (button labels, dialog titles and menu icons)
 * used by the GPX import screen.
 */
internal object GpxImportScreenParts {
    /**
     * Each value is a fixed lambda held once, so the same instance is reused on every
     * recomposition. The integer key must stay unique within this object. false marks it
     * untracked, because the body captures no values that could change and so needs no
     * invalidation. The cast narrows the returned wrapper to the plain function type callers
     * expect.
     */
    val openTrackLabel: @Composable () -> Unit = composableLambdaInstance(
        -1630918564,
        false
    ) @Composable { ->
        Text(text = stringResource(R.string.gpximport_open_track_button))
    } as @Composable () -> Unit
    /**
     * A RowScope receiver fits button content slots, whose content is laid out in a Row. The plain
     * () -> Unit values fill title, text or icon slots instead.
     */
    val saveThenOpenLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        155114320,
        false
    ) @Composable { _: RowScope ->
        Text(text = stringResource(R.string.messages_save_then_open_button))
    }.typed()
    /**
     * The error colour marks the destructive choice. This label and the later identical one are
     * separate instances with their own keys, so each holds its own place in composition.
     */
    val replaceDiscardLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1951905849,
        false
    ) @Composable { _: RowScope ->
        Text(
            text = stringResource(R.string.journal_msg_discard_button),
            color = MaterialTheme.colorScheme.error,
        )
    }.typed()
    val replaceCancelLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1818255336,
        false
    ) @Composable { _: RowScope ->
        Text(text = stringResource(R.string.messages_cancel_duplicate_button))
    }.typed()
    val replaceTitle: @Composable () -> Unit = composableLambdaInstance(
        997493279,
        false
    ) @Composable { ->
        Text(text = stringResource(R.string.messages_replace_current_track_title))
    } as @Composable () -> Unit
    val nameSaveLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        34800335,
        false
    ) @Composable { _: RowScope ->
        Text(text = stringResource(R.string.common_save_button))
    }.typed()
    val nameCancelLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -604113943,
        false
    ) @Composable { _: RowScope ->
        Text(text = stringResource(R.string.common_cancel_button))
    }.typed()
    val closeDiscardLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        410175954,
        false
    ) @Composable { _: RowScope ->
        Text(
            text = stringResource(R.string.journal_msg_discard_button),
            color = MaterialTheme.colorScheme.error,
        )
    }.typed()
    val closeSaveLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -758572339,
        false
    ) @Composable { _: RowScope ->
        Text(text = stringResource(R.string.common_save_button))
    }.typed()
    val closeCancelLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        558193419,
        false
    ) @Composable { _: RowScope ->
        Text(text = stringResource(R.string.common_cancel_button))
    }.typed()
    /**
     * The error colour flags deletion as destructive, matching the discard labels.
     */
    val deleteConfirmLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1958494030,
        false
    ) @Composable { _: RowScope ->
        Text(
            text = stringResource(R.string.common_delete_button),
            color = MaterialTheme.colorScheme.error,
        )
    }.typed()
    val deleteCancelLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        2114736208,
        false
    ) @Composable { _: RowScope ->
        Text(text = stringResource(R.string.common_cancel_button))
    }.typed()
    val deleteTitle: @Composable () -> Unit = composableLambdaInstance(
        -574216363,
        false
    ) @Composable { ->
        Text(text = stringResource(R.string.journal_msg_delete_track_title))
    } as @Composable () -> Unit
    val openErrorOkLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1897276868,
        false
    ) @Composable { _: RowScope ->
        Text(text = stringResource(R.string.common_ok_button))
    }.typed()
    val openErrorTitle: @Composable () -> Unit = composableLambdaInstance(
        -1047240949,
        false
    ) @Composable { ->
        Text(text = stringResource(R.string.journal_msg_open_failed_title))
    } as @Composable () -> Unit
    /**
     * The icon has no content description because the text beside it already names the action for
     * accessibility services.
     */
    val openTrackButtonContent: @Composable RowScope.() -> Unit = composableLambdaInstance(
        694123610,
        false
    ) @Composable { _: RowScope ->
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(text = stringResource(R.string.gpximport_open_track_button))
    }.typed()
    /**
     * Unlike the other icons, this one stands alone with no text beside it, so it carries its own
     * description.
     */
    val bankRowMenuIcon: @Composable () -> Unit = composableLambdaInstance(
        -1839088843,
        false
    ) @Composable { ->
        Icon(
            Icons.Default.MoreVert,
            contentDescription = stringResource(R.string.journal_detail_menu_description),
            modifier = Modifier.size(20.dp),
        )
    } as @Composable () -> Unit
    val renameMenuItemText: @Composable () -> Unit = composableLambdaInstance(
        -682841748,
        false
    ) @Composable { ->
        Text(text = stringResource(R.string.journal_detail_menu_rename))
    } as @Composable () -> Unit
    /**
     * No description is given, so the icon is treated as decorative.
     */
    val renameMenuItemIcon: @Composable () -> Unit = composableLambdaInstance(
        -185503607,
        false
    ) @Composable { ->
        Icon(Icons.Default.Edit, contentDescription = null)
    } as @Composable () -> Unit
    val deleteMenuItemText: @Composable () -> Unit = composableLambdaInstance(
        1816091989,
        false
    ) @Composable { ->
        Text(text = stringResource(R.string.common_delete_button))
    } as @Composable () -> Unit
    /**
     * The error tint marks deletion as destructive. With no description, the icon is treated as
     * decorative.
     */
    val deleteMenuItemIcon: @Composable () -> Unit = composableLambdaInstance(
        -1278291662,
        false
    ) @Composable { ->
        Icon(
            Icons.Default.Delete,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    } as @Composable () -> Unit
}

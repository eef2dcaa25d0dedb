/*
 * Each lambda is stored once as a val on an object, so every caller passes the same instance to a
 * dialog slot instead of building a new lambda on each call.
 */
package com.telvino.app.ui.startup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telvino.app.R

// Shared composable lambdas used by the post-update prompt dialog.
internal object PostUpdatePromptDialogParts {
    /**
     * Draws nothing, for a composable slot that needs a value but should show no content.
     */
    val emptyContent: (@Composable () -> Unit) = {
    }

    /**
     * Sets its color and text style explicitly, while laterButtonLabel keeps Text's defaults.
     */
    val neverButtonLabel: (@Composable RowScope.() -> Unit) = {
        Text(
            stringResource(R.string.msg_post_update_never),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge
        )
    }

    /**
     * The RowScope receiver lets it fill a button's row-scoped content slot.
     */
    val laterButtonLabel: (@Composable RowScope.() -> Unit) = {
        Text(
            stringResource(R.string.msg_post_update_later)
        )
    }
}

/*
 * Holds the fixed composable slot lambdas of the storage usage screen and of its photo
 * recompression and gallery permission dialogs. Each is built once as a property of a singleton
 * object, so every use passes the same lambda instance instead of allocating a new one on each
 * recomposition. The plain `() -> Unit` lambdas fit title and text slots, and the `RowScope` ones
 * fit button content. Each reads its text through stringResource, so it follows the current locale
 * and can only run inside a composition.
 */
package com.telvino.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telvino.app.R

/**
 * Lambdas composables de l'écran d'utilisation du stockage, partagées comme singletons.
 */
internal object StorageUsageScreenParts {

    /**
     * Screen title slot; it reuses the label of the settings row that leads to this screen, so
     * both show the same words.
     */
    internal val title: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_storage_usage_row_label))
    }

    /**
     * The AutoMirrored icon flips in right-to-left layouts, so "back" keeps pointing toward the
     * leading edge.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.common_back_content_description),
        )
    }

    /**
     * Title of the dialog that reports a finished photo recompression; okButton below is the label
     * of its button.
     */
    internal val recompressReportTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_photo_recompress_report_title))
    }

    /**
     * The RowScope receiver means this can only run inside a Row-scoped slot, such as a button's
     * content.
     */
    internal val okButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_ok_button))
    }

    internal val recompressErrorTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_photo_recompress_error_title))
    }

    /**
     * Reuses the journal's photo access denied title, so the journal and this screen word the
     * refusal the same way.
     */
    internal val accessDeniedTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.journal_msg_photo_access_denied_title))
    }

    internal val galleryAccessDeniedMessage: @Composable () -> Unit = {
        Text(stringResource(R.string.storage_usage_gallery_access_denied_message))
    }

    /**
     * Only a label: opening the system settings belongs to the onClick of the button that hosts
     * it.
     */
    internal val openSettingsButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.journal_msg_open_settings_button))
    }

    internal val permissionCancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel_button))
    }

    /**
     * The icon has a null contentDescription because the text beside it already names the action,
     * so screen readers announce it once. The 8.dp spacer separates the 18.dp icon from the label.
     */
    internal val recompressButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Compress,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.storage_usage_recompress_button))
    }
}

/*
 * Holds composable lambdas for the recent screen as fields of one object, so each is created once
 * when the object initializes and callers can pass the same instance into slots instead of a new
 * lambda per recomposition. All but the search icon render a string resource as Text, resolved by
 * stringResource during composition, so the text follows the current configuration.
 */
package ai.zalberia.app.feature.recent.ui

import ai.zalberia.app.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Shared composable lambdas used by the recent screen.
 */
internal object ComposableSingletons {
    val searchPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.recent_search_placeholder))
    }
    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    /**
     * The RowScope receiver lets these lambdas fill slots whose content runs in a RowScope, such
     * as button content.
     */
    val deleteAction: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.recent_delete_action))
    }
    val cancelAction: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    val recordAudioDialogTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.recent_record_audio_dialog_title))
    }
    val stopAction: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.recent_stop))
    }
    val retakeAction: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.recent_retake))
    }
    val saveButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_save))
    }
    val tryAgainAction: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.recent_try_again))
    }

    val newTextNote: @Composable () -> Unit = {
        Text(stringResource(R.string.recent_new_text_note))
    }
    val typeOrPasteContent: @Composable () -> Unit = {
        Text(stringResource(R.string.recent_type_or_paste_content))
    }
    /**
     * Renders the same common_save text as saveButton, but is a separate lambda instance.
     */
    val saveAction: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_save))
    }
    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    val deleteNoteTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.recent_delete_note_title))
    }
    /**
     * Shows the same common_cancel text as cancelAction and cancelButton.
     */
    val cancelDialogAction: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }
}

/*
 * Holds fixed composable slot contents for the folder detail screen's top bar, buttons, menu items
 * and dialogs. Each one draws a single Text or Icon, and all but the first take their text from
 * string resources. Because they are top-level vals, each lambda is built once and shared by every
 * caller and recomposition rather than rebuilt on each call. The RowScope receiver on the button
 * lambdas matches the type of Material3 button content slots.
 */
package ai.zalberia.app.feature.organize.ui

import ai.zalberia.app.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Unlike the rest, this uses no string resource, so it shows the same blank label in every locale.
 */
internal val emptyTextLambda: @Composable () -> Unit = { Text(text = "") }

/**
 * The content description comes from a resource so screen readers announce a localized label for
 * this icon-only control.
 */
internal val backIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = stringResource(R.string.common_back),
    )
}

/**
 * The cancel label is also declared as separate vals for both dialogs, so changing one leaves the
 * others as they are.
 */
internal val cancelButtonLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_cancel))
}

internal val moveButtonLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_move))
}

internal val selectButtonLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_select))
}

internal val moreIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = stringResource(R.string.common_more),
    )
}

/**
 * Typed as plain () -> Unit without RowScope, so it fits a text slot rather than button content.
 */
internal val renameMenuItemLambda: @Composable () -> Unit = {
    Text(stringResource(R.string.common_rename))
}

internal val deleteMenuItemLambda: @Composable () -> Unit = {
    Text(stringResource(R.string.common_delete))
}

internal val renameDialogSaveLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_save))
}

internal val renameDialogCancelLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_cancel))
}

internal val renameDialogTitleLambda: @Composable () -> Unit = {
    Text(stringResource(R.string.common_rename))
}

internal val deleteDialogConfirmLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_delete))
}

internal val deleteDialogCancelLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_cancel))
}

/**
 * The title and message use organize-specific strings rather than the shared common ones.
 */
internal val deleteDialogTitleLambda: @Composable () -> Unit = {
    Text(stringResource(R.string.organize_delete_title))
}

internal val deleteDialogMessageLambda: @Composable () -> Unit = {
    Text(stringResource(R.string.organize_delete_message))
}

internal val editDescriptionSaveLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_save))
}

internal val editDescriptionCancelLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_cancel))
}

internal val editDescriptionTitleLambda: @Composable () -> Unit = {
    Text(stringResource(R.string.organize_edit_description_title))
}

internal val editButtonLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_edit))
}

internal val generateDescriptionLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.organize_generate_description))
}

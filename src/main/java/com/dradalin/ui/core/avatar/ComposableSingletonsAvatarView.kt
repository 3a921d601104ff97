/*
 * Supplies small composable pieces for an avatar view: a spinner shaped to fit Coil's
 * SubcomposeAsyncImage loading slot, labels for taking, choosing and removing a photo, an edit
 * icon, and a padded preview sample. Each piece is also exposed as a lambda property so it can be
 * passed straight into a slot parameter. The getter-backed properties build a new lambda on each
 * read, while loadingIndicatorLambda is created once and stored.
 */
package com.dradalin.ui.core.avatar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope
import com.dradalin.ui.R
import com.dradalin.ui.core.dimens.previewPadding
import com.dradalin.ui.core.dimens.progressIndicatorSize
import com.dradalin.ui.theme.ClerkMaterialTheme
import modifiers.backgroundModifier
import colors.onEltText

/**
 * Takes the scope and loading state only to match the slot's signature; neither is read, so every
 * loading state draws the same fixed-size spinner.
 */
@Composable
fun showLoadingIndicator(
    scope: SubcomposeAsyncImageScope,
    state: AsyncImagePainter.State.Loading,
) {
    CircularProgressIndicator(modifier = Modifier.size(progressIndicatorSize))
}

@Composable
fun removePhotoText() {
    // The danger colour is force-unwrapped, so the palette must define it or composition throws a
    // NullPointerException.
    Text(
        text = stringResource(id = R.string.remove_photo),
        color = ClerkMaterialTheme.colors.palette.danger!!,
        style = ClerkMaterialTheme.typography.bodyLarge,
    )
}

@Composable
fun editAvatarIcon() {
    Box(
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_edit),
            contentDescription = stringResource(R.string.edit_avatar),
            tint = ClerkMaterialTheme.colors.palette.onEltText,
        )
    }
}

/**
 * A stored value rather than a getter, so every read returns the same instance; it forwards both
 * arguments unchanged.
 */
val loadingIndicatorLambda:
    @Composable (SubcomposeAsyncImageScope, AsyncImagePainter.State.Loading) -> Unit =
    { s, it -> showLoadingIndicator(s, it) }

val takePhotoLambda: @Composable () -> Unit
    @Composable get() =
        { takePhotoText() }

@Composable
fun takePhotoText() {
    Text(
        text = stringResource(R.string.take_a_photo),
        style = ClerkMaterialTheme.typography.bodyLarge,
    )
}

val editAvatarLambda: @Composable () -> Unit
    @Composable get() =
        { editAvatarIcon() }

@Composable
fun avatarViewSample() {
    // The palette background is applied before previewPadding, so the padded margin around the
    // avatar is filled with the background too.
    Box(
        modifier =
            ClerkMaterialTheme.colors.palette.backgroundModifier(Modifier).padding(
                previewPadding,
            ),
    ) {
        AvatarView(
            imageUrl = null,
            size = AvatarSize.X_LARGE,
            shape = CircleShape,
            avatarType = AvatarType.USER,
            enableEditing = true,
        )
    }
}

val removePhotoLambda: @Composable () -> Unit
    @Composable get() =
        { removePhotoText() }

@Composable
fun choosePhotoText() {
    Text(
        text = stringResource(R.string.choose_photo),
        style = ClerkMaterialTheme.typography.bodyLarge,
    )
}

val choosePhotoLambda: @Composable () -> Unit
    @Composable get() =
        { choosePhotoText() }

val avatarViewSampleLambda: @Composable () -> Unit
    @Composable get() =
        { avatarViewSample() }

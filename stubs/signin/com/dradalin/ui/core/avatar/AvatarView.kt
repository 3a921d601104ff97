// Stand-in for the sign-in SDK: the avatar view (image or a person icon in the given shape, with the
// edit badge when editing is on), drawn with the lambdas of ComposableSingletonsAvatarView.
package com.dradalin.ui.core.avatar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage
import com.dradalin.ui.theme.ClerkMaterialTheme

enum class AvatarSize(val dp: Dp) {
    X_LARGE(96.dp),
}

enum class AvatarType {
    USER,
}

@Composable
fun AvatarView(imageUrl: String?, size: AvatarSize, shape: Shape, avatarType: AvatarType, enableEditing: Boolean) {
    val palette = ClerkMaterialTheme.colors.palette
    Box(modifier = Modifier.size(size.dp)) {
        Box(
            modifier = Modifier.fillMaxSize().clip(shape).background(palette.foreground.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center,
        ) {
            if (imageUrl != null) {
                SubcomposeAsyncImage(model = imageUrl, contentDescription = null, loading = loadingIndicatorLambda)
            } else {
                Icon(Icons.Filled.Person, contentDescription = avatarType.name, tint = palette.foreground)
            }
        }
        if (enableEditing) {
            Box(modifier = Modifier.align(Alignment.BottomEnd)) { editAvatarLambda() }
        }
    }
}

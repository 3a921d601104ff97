// Stand-in for the sign-in SDK: modifiers drawn from the theme palette.
package modifiers

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import com.dradalin.api.ui.ClerkPalette

fun ClerkPalette.backgroundModifier(modifier: Modifier): Modifier = modifier.background(background)

// Stand-in for the sign-in SDK: colours derived from the theme palette.
package colors

import androidx.compose.ui.graphics.Color
import com.dradalin.api.ui.ClerkPalette

/** Text drawn on the palette's elements. */
val ClerkPalette.onEltText: Color get() = foreground

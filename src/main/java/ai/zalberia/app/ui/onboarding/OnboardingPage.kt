package ai.zalberia.app.ui.onboarding

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

/**
 * One onboarding slide; foreground and background drawables are independent layers, and either may
 * be absent.
 */
internal data class OnboardingPage(
    val title: String,
    val description: String,
    val backgroundColors: List<Color>,
    val artworkType: ArtworkType,
    /** Drawable resource for the foreground layer. Null = none. */
    @DrawableRes val foregroundRes: Int? = null,
    /** Drawable resource for the background layer. Null = none. */
    @DrawableRes val backgroundRes: Int? = null,
    val maskStyle: MaskStyle = MaskStyle.None,
    /** Whether the page shows its action buttons. */
    val showActions: Boolean = false,
)

/*
 * Runs the first-start flow as a horizontal pager of three pages, each drawn from an
 * OnboardingPage value. A page has a gradient background, a badge, clipped two-layer artwork, text
 * and a dot indicator; the page that sets showActions also gets the device status and two buttons.
 * The signed-in user from Clerk's user flow tells the view model to reload devices or reset, and
 * the view model's state feeds DeviceStatus. Artwork placement and mask shape come from plain when
 * tables over the page's ArtworkType and MaskStyle.
 */
package ai.zalberia.app.ui.onboarding

import ai.zalberia.app.R
import ai.zalberia.app.ui.theme.AccentDark
import ai.zalberia.app.ui.theme.AccentMain
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dradalin.api.Clerk

/**
 * The first-start pager (focus / flow / forge). The last page carries the actions: sign in leads
 * on through [onFinished], bind device through [onActivateDevice]. The device status is fetched
 * once a user is signed in; signed out it stays at its initial state.
 */
@Composable
fun OnboardingScreen(
    onFinished: () -> Unit,
    onActivateDevice: () -> Unit,
    viewModel: OnboardingViewModel = viewModel(),
) {
    // Built in composition because it reads string resources; the list is rebuilt on each
    // recomposition of this function.
    val pages = onboardingPages()
    // The page count is read through a lambda, so it follows pages.size, which is three here.
    val pagerState = rememberPagerState(pageCount = { pages.size })
    val deviceState by viewModel.state.collectAsStateWithLifecycle()
    val user by Clerk.userFlow.collectAsStateWithLifecycle()

    // Keyed on the user value, so the effect runs on first composition and again whenever the user
    // changes, cancelling the previous run. Signing out calls reset instead of keeping the last
    // device result.
    LaunchedEffect(user) {
        if (user != null) viewModel.refreshDevices() else viewModel.reset()
    }

    // Each page paints its own two-stop vertical gradient behind its content, so the colours
    // change with the page during a swipe.
    HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { index ->
        val page = pages[index]
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(page.backgroundColors)),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 24.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                KickstarterBadge()
                // The artwork has weight 1f, so it gets whatever height the badge, texts,
                // indicator and buttons leave.
                PageArtwork(page, Modifier.weight(1f))
                Text(
                    page.title,
                    color = Color.White,
                    style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
                )
                Text(page.description, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyLarge)
                PageIndicator(count = pages.size, current = index)
                // Only the last page in onboardingPages sets showActions, so the buttons appear
                // only there.
                if (page.showActions) {
                    DeviceStatus(deviceState)
                    Button(
                        onClick = onFinished,
                        modifier = Modifier.fillMaxWidth().height(54.dp),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = AccentMain),
                        content = signInButtonText,
                    )
                    OutlinedButton(
                        onClick = onActivateDevice,
                        modifier = Modifier.fillMaxWidth().height(54.dp),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                    ) {
                        Text(stringResource(R.string.onboarding_bind_device))
                    }
                }
            }
        }
    }
}

/**
 * The order of this list is the pager order. The Focus page sets no mask style and the Flow page
 * no background drawable, so those fields take OnboardingPage's defaults.
 */
@Composable
private fun onboardingPages(): List<OnboardingPage> = listOf(
    OnboardingPage(
        title = stringResource(R.string.onboarding_focus_title),
        description = stringResource(R.string.onboarding_focus_description),
        backgroundColors = listOf(Color(0xFF2B2A33), Color(0xFF4A3F6B)),
        artworkType = ArtworkType.Focus,
        foregroundRes = R.drawable.onboarding_focus_device,
        backgroundRes = R.drawable.zalberia001,
    ),
    OnboardingPage(
        title = stringResource(R.string.onboarding_flow_title),
        description = stringResource(R.string.onboarding_flow_description),
        backgroundColors = listOf(Color(0xFF1F4E5F), Color(0xFF2B7A78)),
        artworkType = ArtworkType.Flow,
        foregroundRes = R.drawable.onboarding_flow_lifestyle,
        maskStyle = MaskStyle.FlowLens,
    ),
    OnboardingPage(
        title = stringResource(R.string.onboarding_forge_title),
        description = stringResource(R.string.onboarding_forge_description),
        backgroundColors = listOf(AccentDark, Color(0xFF3A1F12)),
        artworkType = ArtworkType.Forge,
        foregroundRes = R.drawable.onboarding_forge_detail,
        backgroundRes = R.drawable.zalberia002,
        maskStyle = MaskStyle.ForgePortal,
        showActions = true,
    ),
)

@Composable
private fun KickstarterBadge() {
    // An Int passed to RoundedCornerShape is a percentage, so 50 makes a pill shape whatever the
    // badge size.
    Surface(shape = RoundedCornerShape(50), color = Color.White.copy(alpha = 0.14f)) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Image(
                painterResource(R.drawable.kickstarter_logo_green),
                contentDescription = stringResource(R.string.onboarding_kickstarter_badge_a11y),
                modifier = Modifier.size(20.dp),
            )
            Text(stringResource(R.string.onboarding_kickstarter_badge), color = Color.White, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** The two layers: the background drawable fills the frame faintly, the foreground sits per artwork type, both clipped by the mask. */
@Composable
private fun PageArtwork(page: OnboardingPage, modifier: Modifier) {
    // The clip sits on the outer Box, so the mask trims the background and foreground layers
    // together.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(page.maskStyle.shape()),
        contentAlignment = Alignment.Center,
    ) {
        // The background is drawn at 35% opacity and cropped to fill the frame. Pages without a
        // background drawable show only the gradient behind the foreground.
        page.backgroundRes?.let {
            Image(
                painterResource(it),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().graphicsLayer(alpha = 0.35f),
                contentScale = ContentScale.Crop,
            )
        }
        page.foregroundRes?.let { ForegroundLayer(it, page.artworkType) }
    }
}

@Composable
private fun BoxScope.ForegroundLayer(res: Int, type: ArtworkType) {
    // Each artwork type sets the foreground's share of the frame width and where it is anchored.
    // On a 300dp-wide frame the Forge image is a 192dp square at the bottom centre, while the
    // Focus image (216dp) and the Flow image (270dp) are centred.
    val (fraction, alignment) = when (type) {
        ArtworkType.Focus -> 0.72f to Alignment.Center
        ArtworkType.Flow -> 0.9f to Alignment.Center
        ArtworkType.Forge -> 0.64f to Alignment.BottomCenter
    }
    // The image is square at that width and gets its own 28dp rounded corners inside the page
    // mask.
    Image(
        painterResource(res),
        contentDescription = null,
        modifier = Modifier
            .align(alignment)
            .fillMaxWidth(fraction)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(28.dp)),
        contentScale = ContentScale.Crop,
    )
}

/**
 * FlowLens is an oval spanning the full width and the middle 84% of the height, for example from
 * 24 to 276 px of a 300 px frame. ForgePortal rounds only the two top corners, each by half the
 * shorter side, giving an arched top over square bottom corners.
 */
private fun MaskStyle.shape(): Shape = when (this) {
    MaskStyle.None -> RectangleShape
    MaskStyle.FlowLens -> GenericShape { size, _ -> addOval(Rect(0f, size.height * 0.08f, size.width, size.height * 0.92f)) }
    MaskStyle.ForgePortal -> RoundedCornerShape(topStartPercent = 50, topEndPercent = 50)
}

@Composable
private fun PageIndicator(count: Int, current: Int) {
    // The current page's marker is a 20dp-wide pill at full opacity and the rest are 8dp dots at
    // 40%. For three pages with index 1 current, the widths read 8, 20, 8.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        repeat(count) { index ->
            Box(
                modifier = Modifier
                    .size(width = if (index == current) 20.dp else 8.dp, height = 8.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = if (index == current) 1f else 0.4f)),
            )
        }
    }
}

@Composable
private fun DeviceStatus(state: OnboardingDeviceState) {
    val count = state.deviceCount
    // Branches are checked in order: loading wins over an error, an error wins over the device
    // count, and a null or zero count shows nothing.
    when {
        state.isLoading -> CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        state.errorMessage != null -> Text(state.errorMessage, color = Color(0xFFFFD2CC), style = MaterialTheme.typography.bodySmall)
        // Any positive count shows the same activated message; the number itself is not displayed.
        count != null && count > 0 -> Text(
            stringResource(R.string.onboarding_device_activated),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
        else -> Unit
    }
}

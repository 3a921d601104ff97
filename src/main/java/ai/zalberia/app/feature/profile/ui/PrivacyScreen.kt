package ai.zalberia.app.feature.profile.ui

import ai.zalberia.app.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The open-source libraries the app ships, with the versions the build uses.
 */
internal val openSourceLibraries = listOf(
    OpenSourceLibrary("Kotlin", "2.3.21", "https://github.com/JetBrains/kotlin"),
    OpenSourceLibrary("kotlinx.coroutines", "1.10.2", "https://github.com/Kotlin/kotlinx.coroutines"),
    OpenSourceLibrary("kotlinx.serialization", "1.10.0", "https://github.com/Kotlin/kotlinx.serialization"),
    OpenSourceLibrary("Jetpack Compose", "1.12.1", "https://developer.android.com/jetpack/androidx/releases/compose"),
    OpenSourceLibrary("Compose Material 3", "1.4.0", "https://developer.android.com/jetpack/androidx/releases/compose-material3"),
    OpenSourceLibrary("Compose Material Icons", "1.7.8", "https://developer.android.com/jetpack/androidx/releases/compose-material"),
    OpenSourceLibrary("AndroidX Activity", "1.12.4", "https://developer.android.com/jetpack/androidx/releases/activity"),
    OpenSourceLibrary("AndroidX AppCompat", "1.7.1", "https://developer.android.com/jetpack/androidx/releases/appcompat"),
    OpenSourceLibrary("AndroidX Core", "1.16.0", "https://developer.android.com/jetpack/androidx/releases/core"),
    OpenSourceLibrary("AndroidX Lifecycle", "2.10.0", "https://developer.android.com/jetpack/androidx/releases/lifecycle"),
    OpenSourceLibrary("AndroidX Navigation", "2.9.7", "https://developer.android.com/jetpack/androidx/releases/navigation"),
    OpenSourceLibrary("AndroidX Navigation 3", "1.1.4", "https://developer.android.com/jetpack/androidx/releases/navigation3"),
    OpenSourceLibrary("AndroidX Room", "2.8.5", "https://developer.android.com/jetpack/androidx/releases/room"),
    OpenSourceLibrary("AndroidX DataStore", "1.2.1", "https://developer.android.com/jetpack/androidx/releases/datastore"),
    OpenSourceLibrary("Coil", "3.3.0", "https://github.com/coil-kt/coil"),
    OpenSourceLibrary("Socket.IO Java client", "2.1.2", "https://github.com/socketio/socket.io-client-java"),
    OpenSourceLibrary("OkHttp", "3.12.12", "https://github.com/square/okhttp"),
    OpenSourceLibrary("Okio", "3.15.0", "https://github.com/square/okio"),
)

@Composable
internal fun PrivacyScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val versionName = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
    }
    Scaffold(topBar = { ProfileSubScreenTopBar(stringResource(R.string.privacy_title), onBack) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
        ) {
            ListItem(
                headlineContent = { Text(stringResource(R.string.privacy_policy_title)) },
                supportingContent = { Text(stringResource(R.string.privacy_policy_description)) },
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.privacy_open_source_title)) },
                supportingContent = { Text(stringResource(R.string.privacy_open_source_description)) },
            )
            openSourceLibraries.forEach { library ->
                ListItem(
                    headlineContent = { Text(library.name) },
                    supportingContent = { Text(library.version) },
                    trailingContent = { Text(stringResource(R.string.common_open_in_browser), color = MaterialTheme.colorScheme.primary) },
                    modifier = Modifier.clickable { uriHandler.openUri(library.url) },
                )
            }
            Text(
                text = stringResource(R.string.common_version_value, versionName ?: stringResource(R.string.common_unknown)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(16.dp),
            )
        }
    }
}

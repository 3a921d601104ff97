/*
 * Hosts the signed-in app as a bottom navigation bar over one tab body. The selected tab is kept
 * as an enum ordinal, and a when over the enum picks the screen that fills the body. The
 * navigation callbacks are passed straight through to the tab screens.
 */
package ai.zalberia.app.ui.main

import ai.zalberia.app.R
import ai.zalberia.app.feature.recent.ui.RecentRoute
import ai.zalberia.app.ui.tabs.HomeDeviceQuickAccessCard
import ai.zalberia.app.ui.tabs.OrganizeScreen
import ai.zalberia.app.ui.tabs.ProfileScreen
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource

/**
 * The declaration order sets both the bar order and the meaning of the saved ordinal, so
 * reordering the entries changes which tab a restored index selects.
 */
private enum class MainTab(val labelRes: Int, val icon: ImageVector) {
    Home(R.string.main_tab_home, Icons.Outlined.Home),
    Organize(R.string.main_tab_organize, Icons.Outlined.Folder),
    Profile(R.string.main_tab_profile, Icons.Outlined.Person),
}

/**
 * The signed-in shell: Home (the device quick-access card above the Recent feed), Organize and
 * Profile, switched by the bottom bar. Profile's sign-out leads on through [onRequireAuth], its
 * devices row and the Home card through [onOpenDevices].
 */
@Composable
fun MainScreen(
    onRequireAuth: () -> Unit,
    onOpenDevices: () -> Unit,
) {
    // An Int ordinal is saved rather than the enum, so the choice survives configuration changes
    // and saved-state restoration; Home is the default.
    var selected by rememberSaveable { mutableIntStateOf(MainTab.Home.ordinal) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                MainTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = selected == tab.ordinal,
                        onClick = { selected = tab.ordinal },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(stringResource(tab.labelRes)) },
                    )
                }
            }
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(bottom = padding.calculateBottomPadding())) {
            // selected only ever holds an ordinal taken from MainTab.entries, so the index is
            // always in range.
            when (MainTab.entries[selected]) {
                // Home has no screen of its own: it shows the Recent feed with the device card
                // passed in as its header.
                MainTab.Home -> RecentRoute(header = { HomeDeviceQuickAccessCard(onOpenDevices = onOpenDevices) })
                MainTab.Organize -> OrganizeScreen()
                MainTab.Profile -> ProfileScreen(onRequireAuth = onRequireAuth, onOpenDevices = onOpenDevices)
            }
        }
    }
}

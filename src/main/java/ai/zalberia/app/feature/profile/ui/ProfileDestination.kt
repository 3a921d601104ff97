package ai.zalberia.app.feature.profile.ui

/**
 * Screens reachable within the profile feature.
 */
private enum class ProfileDestination {
    Main,
    StudioDetail,
    QuotaDetail,
    Privacy,
}

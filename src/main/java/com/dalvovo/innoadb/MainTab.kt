package com.dalvovo.innoadb

/**
 * The app's screens. The first seven are the dashboard cards; the others are opened from
 * DEBUGGING (SETTINGS, DISCOVERY) and UNLOCK (TELNET, TERMINAL), which are their [parent].
 */
enum class MainTab(val titleRes: Int, val subtitleRes: Int?, val parent: MainTab? = null) {
    ANDROID_AUTO(R.string.start_android_auto, R.string.dashboard_android_auto_subtitle),
    UNLOCK(R.string.unlock, R.string.dashboard_unlock_subtitle),
    INSTALL_SERVER(R.string.install_from_server, R.string.dashboard_install_server_subtitle),
    DEBUGGING(R.string.debugging, R.string.dashboard_debugging_subtitle),
    VERSION_LOGS(R.string.version_logs, R.string.dashboard_version_logs_subtitle),
    PROFILE(R.string.profile, R.string.dashboard_profile_subtitle),
    ABOUT(R.string.about, R.string.dashboard_about_subtitle),
    SETTINGS(R.string.settings, null, DEBUGGING),
    DISCOVERY(R.string.discovery, null, DEBUGGING),
    TELNET(R.string.telnet, null, UNLOCK),
    TERMINAL(R.string.terminal, null, UNLOCK),
}

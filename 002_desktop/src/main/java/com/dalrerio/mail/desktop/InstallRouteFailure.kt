package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.update.AppOnly
import com.dalrerio.mail.core.update.Release
import com.dalrerio.mail.core.update.UpdateRoute

/**
 * Runs the install path for the given route and returns what it threw, or null when it went
 * through.
 */
suspend fun installRouteFailure(route: UpdateRoute, release: Release): Throwable? =
    runCatching {
        when (route.kind) {
            UpdateRoute.Kind.SMALL -> {
                Updates.downloadAppOnly(AppOnly(route.url, route.sha256, route.sizeMb, route.base), release.version)
                // Restart runs only after the download returns; if the download throws, nothing
                // restarts and the throwable is returned.
                Updates.restart()
            }
            // Both full kinds take the same call, given the whole route.
            UpdateRoute.Kind.FULL_CHANGES, UpdateRoute.Kind.FULL_COMPLETE ->
                Updates.downloadFull(route, release.version)
            UpdateRoute.Kind.INSTALLER -> Updates.runInstaller(Updates.downloadInstaller(release))
        }
    }.exceptionOrNull()

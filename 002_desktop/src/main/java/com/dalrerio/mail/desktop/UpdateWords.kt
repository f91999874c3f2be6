package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.update.Release
import com.dalrerio.mail.core.update.UpdateRoute

/** The route this copy would take for [r]: in place when its folder and the signing key allow, else the installer. */
fun bestRoute(r: Release): UpdateRoute? = UpdateRoute.best(
    r, InPlaceUpdate.folderBase, StagedUpdate.base,
    full = InPlaceUpdate.supported, small = StagedUpdate.supported,
)

/** The route in words, for example "a small update of 12 MB". */
fun routeWords(route: UpdateRoute): String = when (route.kind) {
    UpdateRoute.Kind.FULL_CHANGES -> "an update of the changed files"
    UpdateRoute.Kind.SMALL -> "a small update"
    UpdateRoute.Kind.FULL_COMPLETE -> "a complete update"
    UpdateRoute.Kind.INSTALLER -> "the installer"
} + " of ${route.sizeMb} MB"

/** How an msiexec run ended, in words. */
fun installerMessage(code: Int): String = when (code) {
    0 -> "The update was installed."
    1602 -> "The update was cancelled."
    1603 -> "The update failed to install. Try again, or run the installer yourself."
    1618 -> "Another installation was running, so the update did not start. Try again later."
    3010 -> "The update was installed. Restart the PC to finish it."
    else -> "The installer ended with code $code."
}

package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.net.SignInRule
import com.dalrerio.mail.core.security.Login
import com.dalrerio.mail.core.security.LoginState
import com.dalrerio.mail.core.security.Totp
import java.io.File
import kotlin.jvm.Volatile
import kotlin.math.abs
import kotlinx.serialization.json.Json

/**
 * The desktop's sign-in and security rules, kept in one place so every screen reaches them
 * the same way.
 */
object Security {
    /** Ten minutes idle ends the session. */
    const val IDLE_LOCK_MS = 10 * 60 * 1000L

    /**
     * This is the vault key under which the authenticator secret is kept.
     */
    private const val TOTP = "totp-secret"

    var version by mutableStateOf(0)
        private set

    private val file: File get() = File(AppData.dir, "login.json")

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Read once from the encrypted login file; a missing or unreadable file starts from a fresh
     * [LoginState]. Every change is written back through the save callback.
     */
    val login: Login by lazy {
        // A missing file gives null, and the !! then throws, so runCatching turns both a missing
        // and an unreadable file into a fresh state.
        val opened = runCatching { json.decodeFromString(LoginState.serializer(), AppData.cipher.readText(file)!!) }
            .getOrElse { LoginState() }
        Login(
            initial = opened,
            totpSecret = { Accounts.vault.get(TOTP) },
            save = { AppData.cipher.writeText(file, json.encodeToString(LoginState.serializer(), it)) },
        )
    }

    /** The network password for this session only; it is held in memory, not written here. */
    @Volatile
    var sessionPassword: String = ""

    /**
     * Adopt what the server sent. Works both to set the password for the first time and to
     * change it later, because both arrive by the same route.
     */
    fun applySignIn(rule: SignInRule, loginId: String, password: String) {
        // This is read before any change, so both the event text and the version check below
        // compare against the previous mode.
        val wasSet = login.passwordMode
        if (rule.mode == "password") {
            // An empty password, or one that already matches, leaves the stored password alone and
            // only refreshes the device-admin flag.
            if (password.isNotEmpty() && !login.netPasswordMatches(password)) {
                login.setNetworkPassword(loginId, password, deviceAdmin = rule.deviceAdmin)
                sessionPassword = password
                // A failed record write is swallowed so it cannot undo the sign-in change above.
                runCatching {
                    AppData.records.append("SEC", AppData.user, mapOf(
                        "event" to if (wasSet) "ID password updated" else "Sign-in by ID and password (set by the Master)",
                        "loginId" to loginId,
                    ))
                }
            } else {
                login.setDeviceAdmin(rule.deviceAdmin)
            }
        } else if (wasSet) {
            login.dropNetworkPassword()
            sessionPassword = ""
            runCatching {
                AppData.records.append("SEC", AppData.user, mapOf(
                    "event" to "The Master set this ID to its own PIN and authenticator",
                    "loginId" to loginId,
                ))
            }
        }
        // The version is bumped when the password mode flips, and always on an "own" rule, so
        // screens that read it redraw.
        if (wasSet != login.passwordMode || rule.mode == "own") version++
    }

    /**
     * Checks a new password with the network and, if the rule is still password, adopts it
     * for this ID.
     */
    fun unlockWithNewPassword(password: String) {
        val rule = Net.checkPassword(password)
        // This throws before anything is changed, so the stored password and session stay as they
        // were.
        if (rule.mode != "password") error("The Master set this ID to its own PIN and authenticator. Sign in on the network page, then set them up.")
        login.setNetworkPassword(login.state.netLoginId, password, deviceAdmin = rule.deviceAdmin)
        sessionPassword = password
        runCatching {
            AppData.records.append("SEC", AppData.user, mapOf(
                "event" to "ID password updated",
                "loginId" to login.state.netLoginId,
            ))
        }
    }

    /**
     * A missing file or any text other than "on" reads as off.
     */
    var helloOn: Boolean
        get() = AppData.cipher.readText(File(AppData.dir, "hello.txt"))?.trim() == "on"
        set(v) = AppData.cipher.writeText(File(AppData.dir, "hello.txt"), if (v) "on" else "off")

    /** The name in the authenticator app. It does nothing but name the account shown there. */
    val accountName: String get() = login.state.netLoginId.ifBlank { AppData.user.substringBefore(" (") }

    fun newSecret(): String = Totp.newSecret()

    /**
     * Checks a code against the secret and, if it matches, saves the secret and the phone's
     * clock offset. Linking again needs the admin check first.
     */
    fun confirmSecret(secret: String, code: String, relink: Boolean = false): Boolean {
        if (relink) login.requireAdmin()
        // A null offset means the code did not match, and the method returns before anything is
        // stored.
        val offset = Totp.offset(secret, code, System.currentTimeMillis()) ?: return false
        Accounts.vault.put(TOTP, secret)
        login.linkAuthenticator(offset)
        AppData.records.append("SEC", AppData.user, buildMap {
            put("event", if (relink) "Authenticator app linked again (old link stopped)" else "Authenticator app linked")
            clockNote(offset)?.let { put("what", it) }
        })
        return true
    }

    /**
     * Offsets under a minute return null. For example, 5,400,000 ms gives m = 90, read as "1 h 30
     * min ahead of"; -180,000 ms gives "3 min behind".
     */
    fun clockNote(offsetMs: Long): String? {
        val m = abs(offsetMs) / 60_000
        if (m < 1) return null
        val amount = if (m >= 60) "${m / 60} h ${m % 60} min" else "$m min"
        return "the phone's clock is $amount ${if (offsetMs > 0) "ahead of" else "behind"} this PC; Eagle Mail allows for it"
    }

    /**
     * The server reset this ID's sign-in: the session password and the authenticator secret
     * are dropped and the login state is reset.
     */
    fun resetSignIn(approvedBy: String) {
        sessionPassword = ""
        Accounts.vault.remove(TOTP)
        login.resetByAdmin()
        runCatching {
            AppData.records.append("SEC", AppData.user, mapOf(
                "event" to "Sign-in reset over the network", "approvedBy" to approvedBy,
            ))
        }
    }

    /** Hides the locked folder when the window loses focus. */
    fun windowLostFocus() {
        LockedFolder.hide()
    }

    fun admin(what: String, action: () -> Unit) {
        login.requireAdmin()      // the admin check comes before any change
        action()
        // This only runs if the action did not throw.
        login.touchAdmin()
        runCatching {
            AppData.records.append("SEC", AppData.user, mapOf("event" to "Admin change", "what" to what))
        }
    }
}

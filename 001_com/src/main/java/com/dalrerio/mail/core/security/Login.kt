package com.dalrerio.mail.core.security

import com.dalrerio.mail.core.errors.EagleError
import com.dalrerio.mail.core.time.Clock
import java.security.SecureRandom

/**
 * The app's sign-in.
 *
 * Daily unlock uses a numeric PIN or, in password mode, a remembered network
 * password. An authenticator (TOTP) or a recovery code serves as the second
 * factor. An administrator session stays open for 15 minutes of idle time.
 */
class Login(
  initial: LoginState,
  /** TOTP secret, or null when no authenticator is linked. */
  private val totpSecret: () -> String?,
  private val save: (LoginState) -> Unit,
  private val clock: Clock = Clock.SYSTEM,
) {
  var state = initial
    private set

  /**
   * The in-memory state changes before save runs, so it stays changed even if save throws.
   */
  private fun update(s: LoginState) {
    state = s
    save(s)
  }

  /**
   * These two fields are never saved, so a new instance always starts locked with administration
   * closed.
   */
  private var unlocked = false
  private var adminUntil = 0L

  /** Whether the app is usable: a PIN with a linked authenticator, or a remembered password. */
  val isSetUp get() = (state.pin != null && totpSecret() != null) || state.netPassword != null

  /** Whether local unlock uses the remembered network password instead of the PIN. */
  val passwordMode get() = state.netPassword != null

  /** True when the remembered password has been entrusted to the master: it no
   *  longer opens administration. */
  val adminByMasterOnly get() = passwordMode && state.deviceAdmin == "master"

  val isUnlocked get() = unlocked

  val passwordsLocked get() = state.passwordsLocked
  /**
   * This is null when the app is locked or the window has passed, so requireAdmin also fails while
   * locked.
   */
  val adminOpenUntil get() = adminUntil.takeIf { unlocked && it > clock.now() }
  val recoveryLeft get() = state.recovery.size

  // ─── Lifecycle ────────────────────────────────────────

  /**
   * Set or replace the PIN. New recovery codes are generated only when
   * [newRecovery] is set; otherwise the existing ones are kept.
   */
  fun setPin(pin: String, newRecovery: Boolean = false, random: SecureRandom = SecureRandom()): List<String> {
    require(PIN.matches(pin)) { "The PIN must be 6 to 12 digits" }
    // Reject trivially guessable PINs.
    require(WEAK.none { pin.contains(it) } && pin.toSet().size > 1) {
      "Choose a PIN that is not a simple run like 123456 or 111111"
    }
    // The plaintext codes are returned only here; state keeps only their hashes. The list is empty
    // when newRecovery is false.
    val codes = if (newRecovery) List(10) { recoveryCode(random) } else emptyList()
    update(
      state.copy(
        pin = SlowHash.of(pin, random),
        failures = 0, lockedUntil = 0,
        recovery = if (newRecovery) codes.map { SlowHash.of(norm(it), random) } else state.recovery,
      )
    )
    return codes
  }

  /**
   * Record a newly linked authenticator and its clock offset. Any authenticator
   * window is accepted again afterwards.
   */
  fun linkAuthenticator(clockOffsetMs: Long) {
    update(
      state.copy(
        lastStep = Long.MIN_VALUE,
        clockOffsetMs = clockOffsetMs,
      )
    )
  }

  /** The learned authenticator offset, promoted by fresh codes. */
  val clockOffsetMs: Long get() = state.clockOffsetMs

  fun renewRecovery(random: SecureRandom = SecureRandom()): List<String> {
    requireAdmin()
    val codes = List(10) { recoveryCode(random) }
    update(
      state.copy(
        recovery = codes.map { SlowHash.of(norm(it), random) },
      )
    )
    return codes
  }

  /** Milliseconds until the next attempt is allowed (0 = now). */
  fun waitMs(): Long = maxOf(0, state.lockedUntil - clock.now())

  // ─── Login by network password ────────────────────────

  /**
   * Replace local unlock with a remembered network password and unlock the app.
   */
  fun setNetworkPassword(
    loginId: String,
    password: String,
    deviceAdmin: String = "password",
    random: SecureRandom = SecureRandom(),
  ) {
    require(password.isNotEmpty()) { "No password" }
    update(
      state.copy(
        failures = 0, lockedUntil = 0,
        netPassword = SlowHash.of(password, random),
        netLoginId = loginId, deviceAdmin = deviceAdmin, passwordsLocked = false,
      )
    )
    // Setting the password also lifts any password lock, clears failures and unlocks at once.
    unlocked = true
  }

  /** Whether [password] matches the remembered network password. */
  fun netPasswordMatches(password: String): Boolean =
    state.netPassword?.matches(password) ?: false

  /** Change only the persisted trust decision for the remembered password. */
  fun setDeviceAdmin(deviceAdmin: String) {
    if (passwordMode && state.deviceAdmin != deviceAdmin) {
      update(state.copy(deviceAdmin = deviceAdmin))
    }
  }

  /** Leave password mode and close administration. */
  fun dropNetworkPassword() {
    if (!passwordMode) return
    update(
      state.copy(
        netPassword = null,
        netLoginId = "", deviceAdmin = "password",
      )
    )
    // The app stays unlocked. After this, isSetUp again needs both a PIN and a linked
    // authenticator.
    adminUntil = 0
  }

  // ─── Unlock ───────────────────────────────────────────

  /**
   * Accept the currently configured local secret: PIN normally, or the
   * remembered network password when that device is in password mode.
   */
  fun unlock(pin: String) {
    // The wait is checked before comparing, so attempts during a lockout are neither hashed nor
    // counted.
    if (waitMs() > 0) throw EagleError("SEC-002")
    if (state.passwordsLocked) throw EagleError("SEC-005")
    val remembered = state.netPassword
    if (remembered != null) {
      if (remembered.matches(pin)) {
        update(state.copy(failures = 0, lockedUntil = 0))
        unlocked = true
      } else {
        failed()
        throw EagleError("SEC-001")
      }
      return
    }
    val current = checkNotNull(state.pin) { "No PIN set" }
    if (current.matches(pin)) {
      update(state.copy(failures = 0, lockedUntil = 0))
      unlocked = true
    } else {
      failed()
      throw EagleError("SEC-001")
    }
  }

  /**
   * Accept the operating system's own authentication decision. A rejection or
   * cancellation never reaches this call, so it is not counted as a failure.
   */
  @Throws(EagleError::class)
  fun unlockVerifiedByOs() {
    // This path skips the secret but still honours the lockout and passwordsLocked.
    check(state.pin != null || passwordMode) { "No PIN set" }
    if (waitMs() > 0) throw EagleError("SEC-002")
    if (state.passwordsLocked) throw EagleError("SEC-005")
    unlocked = true
  }

  fun changePin(current: String, new: String) {
    val checked = checkNotNull(state.pin) { "No PIN set" }
    if (waitMs() > 0) throw EagleError("SEC-002")
    if (state.passwordsLocked) throw EagleError("SEC-005")
    if (!checked.matches(current)) {
      failed()
      throw EagleError("SEC-001")
    }
    // The current PIN is already verified here. setPin keeps the existing recovery codes and
    // clears failures; if the new PIN is rejected, nothing is saved.
    setPin(new)
  }

  /** Unlock with an authenticator or recovery code, clearing the failure lock. */
  fun recover(code: String): Boolean {
    // passwordsLocked is deliberately not checked here, because this is the path that clears it.
    if (waitMs() > 0) throw EagleError("SEC-002")
    if (checkSecondFactor(code)) {
      update(state.copy(failures = 0, lockedUntil = 0, passwordsLocked = false))
      unlocked = true
      return true
    }
    failed()
    throw EagleError("SEC-003")
  }

  // ─── Administration ───────────────────────────────────

  /** Open the settings, resetting a 15-minute idle window. */
  fun openAdmin(code: String) {
    check(unlocked) { "Unlock the app first" }
    if (waitMs() > 0) throw EagleError("SEC-002")
    if (passwordMode) {
      // Once entrusted to the master, the remembered password no longer opens
      // administration.
      if (adminByMasterOnly) throw EagleError("SEC-007")
      if (!netPasswordMatches(code)) {
        failed()
        throw EagleError("SEC-001")
      }
      update(state.copy(failures = 0, lockedUntil = 0))
    } else {
      if (!checkSecondFactor(code)) {
        failed()
        throw EagleError("SEC-003")
      }
      update(state.copy(failures = 0, lockedUntil = 0))
    }
    adminUntil = clock.now() + ADMIN_WINDOW_MS
  }

  /**
   * Check a one-time authenticator code sent from elsewhere.
   *
   * Devices in password mode refuse it. A replayed or older window is
   * rejected; a fresh one is recorded and promotes the learned clock offset.
   */
  fun checkRemoteCode(code: String): Boolean {
    if (passwordMode) return false
    if (waitMs() > 0) return false
    val secret = totpSecret() ?: return false
    val expected = clock.now() + state.clockOffsetMs
    val digits = code.filter(Char::isDigit)
    val accepted = Totp.match(secret, digits, expected)
    if (accepted == null) {
      failed()
      return false
    }
    // A stale or replayed value must not inform the clock estimate.
    if (accepted <= state.lastStep) return false
    // Each step of difference counts as 30 s. A code accepted one step ahead of the expected step
    // adds 30 000 ms to the offset.
    val offset = state.clockOffsetMs + (accepted - Totp.step(expected)) * 30_000L
    update(state.copy(lastStep = accepted, clockOffsetMs = offset, failures = 0, lockedUntil = 0))
    return true
  }

  fun requireAdmin() {
    if (adminOpenUntil == null) throw EagleError("SEC-004")
  }

  /** Settings register use, deferring the idle close. */
  fun touchAdmin() { if (adminOpenUntil != null) adminUntil = clock.now() + ADMIN_WINDOW_MS }

  fun closeAdmin() { adminUntil = 0 }

  /** Locking the app also closes administration — no window survives a lock. */
  fun lock() {
    unlocked = false
    adminUntil = 0
  }

  /**
   * Reset the sign-in to a fresh state, locking the app and closing
   * administration.
   */
  fun resetByAdmin() {
    update(LoginState())
    unlocked = false
    adminUntil = 0
  }

  // ─── Internals ────────────────────────────────────────

  private fun failed() {
    // From the fifth failure the wait is 30 s shifted left by (failures − 5), capped at one hour:
    // 5 → 30 s, 8 → 4 min, 11 → 32 min, 12 or more → 1 h. Once set, passwordsLocked stays set
    // here; only recover, setNetworkPassword or resetByAdmin clear it.
    val failures = state.failures + 1
    // From the fifth failure the wait starts at 30 s and doubles up to an hour;
    // ten failures lock passwords until recovery.
    val wait = when {
      failures < 5 -> 0L
      else -> minOf(3_600_000L, 30_000L shl minOf(failures - 5, 7))
    }
    update(
      state.copy(
        failures = failures,
        lockedUntil = if (wait > 0) clock.now() + wait else 0,
        passwordsLocked = state.passwordsLocked || failures >= LOCK_PASSWORDS_AT,
      )
    )
  }

  /** Accept either the current authenticator window or an unused recovery code. */
  private fun checkSecondFactor(code: String): Boolean {
    // Authenticator codes are read as digits only; recovery codes go through norm instead.
    val digits = code.filter(Char::isDigit)
    totpSecret()?.let { secret ->
      val offset = state.clockOffsetMs
      val expected = clock.now() + offset
      val step = Totp.match(secret, digits, expected)
      // Never accept a replayed (or older) authenticator window — even one
      // still inside the drift allowance.
      if (step != null && step > state.lastStep) {
        // The code itself is the most precise time evidence there is:
        // promote the offset to the exact value that produced it, so a wrong
        // drifting device clock self-heals at the first successful use.
        val promoted = offset + (step - Totp.step(expected)) * 30_000L
        update(state.copy(lastStep = step, clockOffsetMs = promoted))
        return true
      }
    }
    val normalized = norm(code)
    // Only a 10-character normalized code is compared, so other inputs never reach the slow hash.
    // norm drops the hyphen and folds case, so "abcde-fghjk" matches.
    val hit = state.recovery.firstOrNull { normalized.length == 10 && it.matches(normalized) }
    if (hit != null) {
      // Removing the matched hash makes each recovery code single-use.
      update(state.copy(recovery = state.recovery - hit))
      return true
    }
    return false
  }

  companion object {
    /** 15 minutes. */
    const val ADMIN_WINDOW_MS = 15 * 60_000L

    /** Enough authentication failures to stop unattended guessing and require recovery. */
    const val LOCK_PASSWORDS_AT = 10

    private val PIN = Regex("""\d{6,12}""")
    private val WEAK = listOf("123456", "234567", "345678", "456789", "987654", "876543", "765432", "654321", "012345")
    private const val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

    fun recoveryCode(random: SecureRandom): String =
      (1..10)
        .map { ALPHABET[random.nextInt(ALPHABET.length)] }
        .joinToString("")
        .chunked(5)
        .joinToString("-")

    fun norm(code: String) = code.uppercase().filter { it in ALPHABET }
  }
}

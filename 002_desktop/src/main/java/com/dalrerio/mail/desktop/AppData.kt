package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.plan.PlanTier
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.plan.SetupRecord
import com.dalrerio.mail.core.plan.Trial
import com.dalrerio.mail.core.records.RecordChain
import com.dalrerio.mail.core.secrets.FileKeySealer
import com.dalrerio.mail.core.secrets.Sealer
import com.dalrerio.mail.core.security.DataCipher
import java.io.File

/**
 * Where EagleMail keeps its files on this machine: `%APPDATA%\EagleMail`, or
 * `~/.eaglemail` where there is no APPDATA.
 */
object AppData {
    val dir: File by lazy {
        val base = System.getenv("APPDATA")?.let { File(it, "EagleMail") }
            ?: File(System.getProperty("user.home"), ".eaglemail")
        base.mkdirs()
        base
    }

    /**
     * What holds the keys.
     *
     * On Windows this is [WindowsSealer]; elsewhere a [FileKeySealer] with its key
     * in the data folder.
     */
    val sealer: Sealer by lazy { sealerIn(dir) }

    /** The sealer for the data folder [folder]: the key file lives in the folder off Windows. */
    fun sealerIn(folder: File): Sealer {
        // A missing os.name counts as not Windows.
        val os = System.getProperty("os.name").orEmpty()
        return if (os.startsWith("Windows")) WindowsSealer
        else FileKeySealer(File(folder, "dev-sealer.key"))
    }

    /**
     * Built from the sealer, so the sealer is created first on first use.
     */
    val cipher: DataCipher by lazy { DataCipher.loadOrCreate(File(dir, "data.key"), sealer) }

    val records: RecordChain by lazy { RecordChain(File(dir, "records.jsonl"), cipher = cipher) }

    val setup: SetupRecord by lazy { SetupRecord(records) }

    fun isSetUp(): Boolean = setup.history().isNotEmpty()

    /** The profile held in the current setup record. */
    val profile: Profile
        get() = Profile.valueOf(setup.current().getValue("profile"))

    /** Who this install belongs to, followed by the OS user name. */
    val user: String
        get() {
            val fields = setup.current()
            // The first non-blank field in this order wins. With none, the install is named "this
            // PC".
            val who = listOf("adminEmail", "masterEmail", "email", "name")
                .firstNotNullOfOrNull { fields[it]?.takeIf(String::isNotBlank) }
                ?: "this PC"
            return "$who (${System.getProperty("user.name").orEmpty()})"
        }

    /**
     * Throws when there is no setup record yet, so check isSetUp first.
     */
    val setupAt: Long get() = setup.history().first().at

    val trialDays: Long
        get() = Trial.days(
            runCatching { profile }.getOrNull(),
            setupAt,
        )

    private const val DAY = 86_400_000L

    fun trialDaysLeft(now: Long = System.currentTimeMillis()): Long {
        val endsAt = setupAt + trialDays * DAY
        // Rounds up to whole days: 1 ms left counts as 1 day, and exactly 2 days as 2. Past the
        // end it is 0, never negative.
        return ((endsAt - now + DAY - 1) / DAY).coerceAtLeast(0)
    }

    /**
     * The tier every feature is gated on.
     *
     * It follows the licence, not the setup choice.
     */
    fun tier(now: Long = System.currentTimeMillis()): PlanTier {
        // A clock wound back before the licence's last known time is not trusted.
        val trusted = maxOf(now, LicenceState.time.now())
        return LicenceState.entitlement(trusted).tier
    }
}

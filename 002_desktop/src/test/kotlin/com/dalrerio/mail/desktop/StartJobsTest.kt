package com.dalrerio.mail.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import com.dalrerio.mail.core.errors.EagleError
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.security.Login
import com.dalrerio.mail.core.security.LoginState
import com.dalrerio.mail.core.security.Totp
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** The program's start: the self-test, the first-run gates, lock and unlock, the admin gate, one instance, profiles and restores. */
class StartJobsTest {

    /** `--selftest` through main in its own JVM, since it ends the process with its exit code. */
    @Test
    fun `selftest prints one line per check and exits 1 exactly when one fails`() {
        val home = Files.createTempDirectory("eaglemail-selftest").toString()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "-Duser.home=$home", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
            "com.dalrerio.mail.desktop.MainKt", "--selftest")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = p.inputStream.bufferedReader().readText()
        assertTrue(p.waitFor(120, TimeUnit.SECONDS))
        val lines = out.lines().filter { it.startsWith("SELFTEST ") }
        assertEquals(4, lines.size, out)
        assertTrue(lines.all { Regex("SELFTEST (PASS|FAIL) .+: .*").matches(it) }, out)
        assertTrue(lines.any { it.startsWith("SELFTEST PASS Mail TLS ciphers in the runtime: ") && "TLSv1.2" in it }, out)
        assertEquals(if (lines.any { it.startsWith("SELFTEST FAIL") }) 1 else 0, p.exitValue())
    }

    /** The wizard resumed at a later step from its draft; Start over while that step is still leaving. */
    @Test
    fun `Start over from a later step of the setup wizard lands on step 1 with the draft gone`() {
        TestHome.ready()
        SetupDraft.save(SetupDraft.State("ORGANISE", Profile.VESSEL.name, values = mapOf("name" to "Blue Gull")))
        // What the program would stop on: an error thrown while a frame is drawn.
        val thrown = mutableListOf<Throwable>()
        val scene = ImageComposeScene(1000, 700, Density(1f), coroutineContext = Dispatchers.Unconfined + CoroutineExceptionHandler { _, e -> thrown += e }) { SetupWizard {} }
        var clock = 0L
        fun frames(n: Int) = repeat(n) { scene.render(clock); clock += 20_000_000 }
        try {
            frames(20)
            TestHome.click(scene, Offset(700f, 50f))
            frames(40)
        } finally {
            scene.close()
        }
        assertEquals(emptyList<Throwable>(), thrown)
        assertNull(SetupDraft.load())
    }

    /** DesktopRoot's gates read these in order: set up, then a sign-in set up, then unlocked; setup, link, lock, unlock and recovery as the screens call them. */
    @Test
    fun `the gates open in order and the lock screen takes the right PIN and each recovery code once`() {
        TestHome.ready()
        assertTrue(AppData.isSetUp())
        // The security setup: PIN (with recovery codes, unlocked at once), then the phone link.
        val codes = Security.login.setPin("480613", true)
        Security.login.unlock("480613")
        assertFalse(Security.login.isSetUp, "a PIN without the authenticator is not a sign-in")
        val secret = Security.newSecret()
        assertTrue(Security.confirmSecret(secret, Totp.code(secret, Totp.step(System.currentTimeMillis()))))
        assertTrue(Security.login.isSetUp && Security.login.isUnlocked)
        assertEquals(10, codes.size)

        // Ctrl+L: the shell's lock; the lock screen's PIN field.
        Security.login.lock()
        assertFalse(Security.login.isUnlocked)
        val wrong = runCatching { Security.login.unlock("480614") }.exceptionOrNull()!!
        assertTrue(errorText(wrong).startsWith("SEC-001"), errorText(wrong))
        assertFalse(Security.login.isUnlocked)
        Security.login.unlock("480613")
        assertTrue(Security.login.isUnlocked)

        // Forgot PIN: a recovery code opens once, then is spent.
        Security.login.lock()
        assertTrue(Security.login.recover(codes[0].lowercase()))
        assertTrue(Security.login.isUnlocked)
        Security.login.lock()
        assertEquals("SEC-003", (assertThrows<EagleError> { Security.login.recover(codes[0]) }).code.code)
        assertFalse(Security.login.isUnlocked)

        // The admin-code gate: held while admin is closed, run only after the code.
        Security.login.unlock("480613")
        val gate = AdminGate()
        var ran = 0
        gate.run("Change a setting") { ran++ }
        assertEquals(0, ran)
        val (what, action) = gate.pending!!
        assertThrows<EagleError> { Security.login.openAdmin("ZZZZZ-ZZZZZ") }
        assertEquals(0, ran)
        Security.login.openAdmin(codes[1])
        Security.admin(what, action)
        assertEquals(1, ran)
        // With admin open, the next action runs at once; a lock closes admin again.
        gate.pending = null
        gate.run("Another") { ran++ }
        assertEquals(2, ran)
        Security.login.lock()
        assertNull(Security.login.adminOpenUntil)
        Security.login.unlock("480613")
    }

    @Test
    fun `wrong PINs bring a wait that refuses even the right PIN until it runs out`() {
        var now = 1_000_000L
        val login = Login(LoginState(), totpSecret = { null }, save = {}, clock = { now })
        login.setPin("480613")
        repeat(4) { assertThrows<EagleError> { login.unlock("000001") } }
        assertEquals(0, login.waitMs())
        assertEquals("SEC-001", assertThrows<EagleError> { login.unlock("000001") }.code.code)
        assertEquals(30_000, login.waitMs())
        assertEquals("SEC-002", assertThrows<EagleError> { login.unlock("480613") }.code.code)
        now += 30_000
        login.unlock("480613")
        assertTrue(login.isUnlocked)
    }

    /** A second launch finds the first on loopback, asks it to show its window and backs off. */
    @Test
    fun `a second launch shows the running window and does not claim`() {
        assertFalse(SingleInstance.showIfRunning(), "nothing else may hold the instance port")
        assertTrue(SingleInstance.claim())
        val before = SingleInstance.showRequests.value
        assertTrue(SingleInstance.showIfRunning())
        assertEquals(before + 1, SingleInstance.showRequests.value)
        assertFalse(SingleInstance.claim())
    }

    /** The drawer's switch writes the sealed request that the next start applies. */
    @Test
    fun `a profile switch is applied at the next start and a forged request is ignored`() {
        TestHome.ready()
        val root = Files.createTempDirectory("eaglemail-profiles").toFile()
        Profiles.rootOverride = root
        try {
            File(root, "EagleMail").mkdirs(); File(root, "EagleMail/who").writeText("office")
            File(root, "EagleMail.Ship").mkdirs(); File(root, "EagleMail.Ship/who").writeText("ship")
            assertEquals(listOf("Ship"), Profiles.parked())
            // What Profiles.switchTo("Ship", "Office") leaves before it exits.
            val marker = File(root, "eaglemail-profile-switch.txt")
            marker.writeBytes(ProfileSeal.sealRequest("park=Office\nopen=Ship\n"))
            assertNull(Profiles.applyPending())
            assertEquals("ship", File(root, "EagleMail/who").readText())
            assertEquals(listOf("Office"), Profiles.parked())
            assertFalse(marker.exists())

            marker.writeText("park=X\nopen=Office\n")
            assertTrue(Profiles.applyPending()!!.contains("did not write"))
            assertEquals("ship", File(root, "EagleMail/who").readText())
        } finally {
            Profiles.rootOverride = null
        }
    }

    /** Starting another profile notes the switch; the record the exit hook makes must not mark the left profile live again. */
    @Test
    fun `a profile left by a switch is not recorded live again at exit`() {
        TestHome.ready()
        Profiles.rootOverride = Files.createTempDirectory("eaglemail-profiles").toFile()
        val id = File(AppData.dir, "profile.id")
        try {
            ProfileSeal.record()
            ProfileSeal.noteSwitch("Office", null)
            ProfileSeal.record()
            // The next start opens a new folder, which has no identity yet.
            val kept = id.readText(); id.delete()
            ProfileSeal.check(restored = false)
            id.writeText(kept)
            assertNull(ProfileSeal.alert)
        } finally {
            Profiles.rootOverride = null
        }
    }

    @Test
    fun `a staged restore is put in place at start with the replaced file kept`() {
        TestHome.ready()
        val here = File(AppData.dir, "restore-probe.txt").apply { writeText("old") }
        val pending = File(AppData.dir, "restore-pending").apply { mkdirs() }
        File(pending, ".selective").writeText("")
        File(pending, "restore-probe.txt").writeText("restored")
        assertTrue(Backups.hasPending)
        Backups.applyPending()
        assertFalse(Backups.hasPending)
        assertEquals("restored", here.readText())
        assertTrue(File(AppData.dir, "previous").walk().any { it.name == "restore-probe.txt" && it.readText() == "old" })
        assertFalse(File(AppData.dir, ".selective").exists())
    }

    @Test
    fun `a saved backup passes the drill, which quiets the reminder, and a restore point stages back`() {
        TestHome.ready()
        val pass = "harbour-lights-7".toCharArray()
        assertTrue(Backups.reminder()!!.startsWith("No backup has left this PC yet."))
        val file = File(Files.createTempDirectory("eaglemail-bk").toFile(), "monday.eaglebak")
        Backups.export(file, pass, "before the move")
        assertEquals("Monthly restore drill due: check that your latest backup opens, without changing anything.", Backups.reminder())
        assertTrue(Backups.drill(file, pass).startsWith("Drill passed: monday.eaglebak opens"))
        assertNull(Backups.reminder())
        val point = Backups.makePoint(com.dalrerio.mail.core.backup.RestorePoints.Kind.MANUAL, "probe")
        assertEquals("probe", Backups.stagePoint(Backups.points().first { it.file == point }).note)
        assertTrue(Backups.hasPending)
        Backups.cancelPending()
    }
}

package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.text.Words
import com.dalrerio.mail.core.update.AppUpdatePackage
import com.dalrerio.mail.core.update.UpdateCheck
import com.dalrerio.mail.core.update.UpdateKey
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader
import java.security.PublicKey

/**
 * The app-only update. A signed package is verified and staged under app data, and the next start runs it in a
 * classloader of its own instead of the installed copy.
 */
object StagedUpdate {

    private const val PROP = "eaglemail.staged" // the version of the staged bundle this process runs, set only while one runs
    private const val BASE_PROP = "eaglemail.installed" // the installed version a staged bundle runs on

    /** Where update files live, under app data. */
    val root: File get() = File(AppData.dir, "update")

    /** Where a staged bundle's files and manifest live. */
    val dir: File get() = File(root, "staged")

    /** The key bundled with this build, or null when it carries none or it can't be read. */
    internal val publicKey: PublicKey? by lazy {
        // A missing resource gives null here, and an unreadable or malformed key gives null
        // through runCatching, so neither case throws.
        StagedUpdate::class.java.getResourceAsStream("/update-public-key.txt")?.use {
            runCatching { UpdateKey.fromBase64(it.readBytes().toString(Charsets.US_ASCII)) }.getOrNull()
        }
    }

    /** Whether this build can check an app-only update at all. */
    val supported: Boolean get() = publicKey != null

    /** The version of the staged bundle this process is running, or null on the installed copy. */
    val runningStaged: String? get() = System.getProperty(PROP)

    /** The base a staged package has to be built on from here. */
    val base: String get() = UpdateCheck.packageBase(
        runningStaged,
        System.getProperty(BASE_PROP),
        runningStaged?.let { AppUpdatePackage.staged(dir)?.base },
        "1.6.0",
    )

    /** What is staged for the next start, or null. Excludes what is already running. */
    fun pending(): AppUpdatePackage.Manifest? = AppUpdatePackage.staged(dir)?.takeIf { it.version != runningStaged }

    /**
     * Verifies [zip] and stages it for the next start, then records and logs what it did.
     */
    fun install(zip: File): AppUpdatePackage.Manifest {
        // Checked before anything is staged, so a build without a key never writes to the staged
        // folder.
        val key = publicKey
            ?: throw AppUpdatePackage.Problem(
                "This build has no update key, so app-only updates can't be checked. Use the installer.",
            )
        val m = AppUpdatePackage.stage(zip, key, base, dir)
        // A failed record is ignored, so it never undoes the staging or fails the install.
        runCatching {
            AppData.records.append("SU", AppData.user, mapOf(
                "event" to "App update staged",
                "version" to m.version,
                "base" to m.base,
                "files" to m.files.joinToString { it.name },
            ))
        }
        AppLog.add("Update ${m.version} staged (${Words.n(m.files.size, "file")}); it runs from the next start.")
        return m
    }

    /** Clears what has been staged and records it. */
    fun discard() {
        AppUpdatePackage.clear(dir)
        runCatching {
            AppData.records.append("SU", AppData.user, mapOf("event" to "App update discarded"))
        }
    }

    /**
     * If a staged bundle is waiting for this install, runs it in-process and returns true, so the caller must not start
     * the installed copy. A bundle for another base, or not newer than the install, is cleared; so is one that has
     * failed to start too often.
     */
    fun relaunchIfStaged(args: Array<String>): Boolean {
        // System properties are shared across the whole JVM, so the bundle sees PROP too and does
        // not relaunch itself.
        if (runningStaged != null) return false
        val m = AppUpdatePackage.staged(dir) ?: return false
        // Both checks compare against the installed 1.6.0: the base must equal it, and the version
        // must be newer.
        if (UpdateCheck.compare(m.base, "1.6.0") != 0 ||
            UpdateCheck.compare(m.version, "1.6.0") <= 0
        ) {
            AppUpdatePackage.clear(dir) // built on another base, or not newer than what is installed
            return false
        }
        // A false result means the bundle has used up its start attempts, which the log counts as
        // three.
        if (!AppUpdatePackage.startAttempt(dir)) {
            AppLog.add("Update ${m.version} did not start ${Words.n(3, "time")}; back to the installed " +
                "1.6.0" + ".")
            AppUpdatePackage.clear(dir)
            runCatching {
                AppData.records.append("SU", "system", mapOf(
                    "event" to "App update reverted",
                    "version" to m.version,
                    "why" to "did not start ${Words.n(3, "time")}",
                ))
            }
            return false
        }
        // The installed copy's classpath entries, with blanks dropped, are handed to classpath
        // with the staged files.
        val installed = System.getProperty("java.class.path").split(File.pathSeparator)
            .filter { it.isNotBlank() }.map { File(it) }
        val cp = AppUpdatePackage.classpath(dir, m, installed)
        // Set before main runs because the bundle reads them as JVM-wide properties, which its
        // separate classloader still sees.
        System.setProperty(PROP, m.version)
        System.setProperty(BASE_PROP, "1.6.0")
        return try {
            runIsolated(cp, "com.dalrerio.mail.desktop.MainKt", args)
            true
        } catch (e: Throwable) {
            System.clearProperty(PROP)
            // Reflection wraps an exception thrown by main in InvocationTargetException, so it is
            // unwrapped to log the real cause.
            val cause = (e as? InvocationTargetException)?.targetException ?: e
            // Once the bundle has started, its failure is its own; only a failed start falls back to the installed copy.
            if (AppUpdatePackage.hasStarted(dir)) {
                AppLog.add("Update ${m.version} ended with an error", cause)
                // Returning true stops the caller from also starting the installed copy after the
                // bundle has run.
                return true
            }
            AppLog.add("Update ${m.version} could not start; running the installed 1.6.0.", cause)
            false
        }
    }

    /**
     * Runs [mainClass]'s `main` from [classpath] in a classloader whose parent is the platform classloader, so none of
     * the running app's classes are shared with it. Blocks until `main` returns.
     */
    internal fun runIsolated(classpath: List<File>, mainClass: String, args: Array<String>) {
        // A parent-first loader with the platform loader as parent never resolves the app's own
        // classes, so the staged copies load instead.
        val loader = URLClassLoader(
            "eagle-mail-update",
            classpath.map { it.toURI().toURL() }.toTypedArray(),
            ClassLoader.getPlatformClassLoader(),
        )
        val thread = Thread.currentThread()
        val before = thread.contextClassLoader
        // Libraries that look classes up through the context loader then find the bundle's
        // classes; the finally block restores the old loader even when main throws.
        thread.contextClassLoader = loader
        try {
            loader.loadClass(mainClass).getMethod("main", Array<String>::class.java).invoke(null, args)
        } finally {
            thread.contextClassLoader = before
        }
    }

    /** Marks a running staged bundle as started. */
    fun started() { if (runningStaged != null) AppUpdatePackage.started(dir) }
}

package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.errors.LastActions
import com.dalrerio.mail.core.errors.Redact
import com.dalrerio.mail.core.mail.ErrorLog
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's own log, kept in the data folder, plus the crash report of the last run.
 *
 * Text is scrubbed by [Redact] before it lands here.
 */
object AppLog {
    private const val KEEP = 300
    private const val MAX_BYTES = 1_000_000L
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
    private val recent = ArrayDeque<String>()

    private val file: File get() = File(AppData.dir, "eagle-mail.log")
    private val crashFile: File get() = File(AppData.dir, "crash.txt")
    private val lastCrashFile: File get() = File(AppData.dir, "crash-last.txt")

    /** One line, scrubbed, on a single line and cut to 500 characters. */
    @Synchronized
    fun add(text: String) {
        // Line breaks become " | " so each entry stays one line in the file and in tail.
        val line = fmt.format(Date()) + " " + Redact.text(text)
            .replace(Regex("[\\r\\n]+"), " | ").take(500)
        recent.addLast(line)
        // Only the newest 300 lines stay in memory.
        while (recent.size > KEEP) recent.removeFirst()
        // A failed write is dropped and never reaches the caller. The line still stays in memory.
        runCatching {
            if (file.exists() && file.length() > MAX_BYTES)
                // Past 1 MB the file is cut to its last 300 lines before appending, which keeps it
                // bounded.
                file.writeText(file.readLines().takeLast(KEEP).joinToString("\n") + "\n")
            file.appendText(line + "\n")
        }
    }

    /** A caught error, by class name and at most 200 characters of its message. */
    fun add(shown: String, e: Throwable) =
        add("$shown \u00b7 ${e.javaClass.simpleName}: ${e.message.orEmpty().take(200)}")

    @Synchronized
    fun tail(n: Int = 100): List<String> {
        // After a restart memory is empty, so the last lines are reloaded from the file.
        if (recent.isEmpty())
            runCatching {
                if (file.exists()) file.readLines().takeLast(n).forEach(recent::addLast)
            }
        return recent.toList().takeLast(n)
    }

    /**
     * Sends errors reported to [ErrorLog] into this log, and registers a last-resort
     * handler so a crash leaves a report behind before the previous handler runs.
     */
    fun install() {
        ErrorLog.sink = { shown, e -> add(shown, e) }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching {
                val writer = StringWriter()
                e.printStackTrace(PrintWriter(writer))
                crashFile.writeText(
                    fmt.format(Date()) + " thread " + thread.name + "\n" +
                        Redact.text(writer.toString().lines().take(40).joinToString("\n")) +
                        "\n\nLast actions:\n" + LastActions.lines().joinToString("\n"),
                )
                add("Crash on thread ${thread.name}", e)
            }
            // The previous handler runs even when writing the report failed.
            previous?.uncaughtException(thread, e)
        }
    }

    /**
     * What the last run died on, read once so it is not mistaken for a fresh one.
     *
     * The report is copied to crash-last.txt before the file is removed.
     */
    fun takeCrash(): String? = runCatching {
        if (!crashFile.exists()) return null
        val text = crashFile.readText()
        // Copied before deleting so lastCrash can still show it after this read.
        lastCrashFile.writeText(text)
        crashFile.delete()
        text
    }.getOrNull()

    /** The most recent crash, whether or not it has already been seen. */
    fun lastCrash(): String? = runCatching {
        if (lastCrashFile.exists()) lastCrashFile.readText() else null
    }.getOrNull()
}

/*
 * Builds a month's protection report from device records. figures filters holds, screenings and
 * protection-log events to one calendar month in a given zone and counts them into Figures. lines
 * turns those counts into titled lines, with a note that says plainly when a stream had nothing,
 * and text joins the title, an optional company line and the lines. No state is kept between
 * calls, so the Figures from figures is what the other functions take.
 */
package com.dalrerio.mail.core.organise

import com.dalrerio.mail.core.security.HoldStore
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object MonthlyReport {

  /**
   * Events are matched by these constants' names against the log's kind strings, so renaming a
   * constant stops its events being counted.
   */
  enum class Kind { SEND_CHECK_FIXED, SEND_CHECK_SENT, CAUTION_SENDER, PHISHING_REPORTED }

  /** Everything the month's numbers are made of. */
  data class Figures(
      val month: YearMonth,
      val held: Int,
      val stopped: Int,
      val releasedByPhone: Int,
      val stillHeld: Int,
      val sendFixed: Int,
      val sendAnyway: Int,
      val screenings: Int,
      val screeningMatches: Int,
      val cautionSenders: Int,
      val phishingReported: Int = 0,
  ) {
    /**
     * Leaves out stopped, releasedByPhone, stillHeld and screeningMatches because figures derives
     * them as subsets of held or screenings.
     */
    val anything: Boolean
      get() =
          held + sendFixed + sendAnyway + screenings + cautionSenders + phishingReported > 0
  }

  /** One line of the report, plain words and the real number. */
  data class Line(val title: String, val value: String, val note: String)

  /**
   * Month depends on zone, so a mail near midnight at a month's end can land in different months
   * in different zones.
   */
  private fun monthOf(ms: Long, zone: ZoneId): YearMonth =
      YearMonth.from(Instant.ofEpochMilli(ms).atZone(zone))

  fun figures(
      month: YearMonth,
      zone: ZoneId,
      holds: List<HoldStore.Held>,
      screenings: List<Pair<Long, Int>>,
      events: List<ProtectionLog.Event>
  ): Figures {
    /**
     * A hold counts in the month it was held, even if it was released or rejected in a later
     * month.
     */
    val holdsThen = holds.filter { monthOf(it.heldAt, zone) == month }
    val eventsThen = events.filter { monthOf(it.at, zone) == month }
    /**
     * Kinds with no events are missing from this map, hence the ?: 0 defaults below; kinds outside
     * Kind are counted but never read.
     */
    val byKind = eventsThen.groupingBy { it.kind }.eachCount()
    /**
     * Each pair is a time and a match count; any count above zero is one possible match, so counts
     * 0, 2 and 1 give 3 screenings and 2 matches.
     */
    val screenedThen = screenings.filter { monthOf(it.first, zone) == month }
    return Figures(
        month = month,
        held = holdsThen.size,
        stopped = holdsThen.count { it.state == HoldStore.State.REJECTED },
        releasedByPhone = holdsThen.count { it.state == HoldStore.State.RELEASED },
        stillHeld = holdsThen.count { it.state == HoldStore.State.HELD },
        sendFixed = byKind[Kind.SEND_CHECK_FIXED.name] ?: 0,
        sendAnyway = byKind[Kind.SEND_CHECK_SENT.name] ?: 0,
        screenings = screenedThen.size,
        screeningMatches = screenedThen.count { it.second > 0 },
        cautionSenders = byKind[Kind.CAUTION_SENDER.name] ?: 0,
        phishingReported = byKind[Kind.PHISHING_REPORTED.name] ?: 0,
    )
  }

  /**
   * Locale is fixed to UK English, so the month name does not follow the device language.
   */
  fun title(f: Figures): String =
      "Eagle Mail protection report, " +
          f.month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.UK))

  /** The plain-words lines, honest when a stream saw nothing that month. */
  fun lines(f: Figures): List<Line> =
      listOf(
          Line(
              "Payment mails held",
              f.held.toString(),
              if (f.held == 0) "No mail changed bank details or imitated a company you deal with."
              else
                  "${f.stopped} confirmed as fraud and stopped, ${f.releasedByPhone} checked by phone and released" +
                      (if (f.stillHeld > 0) ", ${f.stillHeld} still waiting for a call" else "") + "."),
          Line(
              "Mails stopped before sending",
              (f.sendFixed + f.sendAnyway).toString(),
              if (f.sendFixed + f.sendAnyway == 0) "No wrong recipient or risky attachment was found."
              else
                  "${f.sendFixed} corrected after the warning, ${f.sendAnyway} sent after a second look."),
          Line(
              "Senders flagged for a check",
              f.cautionSenders.toString(),
              if (f.cautionSenders == 0) "No look-alike or unconfirmed sender was opened." else
                  "Look-alike addresses, screening matches or mail its own domain did not confirm."),
          Line(
              "Phishing mails reported",
              f.phishingReported.toString(),
              if (f.phishingReported == 0) "No mail was reported as phishing."
              else
                  "Reported to the mail provider's abuse desk and the company's security desk, the original attached unchanged."),
          Line(
              "Sanctions screenings",
              f.screenings.toString(),
              if (f.screenings == 0) "Screening found nothing to check this month."
              else "${f.screeningMatches} with a possible match to review; every check is in the screening record.",
          ),
      )

  /** The report as paste-ready text. */
  fun text(f: Figures, company: String): String = buildString {
    appendLine(title(f))
    // A blank or whitespace-only company name drops the line instead of printing an empty one.
    if (company.isNotBlank()) appendLine(company)
    appendLine()
    // Each line prints as "title: value", with its note indented two spaces beneath.
    lines(f).forEach {
      appendLine("${it.title}: ${it.value}")
      appendLine("  ${it.note}")
    }
    appendLine()
    appendLine(
        "Counts come from this device's own records. Mail content is not included.")
  }
}

/*
 * Sorts the first 40 mails into batch items, testing for a noon report before a SOF, so a mail
 * that matches both becomes a noon report. Each item carries a source key, which is checked
 * against the marine desk to skip mails already recorded. Kind 0 items carry a reason and are left
 * unticked.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.ai.NoonReports
import com.dalrerio.mail.core.ai.SofEvents
import com.dalrerio.mail.core.mail.MessageSummary
import java.time.LocalDate
import java.time.ZoneId

/**
 * Builds the "read the mail" batch — every recent mail run through
 * [NoonReports] first, the SOF parser for whatever isn't a noon report.
 *
 * Kind 0 is skipped, 1 is a noon report, 2 is a SOF.
 *
 * @return the classified items, capped at 40.
 */
internal suspend fun marineBatchItems(mails: List<MessageSummary>, zone: ZoneId): List<BatchItem> =
    mails.take(40).map { m ->
        val net = m.accountId == "ship-network"
        // A ship-network mail matches the network message whose key, prefixed with "net:", equals
        // the mail's folder; with no match, k is null.
        val k = if (net) Net.messages.value.firstOrNull { "net:" + it.key == m.folder } else null
        // With no matching message the key is a bare "net:".
        val src = if (net) "net:" + (k?.mail?.id ?: "")
        else m.messageId.ifBlank { "${m.accountId}:${m.uid}" }
        // A failed or blank full-text read falls back to Files.textOf.
        val text = if (net) k?.mail?.body ?: ""
        else runCatching { Shield.fullText(m) }.getOrDefault("").ifBlank { Files.textOf(m) }

        when {
            NoonReports.looksLikeNoon(m.subject, text) -> {
                if (MarineDesk.hasNoonFrom(src))
                    BatchItem(m, src, 0, null, emptyList(), "", "", "already in the noon reports", false)
                else {
                    // A blank vessel is filled from the first value of guessVesselPort before the
                    // usability check.
                    val parsed = NoonReports.parse(m.subject, text).let { p ->
                        if (p.vessel.isBlank()) p.copy(vessel = MarineDesk.guessVesselPort(m.subject, text).first)
                        else p
                    }
                    if (parsed.isUsable)
                        BatchItem(m, src, 1, parsed, emptyList(), "", "", "", ticked = true)
                    else BatchItem(m, src, 0, null, emptyList(), "", "",
                        "no position, speed, ETA or ROB found", false)
                }
            }
            SofEvents.looksLikeSof(m.subject, text) -> {
                if (MarineDesk.hasSofFrom(src))
                    BatchItem(m, src, 0, null, emptyList(), "", "", "already in the SOF register", false)
                else {
                    // The current date in the zone is passed to the parser along with the text.
                    val events = SofEvents.parse(text, zone, LocalDate.now(zone))
                    if (events.isEmpty())
                        BatchItem(m, src, 0, null, emptyList(), "", "",
                            "no dated and timed lines found", false)
                    else {
                        val (v, p) = MarineDesk.guessVesselPort(m.subject, text)
                        // Events are converted with toEv, and the guessed vessel and port go with
                        // them.
                        BatchItem(m, src, 2, null, events.map { it.toEv() }, v, p, "",
                            ticked = true)
                    }
                }
            }
            else -> BatchItem(m, src, 0, null, emptyList(), "", "",
                "not a noon report or a SOF", false)
        }
    }

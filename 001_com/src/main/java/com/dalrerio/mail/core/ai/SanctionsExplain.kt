/*
 * Turns a screened party and its sanctions hits into one plain-text summary, then sends it fenced
 * to the model through textCall under a fixed system prompt. Both explain and clarification build
 * that same text with input, so the model always reads identical screening data; they differ only
 * in system prompt, user instruction and the final numeric argument.
 */
package com.dalrerio.mail.core.ai

import com.dalrerio.mail.core.sanctions.Hit

/**
 * AI help for sanctions hits: explaining a hit and drafting a clarification
 * request to the counterparty. The model sees only the screened party and
 * the matched list entries; it explains, the person decides.
 */
object SanctionsExplain {

  private val EXPLAIN_SYSTEM =
      """
      You help a compliance-minded reader at a shipping company understand a sanctions screening
      hit. You see only the screened party and the list entries. Say, in at most eight short lines:
      why the names may refer to the same party; what in the entries would tell a different party
      apart (country, type, IMO, programme, aliases); and the one or two facts to check next. Never
      say the party is or is not sanctioned: the person decides with the official list open.
      """
          .trimIndent()

  /**
   * This prompt bars any mention of lists, matches or suspicion, so the draft can go to the
   * counterparty without revealing the hit.
   */
  private val CLARIFY_SYSTEM =
      """
      You draft a short, courteous email from a shipping company to a counterparty, asking for the
      identifying details needed to complete a routine compliance check: full legal name,
      registered address and country, registration number, for a vessel its IMO number and flag,
      and the ultimate beneficial owner. Do not mention sanctions lists, matches or suspicion.
      Plain text, a subject line first as "Subject: ...", under 140 words.
      """
          .trimIndent()

  /** The screening text both prompts read. */
  fun input(party: String, imo: String, domain: String, hits: List<Hit>): String =
      buildString {
        append("Party screened: ")
        // A blank name becomes "(no name)", so the line never ends empty after the colon.
        append(party.ifBlank { "(no name)" })
        if (imo.isNotBlank()) append(", IMO ").append(imo)
        if (domain.isNotBlank()) append(", domain ").append(domain)
        append('\n')
        // Hits are numbered from 1, so two hits give "Hit 1: …" and "Hit 2: …", one line each.
        hits.forEachIndexed { i, h ->
          append("Hit ").append(i + 1).append(": ").append(h.listed.name)
          append(" on ").append(h.sources)
          append(" (").append(h.strength.name.lowercase()).append(" match: ").append(h.why).append(")")
          // Blank details are dropped and the IMO is prefixed only when present, so each hit line
          // gains only the "; "-separated facts it actually has.
          listOf(h.listed.programs, h.listed.country, if (h.listed.imo.isEmpty()) "" else "IMO ${h.listed.imo}", h.listed.remarks)
              .filter { it.isNotBlank() }
              .forEach { append("; ").append(it) }
          append('\n')
        }
      }

  /**
   * Asks the model to explain the hit, passing 700 as the last argument.
   */
  fun explain(
      apiKey: String,
      model: AiModel,
      party: String,
      imo: String,
      domain: String,
      hits: List<Hit>,
  ): String =
      textCall(
          apiKey,
          model,
          "explain a sanctions hit",
          EXPLAIN_SYSTEM,
          "Explain this screening result.\n\n" + ClaudeCalls.fence(input(party, imo, domain, hits), "screening"),
          700L,
      )

  /**
   * A blank ourCompany falls back to "(our company)", so the prompt always names a sender; 600 is
   * passed as the last argument.
   */
  fun clarification(
      apiKey: String,
      model: AiModel,
      party: String,
      imo: String,
      domain: String,
      hits: List<Hit>,
      ourCompany: String,
  ): String =
      textCall(
          apiKey,
          model,
          "draft a clarification request",
          CLARIFY_SYSTEM,
          "Draft the request.\nOur company: " +
              ourCompany.ifBlank { "(our company)" } +
              "\n\n" +
              ClaudeCalls.fence(input(party, imo, domain, hits), "screening"),
          600L,
      )
}

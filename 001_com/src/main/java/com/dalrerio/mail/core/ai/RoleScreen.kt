package com.dalrerio.mail.core.ai

import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.org.Department
import com.dalrerio.mail.core.org.OrgState
import com.dalrerio.mail.core.org.Person
import com.dalrerio.mail.core.org.Position
import com.dalrerio.mail.core.org.Power

/**
 * Role-first inbox: show a user only their role's mail.
 *
 * Pure and UI-independent. [focus] resolves the position a person holds in
 * the org model into a [Focus]; [forMe] decides whether a triaged message
 * belongs to that role.
 */
object RoleScreen {

  /** Label for the role filter. */
  const val MY_ROLE = "For my role"

  /**
   * What one role owns: the triage [labels] it cares about, and an exact
   * shared [mailbox] whose mail belongs to it regardless of label.
   */
  data class Focus(
      val role: String,
      val labels: Set<String>,
      /** Everything high-priority is theirs. */
      val allHigh: Boolean = false,
      val mailbox: String = "",
  ) {
    /** e.g. "Operator: Vessel ops, Compliance". */
    val summary: String
      get() =
          "$role: " + (labels.toList() + listOfNotNull(if (allHigh) "everything high priority" else null)).joinToString(", ")
  }

  /**
   * Map a person to their role's focus. A Main position gets everything
   * high-priority; any other role is labelled by its department code, or
   * failing that by its department name, plus that department's mailbox.
   * No departments, unknown or inactive person, or no position: null.
   */
  fun focus(org: OrgState, person: Person?): Focus? {
    // With no departments configured there is no role model, so even a Main position gets null.
    if (org.departments.isEmpty()) return null
    val p = person?.takeIf { it.active } ?: return null
    val pos = org.positions.firstOrNull { it.id == p.positionId } ?: return null
    val dept = org.departments.firstOrNull { it.id == pos.departmentId }

    // Main position: Compliance always, Payment only when no department handles payments.
    if (pos.main) {
      // Only codes listed in BY_DEPARTMENT count here; a department recognised only through
      // BY_NAME still leaves Payment with the Main position.
      val payByDept = org.departments.any { BY_DEPARTMENT[it.code]?.contains("Payment") == true }
      val labels =
          if (!payByDept) setOf("Compliance", "Payment") else setOf("Compliance")
      return Focus(pos.title, labels, allHigh = true)
    }
    // Also reached when the position's department id matches no department.
    if (dept == null) {
      // No department: DPA, audit or security powers see Compliance; otherwise nothing.
      val labels =
          if (pos.powers.contains(Power.DPA) ||
              pos.powers.contains(Power.AUDIT) ||
              pos.powers.contains(Power.SECURITY)
          ) setOf("Compliance") else emptySet()
      // Only DPA widens the focus to all high-priority mail; audit and security powers see just
      // Compliance.
      return Focus(pos.title, labels, allHigh = pos.powers.contains(Power.DPA))
    }
    // An exact code match wins over the name; among names the first matching pattern in BY_NAME
    // wins, so "Operations and Finance" gets only Vessel ops.
    val labels = BY_DEPARTMENT[dept.code] ?: BY_NAME.firstOrNull { (re, _) -> re.containsMatchIn(dept.name) }?.second ?: emptySet()
    return Focus(pos.title, labels, mailbox = dept.mailbox)
  }

  /**
   * Any one of three tests suffices: high priority for an allHigh focus, a shared label, or the
   * role's mailbox among the recipients, compared ignoring case.
   */
  fun forMe(m: MessageSummary, r: Triage.Result, f: Focus): Boolean {
    if (f.allHigh && r.priority == Triage.Priority.HIGH) return true
    if (r.labels.any { it in f.labels }) return true
    return f.mailbox.isNotBlank() && m.recipients.any { it.equals(f.mailbox, ignoreCase = true) }
  }

  /** Prompt line telling the model which mail belongs to the reader's role. */
  fun aiHint(f: Focus?): String {
    // A focus with only a mailbox yields no hint, since the mailbox never reaches the prompt.
    if (f == null || (f.labels.isEmpty() && !f.allHigh)) return ""
    // Only an allHigh focus with no labels reaches this fallback.
    val stack = f.labels.joinToString(", ").ifEmpty { "the company's top matters" }
    return "The reader is the ${f.role}; mail about $stack is theirs.\n"
  }

  private val BY_DEPARTMENT =
      mapOf(
          "OPS" to setOf("Vessel ops"),
          "TEC" to setOf("Technical", "Compliance"),
          "PUR" to setOf("Purchase"),
          "CRW" to setOf("Crew"),
          "QHS" to setOf("Compliance"),
          "CMP" to setOf("Compliance"),
          "HSE" to setOf("Compliance"),
          "ACC" to setOf("Payment"),
          "FIN" to setOf("Payment"),
          "TRD" to setOf("Vessel ops", "Payment"),
          "CUS" to setOf("Vessel ops", "Compliance"),
          "LOG" to setOf("Purchase", "Vessel ops"),
          "MNT" to setOf("Technical"),
          "ENG" to setOf("Technical", "Purchase"),
          "DCK" to setOf("Vessel ops", "Compliance"),
          "GAL" to setOf("Purchase"),
      )

  /**
   * Patterns match anywhere in the name and ignore case; their order decides which one wins.
   */
  private val BY_NAME = listOf(
    Regex("(?i)technical|engineering|maintenance") to setOf("Technical", "Compliance"),
    Regex("(?i)operation|chartering|commercial") to setOf("Vessel ops"),
    Regex("(?i)crew|manning|hr|human") to setOf("Crew"),
    Regex("(?i)purchas|procure|supply|stores") to setOf("Purchase"),
    Regex("(?i)account|finance") to setOf("Payment"),
    Regex("(?i)qhse|safety|quality|compliance|legal") to setOf("Compliance"),
  )
}

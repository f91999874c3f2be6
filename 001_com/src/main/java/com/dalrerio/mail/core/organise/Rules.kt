package com.dalrerio.mail.core.organise

import com.dalrerio.mail.core.mail.MessageSummary

/** Pure rule engine — runs the actions of every matching rule, top to bottom, until a Stop. */
object Rules {
    /**
     * Returns an empty list when no rule matches or when a Stop comes first.
     */
    fun apply(rules: List<Rule>, m: MessageSummary, snippet: String = ""): List<Action> {
        val out = mutableListOf<Action>()
        // Locked-sender rules run FIRST; a Stop ends all further rules.
        val ordered = rules.sortedBy { it.locks.isEmpty() }
        // sortedBy is stable, so rules keep their given order within the locked and unlocked
        // groups.
        for (r in ordered) {
            // The Stop itself is never returned, but actions already collected are kept, including
            // earlier ones from the same rule.
            if (r.matches(m, snippet)) for (a in r.actions) { if (a is Action.Stop) return out; out += a }
        }
        return out
    }

    // ── Blocking ─────────────────────────────────────────────────────────────
    // Blocking matches on the sender's address.

    fun blockSender(address: String, spamFolder: String?): Rule {
        val addr = address.trim().lowercase()
        return Rule(
            id = "block:$addr",
            name = "Blocked: $addr",
            blocks = addr,
            conditions = listOf(Condition(Field.FROM, Op.IS, addr)),
            actions = listOf(if (spamFolder != null) Action.MoveTo(spamFolder) else Action.Delete, Action.Stop)
        )
    }

    /** Addresses of locked senders. */
    fun lockedSenders(rules: List<Rule>): List<String> =
        rules.filter { it.locks.isNotEmpty() }.map { it.locks }

    fun lockSender(address: String): Rule {
        val addr = address.trim().lowercase()
        return Rule(
            id = "lock:$addr",
            name = "Locked: $addr",
            locks = addr,
            conditions = listOf(Condition(Field.FROM, Op.IS, addr)),
            // A locked sender is moved to the locked folder and no further rules run.
            actions = listOf(Action.MoveTo("Eagle Locked"), Action.Stop)
        )
    }

    fun withLockedSender(rules: List<Rule>, address: String, on: Boolean): List<Rule> {
        val r = lockSender(address)
        // Any lock rule with the same id is removed first, so turning a sender on twice never
        // duplicates it.
        return rules.filter { it.id != r.id } + if (on) listOf(r) else emptyList()
    }

    /** The list of blocked senders. */
    fun blocked(rules: List<Rule>): List<String> =
        rules.filter { it.blocks.isNotEmpty() }.map { it.blocks }

    /** Hide the internal block and lock rules from anywhere that shows real user rules. */
    fun shown(rules: List<Rule>): List<Rule> = rules.filter { it.blocks.isEmpty() && it.locks.isEmpty() }
}

package com.dalrerio.mail.core.plan

import com.dalrerio.mail.core.records.RecordChain
import com.dalrerio.mail.core.records.RecordEntry

/** The setup record: the first entry in the setup register, followed by every
 *  recorded change to it. */
class SetupRecord(private val chain: RecordChain) {

    /** Creates the record at the completion of setup. Throws [IllegalArgumentException]
     *  when the record already exists or required details are missing. A member only
     *  needs a login ID instead of the profile's details. */
    fun create(
        profile: Profile,
        by: String,
        values: Map<String, String>,
        member: Boolean = false
    ): RecordEntry {
        // The register must be empty, so setup can be created only once.
        require(chain.register(REGISTER).isEmpty()) { "The setup record already exists; record changes instead" }
        if (member) {
            require(values[MEMBER_LOGIN].orEmpty().isNotBlank()) { "The login ID is required" }
        } else {
            val errors = ProfileDetails.problems(profile, values)
            require(errors.isEmpty()) { errors.values.joinToString("; ") }
        }
        // The profile and event are added last, so they override the same keys in the values.
        return chain.append(REGISTER, by, values + ("profile" to profile.name) + ("event" to "Setup completed"))
    }

    /** Whether this setup record belongs to a member (it has a login ID). */
    fun isMember(): Boolean =
        current()[MEMBER_LOGIN].orEmpty().isNotBlank()

    /** Records a change to one value, with its old and new value and a reason.
     *  Required fields may not be cleared. Returns null when nothing changed. */
    fun change(by: String, key: String, value: String, reason: String = ""): RecordEntry? {
        val record = current()
        val old = record[key].orEmpty()
        // A missing key counts as empty, so clearing an absent value records nothing.
        if (old == value) return null
        // A known field must stay filled if it is required and must pass its own check
        val profile = Profile.valueOf(record.getValue("profile"))
        // Keys that are not fields of the profile are recorded without checks.
        ProfileDetails.fieldsFor(profile).firstOrNull { it.key == key }?.let { field ->
            require(!field.required || value.isNotBlank()) { "${field.label} is required" }
            field.check(value)?.let { throw IllegalArgumentException(it) }
        }
        return chain.append(REGISTER, by, mapOf(
            "event" to "Changed", "field" to key, "old" to old, "new" to value, "reason" to reason))
    }

    /** The current setup: the first entry overlaid with every change. */
    fun current(): Map<String, String> {
        val entries = chain.register(REGISTER)
        require(entries.isNotEmpty()) { "Setup has not been completed" }
        // Entries with a "field" replace that key with their "new" value, in order. For example,
        // {city=A} followed by a change of city to B gives {city=B}.
        return entries.first().data.filterKeys { it != "event" }.toMutableMap().also { record ->
            entries.drop(1).forEach { e -> e.data["field"]?.let { record[it] = e.data["new"].orEmpty() } }
        }
    }

    /**
     * The creation entry comes first, followed by each change.
     */
    fun history(): List<RecordEntry> = chain.register(REGISTER)

    companion object {
        const val REGISTER = "SU"
        const val MEMBER_LOGIN = "memberLogin"
    }
}

package com.dalrerio.mail.core.sanctions

/**
 * One screenable identifier: a designated entity, a vessel, or a blocked domain.
 *
 * The key is source + id, so the same party on two lists stays two rows.
 */
data class Listed(
    val source: ListSource,
    /** Identifier within the source. */
    val id: String,
    val type: PartyType,
    val name: String,
    val aliases: List<String> = emptyList(),
    val programs: String = "",
    val country: String = "",
    /** Vessel IMO number. */
    val imo: String = "",
    val domains: List<String> = emptyList(),
    /** The lister's own remarks. */
    val remarks: String = "",
) {
    /**
     * The key uses the enum constant name, not the label. A party with id 123 on the UK list
     * becomes "UK:123". Renaming a constant changes every stored key for that source.
     */
    val key get() = "${source.name}:$id"

    /** Every non-blank name this party is listed under, name first, without duplicates. */
    val allNames get() = listOf(name, *aliases.toTypedArray()).filter { it.isNotBlank() }.distinct()
}

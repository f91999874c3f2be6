package com.dalrerio.mail.core.templates

/**
 * The one place a template comes back from: the company templates, the
 * built-in library, and your edits to built-ins. The picker and the manage
 * gallery both read through here, filtering / searching the output rather
 * than re-implementing the merge.
 *
 * State is held in memory; every change is handed to [save].
 */
class TemplateGallery(
    initial: GalleryState = GalleryState(),
    private val save: (GalleryState) -> Unit = { },
) {
    // Volatile so readers outside the lock see the latest state.
    @Volatile var state: GalleryState = initial
        private set

    /**
     * Every template this gallery would file under [packs]: the company
     * templates plus the built-ins in [packs], overlaid with your edits.
     */
    fun all(packs: Collection<TemplatePack> = TemplatePack.entries): List<Template> =
        state.company +
            TemplateLibrary.ALL.filter { it.pack in packs }.map { state.edited[it.id] ?: it }

    /** A template by id — company templates, your version of a built-in, or the built-in. */
    fun find(id: String): Template? =
        state.company.find { it.id == id }
            ?: TemplateLibrary.ALL.find { it.id == id }?.let { state.edited[id] ?: it }

    /** True when this built-in is showing your saved edit rather than Eagle's original. */
    fun isEdited(id: String): Boolean = id in state.edited

    /** Eagle's original build of this built-in — the Reset target, and left untouched. */
    fun original(id: String): Template? = TemplateLibrary.ALL.find { it.id == id }

    /** Save your rewording of a built-in template. */
    fun editBuiltIn(t: Template) {
        val o = requireNotNull(original(t.id)) { "Not a built-in template" }
        require(t.name.isNotBlank()) { "A template needs a name" }
        require(t.body.isNotBlank()) { "A template needs some text" }
        // The pack is pinned to the original's, so an edit can't move a built-in into another
        // pack. Name and subject are trimmed before the no-op check below, so whitespace-only
        // changes there count as no change.
        val edit = t.copy(name = t.name.trim(), subject = t.subject.trim(), pack = o.pack)
        // Changed straight back to Eagle's wording → drop the edit rather than store a no-op
        update { it.copy(edited = if (edit == o) it.edited - t.id else it.edited + (t.id to edit)) }
    }

    /** Set which packs are in your gallery. */
    fun setAddedPacks(packs: Set<TemplatePack>) =
        update { it.copy(addedPacks = packs) }

    /** Replace the company set. */
    fun replaceCompany(templates: List<Template>) = update { it.copy(company = templates) }

    /** Drop your version of a built-in so it shows Eagle's wording again. */
    fun reset(id: String) = update { it.copy(edited = it.edited - id) }

    /** Sections for the browse view — Favourites when you've starred any,
     *  Company, then one group per pack; each holds what the plain-text
     *  [query] lets through. */
    fun groups(
        packs: Collection<TemplatePack> = TemplatePack.entries,
        query: String = "",
    ): List<Pair<String, List<Template>>> {
        val hits = search(query, packs)
        return buildList {
            // A favourite also shows again in its own group.
            hits.filter { it.id in state.favourites }.takeIf { it.isNotEmpty() }
                ?.let { add("Favourites" to it) }
            hits.filter { it.pack == null }.takeIf { it.isNotEmpty() }
                ?.let { add("Company" to it) }
            // Enum order, not the order of packs; packs with no hits are left out.
            for (p in TemplatePack.entries) {
                hits.filter { it.pack == p }.takeIf { it.isNotEmpty() }
                    ?.let { add(p.label to it) }
            }
        }
    }

    /**
     * Plain-text search over everything you're browsing — name first, then
     * subject/body. Every word must hit, so a query narrows rather than
     * broadens; with no words left it returns the whole gallery unchanged.
     * Hits in the name rank above body-only ones.
     */
    fun search(query: String, packs: Collection<TemplatePack> = TemplatePack.entries): List<Template> {
        // Leading or trailing spaces leave empty pieces, dropped here. Matching is by substring,
        // so "re" hits "reply".
        val words = query.lowercase().split(Regex("\\s+")).filter(String::isNotBlank)
        val all = all(packs)
        if (words.isEmpty()) return all
        return all
            .mapNotNull { t ->
                val name = t.name.lowercase()
                val body = (t.subject + " " + t.body).lowercase()
                // Score is how many query words hit the name: "late refund" against a name
                // "Refund" with "late" in the body scores 1. The sort is stable, so ties keep
                // gallery order.
                if (words.all { it in name || it in body }) t to words.count { it in name }
                else null
            }
            .sortedByDescending { it.second }
            .map { it.first }
    }

    fun toggleFavourite(id: String) = update {
        it.copy(favourites = if (id in it.favourites) it.favourites - id else it.favourites + id)
    }

    /** Record that you reached for this template — the picker's "quick replies"
     *  chips are whatever you use most. */
    fun used(id: String) = update { it.copy(uses = it.uses + (id to (it.uses[id] ?: 0) + 1)) }

    /** The quick-reply chips: your most-used templates, most-used first — only
     *  what's still in play under [packs]. */
    fun quickChips(
        n: Int = 4,
        packs: Collection<TemplatePack> = TemplatePack.entries,
    ): List<Template> {
        val all = all(packs).associateBy { it.id }
        return state.uses.entries
            .filter { it.key in all }
            .sortedByDescending { it.value }
            .take(n)
            .map { all.getValue(it.key) }
    }

    /** Create or update a company template; a blank id gets a fresh one. */
    fun saveCompany(t: Template) {
        require(t.name.isNotBlank()) { "A template needs a name" }
        require(t.body.isNotBlank()) { "A template needs some text" }
        // Base-36 milliseconds, e.g. 1000 ms gives "co-rs".
        val id = t.id.ifBlank { "co-${System.currentTimeMillis().toString(36)}" }
        // Removing then appending moves a re-saved template to the end of the company list.
        update { st -> st.copy(company = st.company.filterNot { it.id == id } + t.copy(id = id)) }
    }

    fun removeCompany(id: String) = update {
        it.copy(
            company = it.company.filterNot { t -> t.id == id },
            favourites = it.favourites - id,
        )
    }

    // Serialises read-modify-write so two concurrent changes can't both start from the same old
    // state and lose one; save runs inside the lock, so saves arrive in change order.
    @Synchronized
    private fun update(f: (GalleryState) -> GalleryState) {
        state = f(state)
        save(state)
    }
}

package com.dalrerio.mail.core.sanctions

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * What our own mail has shown, kept so that every email helps with
 * the next.
 *
 * A ship's name can change, but its IMO number stays the same. So
 * each time a screen finds a vessel, its IMO is remembered together
 * with the name it was mentioned under, the address that wrote about
 * it and where it happened. A later mail can then be linked to a
 * listed vessel even when it uses a name the lists do not carry.
 */
class VesselTrail(
  private val load: () -> List<Sighting>,
  private val save: (List<Sighting>) -> Unit,
) {
  /** One row: a vessel, one name it was mentioned under, the
   *  address and domain that mentioned it, and when and where. */
  @Serializable
  data class Sighting(
    val imo: String,
    val name: String = "",
    val address: String = "",
    val domain: String = "",
    val at: Long,
    val where: String = "",
  )

  @Volatile private var cache: List<Sighting>? = null

  /**
   * The list is loaded once and then served from the cache; writes replace it under the lock.
   */
  private fun all(): List<Sighting> =
    cache ?: synchronized(this) { cache ?: load().also { cache = it } }

  fun of(imo: String): List<Sighting> = all()
    .filter { it.imo == imo }
    .sortedByDescending { it.at }

  /** Every vessel seen, each with its sightings newest first, the
   *  vessels ordered by their latest sighting. */
  fun vessels(): List<List<Sighting>> = all()
    .groupBy { it.imo }
    .values
    .map { it.sortedByDescending { s -> s.at } }
    .sortedByDescending { it.first().at }

  /** Drop every sighting of a vessel and save the rest. */
  fun forget(imo: String) = synchronized(this) {
    val kept = all().filterNot { it.imo == imo }
    cache = kept
    save(kept)
  }

  /**
   * Learn from a screen that has just found something. Each hit with
   * a valid IMO is stored with the names the mail gave that IMO and
   * the sender's address. Returns how many new rows were added.
   */
  fun record(
    hits: List<Hit>,
    parties: List<Party>,
    fromAddress: String,
    at: Long,
    where: String,
  ): Int = synchronized(this) {
    val address = fromAddress.trim().lowercase()
    // The domain stays empty when there is no '@' or the domain is in PartyFinder.FREE_MAIL, so
    // such senders are later linked only by their exact address.
    val domain = address.substringAfter('@', "").takeIf {
      it.isNotEmpty() && it !in PartyFinder.FREE_MAIL
    }.orEmpty()

    val fresh = buildList {
      for (h in hits) {
        // The listed IMO if valid, otherwise the one the party carried.
        val imo =
          listOf(h.listed.imo, h.party.imo).firstOrNull { Imo.valid(it) }
            ?: continue

        // Only names the mail itself gave alongside this IMO are kept;
        // nothing is stored on the register's word alone.
        val heard =
          parties
            .filter { it.imo == imo }
            .map { it.name } +
            if (h.party.imo == imo) h.party.name else ""
        // Spellings that are equal after Names.norm count once, and the first one heard is kept.
        val names = heard
          .map { it.trim() }
          .filter { it.isNotEmpty() && Names.tokens(it).isNotEmpty() }
          .distinctBy { Names.norm(it) }

        if (names.isEmpty()) {
          // A hit with no usable name is still stored so the sender's address can link to it; the
          // name-based lookup skips these rows.
          add(Sighting(imo, "", address, domain, at, where))
        } else for (n in names) {
          add(Sighting(imo, n, address, domain, at, where))
        }
      }
    }
    // Returning here means an empty batch never triggers a load.
    if (fresh.isEmpty()) return 0

    val existing = all()
    val seen = existing.map { key(it) }.toHashSet()
    // seen.add is false for a key already present, so this drops rows already stored and repeats
    // within this batch alike.
    val truly = fresh.filter { seen.add(key(it)) }
    if (truly.isEmpty()) return 0

    // Bounded; only the newest rows are kept.
    val updated = (existing + truly).takeLast(5000)
    // Rows are appended in arrival order, so the kept 5000 are the latest recorded, not the latest
    // by time.
    cache = updated
    save(updated)
    return truly.size
  }

  /**
   * The time, domain and place are not part of the key, so a vessel seen again under the same name
   * from the same address adds no row.
   */
  private fun key(s: Sighting) = "${s.imo}|${Names.norm(s.name)}|${s.address}"

  /**
   * Hits for parties which carry no IMO of their own, read off what
   * the mailbox has been saying: a name seen before with the IMO of a
   * listed vessel, or a sender address or domain that wrote about one.
   */
  fun linked(parties: List<Party>, fromAddress: String, index: ListIndex): List<Hit> {
    val trail = all()
    if (trail.isEmpty()) return emptyList()
    val out = ArrayList<Hit>()

    // Linked by the name this vessel has been logged carrying.
    val byName = trail
      .filter { it.name.isNotEmpty() }
      .groupBy { Names.norm(it.name) }
    for (p in parties) {
      // A party with its own IMO is matched directly, so only those without one are linked by
      // name.
      if (p.imo.isNotEmpty() || p.name.isBlank()) continue
      val seen = byName[Names.norm(p.name)] ?: continue
      for ((imo, row) in seen.groupBy { it.imo }) {
        val listed = index.byImo(imo).firstOrNull() ?: continue
        val s = row.maxBy { it.at }
        out += Hit(
          party = p,
          listed = listed,
          matchedName = s.name,
          score = 0.95,
          strength = Strength.STRONG,
          why =
          "The same name was seen with IMO $imo (${describe(s)}), and " +
            "that vessel is on ${listed.source.label}. A renamed or " +
            "reflagged ship keeps its IMO number.",
        )
      }
    }

    // Linked by the address it wrote from.
    fromAddress.trim().lowercase()
      .takeIf { it.isNotEmpty() }
      ?.let { address ->
        val domain = address.substringAfter('@', "")
        for ((imo, row) in trail
          .filter { it.address == address || (it.domain.isNotEmpty() && it.domain == domain) }
          .groupBy { it.imo }
        ) {
          val listed = index.byImo(imo).firstOrNull() ?: continue
          val s = row.filter { it.address == address }.maxByOrNull { it.at } ?: row.maxBy { it.at }
          // Decides whether the hit points at the sender's address itself or only its domain.
          val mine = s.address == address
          out += Hit(
            party = Party(
              "",
              domain = if (mine) address else domain,
              found = if (mine) "Sender's address" else "Sender's domain",
            ),
            listed = listed,
            matchedName = listed.name,
            score = 0.60,
            strength = Strength.POSSIBLE,
            why =
            "${if (mine) "This address" else "This company's domain"} " +
              "wrote about IMO $imo (${describe(s)}), a vessel on " +
              "${listed.source.label}. Check who they are to the ship.",
          )
        }
      }

    return out.distinctBy { "${it.party.name}|${it.party.domain}|${it.listed.key}" }
  }

  private fun describe(s: Sighting): String {
    // A new formatter each call, because SimpleDateFormat must not be shared between threads; the
    // date uses the default time zone.
    val date = SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(Date(s.at))
    return listOfNotNull(
      if (s.name.isNotEmpty()) "as \"${s.name}\"" else null,
      "on $date",
      if (s.address.isNotEmpty()) "from ${s.address}" else null,
    ).joinToString(" ")
  }
}

package com.dalrerio.mail.core.calendar

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.Provider
import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * CalDAV for providers that keep the calendar at a standard URL: Yahoo and Zoho.
 *
 * It is plain HTTP: PROPFIND the user's principal (from the start URL, else the well-known path)
 * -> the calendar-home-set -> a calendar-query REPORT that hands back the event resources.
 * All CalDAV responses are XML, parsed with the namespace-aware DOM.
 */
object CalDav {

    /**
     * A single client is shared by every request; redirects are followed because CalDAV servers
     * often move the start URL.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    private const val DAV = "DAV:"
    private const val CAL = "urn:ietf:params:xml:ns:caldav"
    private val XML = "application/xml; charset=utf-8".toMediaType()
    private val ICS = "text/calendar; charset=utf-8".toMediaType()
    // A line that makes calendar data a series the server did not expand.
    private val SERIES = Regex("^(RRULE|RDATE|RECURRENCE-ID)[:;]", RegexOption.MULTILINE)

    /** An override of the CalDAV start URL for every account, e.g. for a test server, set by
     *  `-Deaglemail.caldav.server=…`. Null in real use, where the provider decides the server. */
    @Volatile
    var labServer: String? = System.getProperty("eaglemail.caldav.server")?.ifBlank { null }

    /** The CalDAV start URL for a provider account — the page that leads us, through
     *  current-user-principal, to its calendars. */
    fun serverFor(account: Account): String? {
        // When set, this applies to every provider, so supports returns true even for providers
        // with no server below.
        labServer?.let { return it }
        return when (account.provider) {
            Provider.YAHOO -> "https://caldav.calendar.yahoo.com/"
            Provider.ZOHO, Provider.ZOHO_DOMAIN -> "https://calendar.zoho.com/caldav/"
            Provider.ZOHO_IN, Provider.ZOHO_DOMAIN_IN -> "https://calendar.zoho.in/caldav/"
            Provider.ZOHO_EU, Provider.ZOHO_DOMAIN_EU -> "https://calendar.zoho.eu/caldav/"
            else -> null
        }
    }

    fun supports(account: Account): Boolean = serverFor(account) != null

    class CalDavException(message: String) : Exception(message)

    data class Remote(val url: String, val name: String, val colour: String = "")

    /** Every calendar of the signed-in account that can hold events. */
    fun calendars(account: Account, password: String): List<Remote> {
        val root = serverFor(account) ?: throw CalDavException(
            "${account.provider.displayName} has no calendar Eagle Mail can sync.",
        )
        val auth = Credentials.basic(account.email, password)
        // 1. ask for the principal (fall back to the well-known path, then the URL itself)
        var p1 = href(propfind(root, auth, depth = 0, "<d:current-user-principal/>"), DAV, "current-user-principal", root)
        /**
         * The second lookup still resolves against root, not the well-known URL. When both fail,
         * the start URL itself is used as the principal.
         */
        if (p1 == null) {
            val wellKnown = resolve(root, "/.well-known/caldav")
            p1 = href(propfind(wellKnown, auth, depth = 0, "<d:current-user-principal/>"), DAV, "current-user-principal", root)
                ?: root
        }
        val principal = p1
        // 2. the calendar home
        val home = href(propfind(principal, auth, depth = 0, "<c:calendar-home-set/>"), CAL, "calendar-home-set", principal)
            ?: principal
        // 3. the calendars inside it; no answer here is an error, not an empty calendar
        val listing = propfind(
            home, auth, depth = 1,
            "<d:resourcetype/><d:displayname/><c:supported-calendar-component-set/>" +
                "<x:calendar-color xmlns:x=\"http://apple.com/ns/ical/\"/>",
        ) ?: throw CalDavException("The calendar server of ${account.email} did not answer.")
        return responses(listing).mapNotNull { r ->
            val type = first(r, DAV, "resourcetype") ?: return@mapNotNull null
            // The Depth-1 listing also describes the home collection itself; it has no calendar
            // resourcetype and is dropped here.
            if (type.getElementsByTagNameNS(CAL, "calendar").length == 0) return@mapNotNull null
            // a task-only calendar stores VTODO, not VEVENT — a CalendarEvent could not be
            // written there. Only when the property is present: a server that omits it is
            // assumed to take events.
            first(r, CAL, "supported-calendar-component-set")?.let { comps ->
                val allComps = comps.getElementsByTagNameNS(CAL, "comp")
                // An empty component set is treated like a missing one, so the calendar is kept.
                // It is dropped only when the listed components exist and none is VEVENT.
                if (allComps.length > 0 && (0 until allComps.length).none {
                        (allComps.item(it) as Element).getAttribute("name") == "VEVENT"
                    }
                ) return@mapNotNull null
            }
            val href = first(r, DAV, "href")?.textContent?.trim()
                ?: return@mapNotNull null
            // Servers usually return hrefs relative to the host, so they are resolved against the
            // home URL.
            Remote(
                url = resolve(home, href),
                name = first(r, DAV, "displayname")?.textContent?.trim().orEmpty().ifBlank { "Calendar" },
                colour = r.getElementsByTagNameNS("http://apple.com/ns/ical/", "calendar-color")
                    .item(0)?.textContent?.trim().orEmpty().take(7),
            )
        }
    }

    /** The events of every calendar, from 31 days before [now] to 366 days after it;
     *  floating times are read in [zone]. */
    fun fetchAll(
        account: Account,
        password: String,
        zone: ZoneId = ZoneId.systemDefault(),
        now: Long = System.currentTimeMillis(),
    ): List<CalendarEvent> =
        calendars(account, password).flatMap { cal ->
            events(account, password, cal, from = now - 31L * 86_400_000, to = now + 366L * 86_400_000, zone)
                .map {
                    // The id hashes account, calendar, href, uid and start together, so two
                    // occurrences of one event at the same href still get distinct ids. Only the
                    // first 20 hex characters of the SHA-1 are kept.
                    val sourceId = "${account.id}|${cal.url}|${it.href}"
                    it.event.copy(
                        id = "cal-${sha1("$sourceId#${it.event.uid}#${it.event.start}")}",
                        colour = cal.colour,
                        source = sourceId,
                    )
                }
        }

    // ---- write-back: the calendar's .ics under its <uid>.ics, found again by the href this returns ----

    /** Write [event] into [calendar], at [href] or else at a new <uid>.ics; returns the href written. */
    fun put(account: Account, password: String, calendar: Remote, event: CalendarEvent, zone: ZoneId = ZoneId.systemDefault(), href: String? = null): String {
        val uid = event.uid.ifBlank { "${UUID.randomUUID()}@eaglemail" }
        // the stored object has no organizer, no attendees and no METHOD line
        val ics = Ics.write(event.copy(uid = uid, organiser = "", attendees = emptyList()), "", zone)
            .lines().filterNot { it.startsWith("METHOD:") }.joinToString("\r\n")
        val target = href ?: "${calendar.url.trimEnd('/')}/${uid.replace(Regex("[^A-Za-z0-9@._-]"), "_")}.ics"
        val builder = Request.Builder().url(target).header("Authorization", Credentials.basic(account.email, password))
        // a new object must not overwrite one another writer made; a changed one carries the href it came from
        if (href == null) builder.header("If-None-Match", "*")
        call(builder.put(ics.toRequestBody(ICS)).build())
        return target
    }

    /** Rewrite a synced event at the href it came from. A repeating event is refused. */
    fun update(account: Account, password: String, event: CalendarEvent, zone: ZoneId = ZoneId.systemDefault()) {
        // An event that was never synced has no href to write back to, so it is refused as well.
        if (!event.synced || event.repeats) throw CalDavException("A repeating event is changed in the provider's own calendar.")
        put(account, password, Remote(url = event.syncCalendarUrl, name = ""), event, zone, href = event.syncHref)
    }

    /** Delete an event at its href. An object that is already gone is not an error. */
    fun delete(account: Account, password: String, href: String) {
        call(Request.Builder().url(href).header("Authorization", Credentials.basic(account.email, password)).delete().build(), okMissing = true)
    }

    // ---- the wire ----

    data class Item(val href: String, val etag: String, val event: CalendarEvent)

    fun events(
        account: Account,
        password: String,
        calendar: Remote,
        from: Long,
        to: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Item> {
        val auth = Credentials.basic(account.email, password)
        val body = """<?xml version="1.0" encoding="utf-8"?>
            |<c:calendar-query xmlns:d="DAV:" xmlns:c="urn:ietf:params:xml:ns:caldav"><d:prop><d:getetag/><c:calendar-data><c:expand start="${stamp(from)}" end="${stamp(to)}"/></c:calendar-data></d:prop>
            |<c:filter><c:comp-filter name="VCALENDAR"><c:comp-filter name="VEVENT"><c:time-range start="${stamp(from)}" end="${stamp(to)}"/></c:comp-filter></c:comp-filter></c:filter></c:calendar-query>""".trimMargin()
        val doc = send(
            Request.Builder().url(calendar.url).header("Authorization", auth)
                .header("Depth", "1").method("REPORT", body.toRequestBody(XML)).build(),
        )
        return responses(doc).flatMap { r ->
            val href = first(r, DAV, "href")?.textContent?.trim() ?: return@flatMap emptyList()
            // A response with no calendar-data yields no events rather than an error.
            val data = first(r, CAL, "calendar-data")?.textContent ?: return@flatMap emptyList()
            // A missing ETag is kept as "".
            val etag = first(r, DAV, "getetag")?.textContent?.trim().orEmpty()
            // With c:expand the server sends each occurrence in the window as its own VEVENT. For
            // uid "abc" with three occurrences the uids become "abc#0", "abc#1" and "abc#2"; a series
            // the server did not expand (a rule or a recurrence id) is marked the same way.
            val parsed = Ics.parse(data, zone)
            val series = parsed.size > 1 || SERIES.containsMatchIn(data)
            parsed.mapIndexed { i, e ->
                Item(resolve(calendar.url, href), etag, e.copy(uid = if (series) "${e.uid}#$i" else e.uid))
            }
        }
    }

    /**
     * The times are in UTC, as CalDAV time-range expects. For example, 0 ms gives
     * "19700101T000000Z".
     */
    private val STAMP = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
    private fun stamp(ms: Long) = STAMP.format(Instant.ofEpochMilli(ms))

    private fun sha1(text: String): String =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }.take(20)

    /** A PROPFIND, returning null on any failure but a refused sign-in. */
    private fun propfind(url: String, auth: String, depth: Int, props: String): Document? {
        val body = """<?xml version="1.0" encoding="utf-8"?><d:propfind xmlns:d="DAV:" xmlns:c="urn:ietf:params:xml:ns:caldav"><d:prop>$props</d:prop></d:propfind>"""
        return runCatching {
            send(
                Request.Builder().url(url).header("Authorization", auth).header("Depth", depth.toString())
                    .method("PROPFIND", body.toRequestBody(XML)).build(),
            )
        }.getOrElse { if (it is CalDavException && it.message?.startsWith("Sign-in") == true) throw it else null }
    }

    private fun send(req: Request): Document {
        http.newCall(req).execute().use { r ->
            if (r.code == 401 || r.code == 403) throw CalDavException("Sign-in to the calendar was refused. Use the same app password as for the mail.")
            if (r.code !in 200..299) throw CalDavException("The calendar server answered ${r.code}.")
            val factory = DocumentBuilderFactory.newInstance()
            factory.isNamespaceAware = true
            // A parser that does not know this feature throws, so the runCatching lets parsing go
            // on with only the entity-expansion setting below.
            runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            factory.isExpandEntityReferences = false
            return factory.newDocumentBuilder().parse(r.body!!.byteStream())
        }
    }

    /** A write: PUT/DELETE succeed with 2xx (a DELETE accepts 404 -> the object is gone); 412 means it already exists. */
    private fun call(req: Request, okMissing: Boolean = false) {
        http.newCall(req).execute().use { r ->
            if (r.code == 401 || r.code == 403) throw CalDavException("Sign-in to the calendar was refused. Use the same app password as for the mail.")
            if (r.code == 412) throw CalDavException("That event is already on the server calendar.")
            // A 404 passes only when okMissing is set, which delete does.
            if (!(r.code in 200..299 || (okMissing && r.code == 404))) throw CalDavException("The calendar server answered ${r.code}.")
        }
    }

    private fun responses(doc: Document?): List<Element> {
        // A failed PROPFIND passes null here and yields an empty list.
        val nodes = doc?.getElementsByTagNameNS(DAV, "response") ?: return emptyList()
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }

    private fun first(element: Element, ns: String, name: String): Element? =
        element.getElementsByTagNameNS(ns, name).item(0) as? Element

    /** The href of a <prop> holder such as current-user-principal or calendar-home-set. */
    private fun href(doc: Document?, ns: String, prop: String, base: String): String? {
        // Relative hrefs are resolved against base, so the caller always gets an absolute URL.
        val holder = doc?.getElementsByTagNameNS(ns, prop)?.item(0) as? Element ?: return null
        return holder.getElementsByTagNameNS(DAV, "href").item(0)?.textContent?.trim()
            ?.takeIf { it.isNotEmpty() }?.let { resolve(base, it) }
    }

    private fun resolve(base: String, ref: String): String = URI(base).resolve(ref).toString()
}

/*
 * Runs CalDav against an HttpServer on a free loopback port that acts as a small CalDAV server. It
 * demands Basic auth, answers the discovery PROPFINDs, lists stored objects on REPORT and keeps
 * PUT bodies in a map by path. Each request is logged with its method, path and If-None-Match
 * value, so tests can check how CalDav creates and overwrites. CalDav.labServer points the client
 * here and is cleared after each test.
 */
package com.dalrerio.mail.core.calendar

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.Provider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** CalDAV sync against a small CalDAV handler on loopback that keeps what is PUT to it. */
class CalDavTest {
    /**
     * Insertion order is kept, so REPORT lists objects in the order the test stored them, which
     * the uid order check relies on.
     */
    private val objects = linkedMapOf<String, String>()    // path → ics
    private val requests = mutableListOf<String>()
    private val password = "app-pass-1"
    private val account = Account("acc-1", Provider.YAHOO, "Ship", "master@ship.example.com", "imap.example.com", 993, "smtp.example.com", 465)

    /**
     * JUnit makes a new instance per test, so each test gets its own server, map and log.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex -> ex.use { dav(it) } }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}/"

    private fun dav(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().decodeToString()
        val path = ex.requestURI.path
        // trim drops the trailing space when there is no If-None-Match, giving entries like the
        // one checked after update.
        requests += "${ex.requestMethod} $path ${ex.requestHeaders.getFirst("If-None-Match") ?: ""}".trim()
        val auth = "Basic " + Base64.getEncoder().encodeToString("${account.email}:$password".toByteArray())
        // The credentials are the account email and the password; anything else gets 401, which
        // CalDav reports as a Sign-in error.
        if (ex.requestHeaders.getFirst("Authorization") != auth) return answer(ex, 401)
        fun response(href: String, props: String) =
            "<d:response><d:href>$href</d:href><d:propstat><d:prop>$props</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>"
        // Discovery goes from the root principal to the calendar home, then to a Depth 1 listing
        // of the home. REPORT sends every object under the path with an etag from its hashCode and
        // XML-escaped data. PUT with If-None-Match * on an existing path gets 412, and DELETE of a
        // missing path gets 404.
        when (ex.requestMethod) {
            "PROPFIND" -> when {
                "current-user-principal" in body && path == "/" ->
                    multi(ex, response("/", "<d:current-user-principal><d:href>/p/master/</d:href></d:current-user-principal>"))
                "calendar-home-set" in body && path == "/p/master/" ->
                    multi(ex, response(path, "<c:calendar-home-set><d:href>/cal/master/</d:href></c:calendar-home-set>"))
                // The listing holds the home itself, a VEVENT calendar with a name and colour, and
                // a VTODO-only calendar. Only the VEVENT one is expected back, with the colour's
                // last two hex digits dropped.
                path == "/cal/master/" && ex.requestHeaders.getFirst("Depth") == "1" -> multi(ex,
                    response(path, "<d:resourcetype><d:collection/></d:resourcetype>") +
                        response("/cal/master/work/", "<d:resourcetype><d:collection/><c:calendar/></d:resourcetype><d:displayname>Work</d:displayname>" +
                            "<c:supported-calendar-component-set><c:comp name=\"VEVENT\"/></c:supported-calendar-component-set>" +
                            "<x:calendar-color xmlns:x=\"http://apple.com/ns/ical/\">#1A5FA8FF</x:calendar-color>") +
                        response("/cal/master/tasks/", "<d:resourcetype><d:collection/><c:calendar/></d:resourcetype>" +
                            "<c:supported-calendar-component-set><c:comp name=\"VTODO\"/></c:supported-calendar-component-set>"))
                else -> answer(ex, 404)
            }
            "REPORT" -> multi(ex, objects.filterKeys { it.startsWith(path) }.entries.joinToString("") { (href, ics) ->
                response(href, "<d:getetag>\"${ics.hashCode()}\"</d:getetag><c:calendar-data>${ics.replace("&", "&amp;").replace("<", "&lt;")}</c:calendar-data>")
            })
            "PUT" -> if (ex.requestHeaders.getFirst("If-None-Match") == "*" && path in objects) answer(ex, 412)
                else { objects[path] = body; answer(ex, 201) }
            "DELETE" -> answer(ex, if (objects.remove(path) != null) 204 else 404)
            else -> answer(ex, 405)
        }
    }

    /**
     * 207 Multi-Status, with the DAV and CalDAV namespaces bound to the d and c prefixes.
     */
    private fun multi(ex: HttpExchange, responses: String) {
        val xml = "<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">$responses</d:multistatus>"
        val bytes = xml.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/xml; charset=utf-8")
        ex.sendResponseHeaders(207, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /**
     * A length of -1 sends the status with no body.
     */
    private fun answer(ex: HttpExchange, code: Int) = ex.sendResponseHeaders(code, -1)

    /**
     * labServer is shared state, so it is reset here and the next test starts without it.
     */
    @AfterEach
    fun done() { CalDav.labServer = null; server.stop(0) }

    @Test
    fun `calendars are found, an event is put, fetched, changed and deleted`() {
        CalDav.labServer = base
        val cal = CalDav.calendars(account, password).single()
        assertEquals(CalDav.Remote("${base}cal/master/work/", "Work", "#1A5FA8"), cal)

        val now = Instant.parse("2026-12-16T00:00:00Z").toEpochMilli()
        val event = CalendarEvent(uid = "eta-1@ship", title = "ETA Rotterdam", start = now + 3_600_000, end = now + 7_200_000,
            organiser = "master@ship.example.com", attendees = listOf(Attendee("agent@port.example.com")))
        val href = CalDav.put(account, password, cal, event, ZoneOffset.UTC)
        // The new object's href is the calendar URL plus the uid and .ics.
        assertEquals("${base}cal/master/work/eta-1@ship.ics", href)
        val stored = objects.values.single()
        // put stores a plain event, not an invitation.
        assertFalse(stored.contains("METHOD:") || stored.contains("ORGANIZER") || stored.contains("ATTENDEE"), stored)
        // Creation sends If-None-Match *, so an object already there is not overwritten.
        assertTrue(requests.contains("PUT /cal/master/work/eta-1@ship.ics *"))

        val fetched = CalDav.fetchAll(account, password, ZoneOffset.UTC, now).single()
        assertEquals("ETA Rotterdam", fetched.title)
        // The sync fields tie the fetched event to its account, object and calendar for later
        // update and delete.
        assertEquals(account.id, fetched.syncAccountId)
        assertEquals(href, fetched.syncHref)
        assertEquals(cal.url, fetched.syncCalendarUrl)
        val calendar = CalendarStore(zone = { ZoneOffset.UTC })
        calendar.save(CalendarEvent(title = "Local", start = now, end = now + 1))
        calendar.replaceSynced(account.id, listOf(fetched))
        // replaceSynced leaves the local event in place, so 1 local + 1 synced = 2.
        assertEquals(2, calendar.all().size)

        CalDav.update(account, password, fetched.copy(title = "ETA Rotterdam 0600"), ZoneOffset.UTC)
        assertTrue(objects.values.single().contains("SUMMARY:ETA Rotterdam 0600"))
        // update PUTs to the same href without If-None-Match.
        assertEquals("PUT /cal/master/work/eta-1@ship.ics", requests.last())

        CalDav.delete(account, password, href)
        assertTrue(objects.isEmpty())
        CalDav.delete(account, password, href)   // already gone is fine
    }

    @Test
    fun `a duplicate put, a repeating or local update and a wrong password are refused`() {
        CalDav.labServer = base
        val cal = CalDav.Remote("${base}cal/master/work/", "Work")
        // An event made here has no sync fields, and update refuses it.
        val event = CalendarEvent(uid = "u@x", title = "Survey", start = 0, end = 3_600_000)
        CalDav.put(account, password, cal, event)
        // The second create hits the 412 and surfaces as "already on the server".
        assertTrue(assertThrows(CalDav.CalDavException::class.java) { CalDav.put(account, password, cal, event) }
            .message!!.contains("already on the server"))
        assertThrows(CalDav.CalDavException::class.java) { CalDav.update(account, password, event) }
        assertThrows(CalDav.CalDavException::class.java) {
            // A uid with a "#n" suffix is one occurrence of a series. It is refused even with a
            // source of account, calendar URL and href joined by |.
            CalDav.update(account, password, event.copy(uid = "u@x#1", source = "acc-1|${cal.url}|${cal.url}u@x.ics"))
        }
        assertTrue(assertThrows(CalDav.CalDavException::class.java) { CalDav.calendars(account, "wrong") }
            .message!!.startsWith("Sign-in"))
    }

    @Test
    fun `every event of a series is marked repeating, its first and an unexpanded rule too, and a single one is not`() {
        CalDav.labServer = base
        fun vevent(uid: String, extra: String = "") = "BEGIN:VEVENT\r\nUID:$uid\r\nSUMMARY:Drill\r\nDTSTART:20261217T090000Z\r\nDTEND:20261217T100000Z\r\n${extra}END:VEVENT\r\n"
        fun cal(vararg events: String) = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n${events.joinToString("")}END:VCALENDAR\r\n"
        // Two overrides of one uid get the suffixes #0 and #1, a bare RRULE gives a single #0, and
        // a plain event keeps its uid. All but the plain one are marked repeating.
        objects["/cal/master/work/weekly.ics"] = cal(vevent("w@x", "RECURRENCE-ID:20261217T090000Z\r\n"), vevent("w@x", "RECURRENCE-ID:20261224T090000Z\r\n"))
        objects["/cal/master/work/rule.ics"] = cal(vevent("r@x", "RRULE:FREQ=WEEKLY\r\n"))
        objects["/cal/master/work/one.ics"] = cal(vevent("o@x"))
        val now = Instant.parse("2026-12-16T00:00:00Z").toEpochMilli()
        val fetched = CalDav.fetchAll(account, password, ZoneOffset.UTC, now)
        assertEquals(listOf("w@x#0", "w@x#1", "r@x#0", "o@x"), fetched.map { it.uid })
        assertEquals(listOf(true, true, true, false), fetched.map { it.repeats })
        assertThrows(CalDav.CalDavException::class.java) { CalDav.update(account, password, fetched.first()) }
    }

    @Test
    fun `without the lab server only Yahoo and Zoho have a calendar`() {
        // The Yahoo account is supported outright; Gmail only once labServer is set.
        assertTrue(CalDav.supports(account))
        assertFalse(CalDav.supports(account.copy(provider = Provider.GMAIL)))
        CalDav.labServer = base
        assertTrue(CalDav.supports(account.copy(provider = Provider.GMAIL)))
    }
}

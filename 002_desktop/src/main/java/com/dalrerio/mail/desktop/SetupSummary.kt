/*
 * Turns the raw setup answers, a map of string keys to values, into readable lines for the done
 * screen. Keys are read in a fixed order, and each adds at most one line; missing, blank or
 * unparsed answers add nothing.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.plan.SetupPages

/** What the operator chose during setup, in words, for the final screen. */
object SetupSummary {

    /** The organise answers, as the lines the done screen shows. */
    fun organiseLines(v: Map<String, String>): List<String> = buildList {
        // The answer must match an enum constant's name exactly, case included; an unknown name
        // adds no line.
        v["link"]?.let { key ->
            SetupPages.Link.entries.find { it.name == key }
                ?.let { add("Connection: ${it.label}") }
        }
        v["shipTime"]?.takeIf { it.isNotBlank() }?.let { code ->
            SetupPages.shipTime(code)?.let { add("Ship's time: ${SetupPages.shipTimeLabel(it)}") }
        }
        v["masterName"]?.takeIf { it.isNotBlank() }?.let { add("Master: $it") }
        // A missing answer is parsed as an empty string; only a non-empty result adds a line, with
        // logins joined by ", ".
        SetupPages.crew(v["crew"].orEmpty()).takeIf { it.isNotEmpty() }?.let { crew ->
            add(
                "Crew IDs: " +
                    crew.joinToString { it.login },
            )
        }
        SetupPages.departments(v["departments"].orEmpty()).takeIf { it.isNotEmpty() }?.let { dept ->
            add(
                "Departments: " +
                    dept.joinToString { "${it.code} ${it.name}" },
            )
        }
        // Each ship shows as its name with the imo value in brackets, for example "Fleet: A (1), B
        // (2)".
        SetupPages.fleet(v["fleet"].orEmpty()).takeIf { it.isNotEmpty() }?.let { fleet ->
            add(
                "Fleet: " +
                    fleet.joinToString {
                        "${it.name} (${it.imo})"
                    },
            )
        }
    }
}

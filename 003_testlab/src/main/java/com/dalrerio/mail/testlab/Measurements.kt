/*
 * Records a measurement by reading the whole JSON file, merging in one keyed entry and rewriting
 * the file, so values from earlier calls and runs persist.
 */
package com.dalrerio.mail.testlab

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Collects measured values from the test scenarios into
 * build/test-centre/measurements.json, one entry per key.
 */
object Measurements {
    private val file = File("build/test-centre/measurements.json")
    private val json = Json { prettyPrint = true }

    /**
     * Serializes the read-merge-write cycle so concurrent callers in this process cannot drop each
     * other's entries.
     */
    @Synchronized
    fun record(key: String, value: Number, unit: String, budget: String = "") {
        // A missing or unparseable file falls back to an empty object, so the first call starts
        // fresh.
        val existing = runCatching {
            json.parseToJsonElement(file.readText()).jsonObject
        }.getOrDefault(JsonObject(emptyMap()))
        val entry = JsonObject(buildMap {
            put("value", JsonPrimitive(value))
            put("unit", JsonPrimitive(unit))
            if (budget.isNotEmpty()) put("budget", JsonPrimitive(budget))
        })
        file.parentFile.mkdirs()
        // Map plus pair replaces any earlier entry under the same key.
        file.writeText(json.encodeToString(JsonObject.serializer(), JsonObject(existing + (key to entry))))
    }
}

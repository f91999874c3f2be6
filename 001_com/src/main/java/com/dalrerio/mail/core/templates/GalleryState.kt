/*
 * Holds serializable template gallery data in five read-only collections.
 */
package com.dalrerio.mail.core.templates

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization treats every defaulted property as optional, so missing keys decode to
 * empty collections.
 */
@Serializable
data class GalleryState(
    val favourites: Set<String> = emptySet(),
    val uses: Map<String, Int> = emptyMap(),
    val company: List<Template> = emptyList(),
    val edited: Map<String, Template> = emptyMap(),
    val addedPacks: Set<TemplatePack> = emptySet(),
)

package com.dalrerio.mail.core.look

/**
 * The two surface variants.
 */
enum class Surfaces(val label: String) {
    CLEAN("Clean"),
    TINTED("Tinted"),
}

package com.dalrerio.mail.core.mail

/**
 * Policy for "Data saver": which inline images count as photos worth resizing, and
 * the size they should be resized to.
 */
object LowData {
    /** Longest edge (px) inline photos are resized down to. */
    const val MAX_SIDE = 1600

    /** JPEG quality for the resized output. */
    const val JPEG_QUALITY = 0.8f

    /** Images at or under this size are not treated as photos to transform. */
    const val SMALL_PHOTO = 400_000L

    /** Size (bytes) above which a whole message counts as big. */
    const val BIG_MAIL = 5L * 1024 * 1024

    // A raster photo recognised by its filename extension.
    private val PHOTO = Regex("(?i)\\.(jpe?g|png|heic|webp|bmp)$")

    /** True for inline image bytes worth transforming in low-data mode: a sizeable
     *  photo by extension, or by an image mime that is neither GIF nor SVG. */
    fun isPhoto(name: String, mime: String = "", bytes: Long = Long.MAX_VALUE): Boolean =
        bytes > SMALL_PHOTO &&
            (PHOTO.containsMatchIn(name) ||
                (mime.startsWith("image/") && !mime.contains("gif") && !mime.contains("svg")))

    /** The size a (w×h) image should be resized to, or null if it's already within
     *  [MAX_SIDE] (or unmeasurable). */
    fun target(w: Int, h: Int): Pair<Int, Int>? {
        val longest = maxOf(w, h)
        // A zero or negative side is treated as unmeasurable, so no resize is suggested.
        if (longest <= MAX_SIDE || w <= 0 || h <= 0) return null
        // A single factor keeps the aspect ratio. Example: 4000×3000 gives f = 0.4, so the result
        // is 1600×1200.
        val f = MAX_SIDE.toDouble() / longest
        // A very thin image can scale to zero: 5000×1 gives 1600×0, and the floor of 1 keeps both
        // sides positive.
        return (w * f).toInt().coerceAtLeast(1) to (h * f).toInt().coerceAtLeast(1)
    }

    /** The resized output is JPEG, so the attachment's extension must follow the bytes. */
    fun jpegName(name: String): String = name.replace(Regex("(?i)\\.(png|heic|webp|bmp)$"), ".jpg")

    /** "before → after" size summary. */
    fun saved(before: Long, after: Long): String =
        "%.1f MB → %.1f MB".format(before / 1_048_576.0, after / 1_048_576.0)
}

package com.dalrerio.mail.core.mail

/**
 * A signature block located in a draft, split into its header, main part and footer.
 *
 * @param start  where the block begins
 * @param end    where the block ends
 * @param header the header line, or empty when the signature does not start with one
 * @param main   the signature with header and footer removed
 * @param footer the footer, or empty when the signature does not end with one
 * @param image  the signature's picture, if any
 */
data class SignatureBlock(
    val start: Int,
    val end: Int,
    val header: String,
    val main: String,
    val footer: String,
    val image: SignatureImage?,
) {
    companion object {

        /**
         * Builds a block from [signature], keeping the [frame]'s header and footer only when
         * the trimmed signature actually starts or ends with them.
         */
        fun of(
            start: Int,
            end: Int,
            signature: String,
            frame: SignatureFrame,
            image: SignatureImage?,
        ): SignatureBlock {
            // The header is kept only when non-blank and leading the trimmed signature; e.g. frame
            // header "Hi" with "  Hi\n\nBob" gives header "Hi", main "Bob".
            val header = frame.header.trim().takeIf { it.isNotBlank() && signature.trim().startsWith(it) }.orEmpty()
            val footer = frame.footer.trim().takeIf { it.isNotBlank() && signature.trim().endsWith(it) }.orEmpty()
            // main is stripped using only the matched header and footer, so a frame part the
            // signature lacks is never removed.
            return SignatureBlock(
                start = start,
                end = end,
                header = header,
                main = SignatureFrame(header, footer).bodyOf(signature),
                footer = footer,
                image = image,
            )
        }
    }
}

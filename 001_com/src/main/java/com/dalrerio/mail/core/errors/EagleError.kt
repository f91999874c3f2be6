package com.dalrerio.mail.core.errors

/**
 * A known failure, carrying its catalogue code, an incident id and a
 * redacted technical detail.
 */
class EagleError(
    val code: ErrorCode,
    /** Incident id for this occurrence. */
    val incident: String = Incident.newId(),
    /** Technical detail for the incident record; passes through [Redact.text] here. */
    detail: String = "",
    cause: Throwable? = null,
) : Exception("${code.code} ${code.message}", cause) {

    /**
     * Shadows the constructor argument, so only the redacted text is kept. The Exception message
     * holds only the code and its catalogue message, never the detail.
     */
    val detail: String = Redact.text(detail)

    /** Resolve the code through the catalogue — for throw sites. */
    constructor(code: String, detail: String = "", cause: Throwable? = null) :
        this(ErrorCatalogue.get(code), detail = detail, cause = cause)
}

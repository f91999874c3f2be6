package com.dalrerio.mail.core.update

/**
 * Ссылка на файл обновлений по каналу.
 */
object UpdateChannel {
    /** Обычный канал. */
    const val USUAL = "latest.json"

    /** Ранний канал. */
    const val EARLY = "beta.json"

    /**
     * Для раннего канала заменяет окончание /latest.json на
     * beta.json; иначе ссылка возвращается без изменений.
     */
    fun url(base: String, early: Boolean): String =
        if (early && base.endsWith("/latest.json"))
            /**
             * Only the file name changes and the slash stays, so …/x/latest.json becomes
             * …/x/beta.json.
             */
            base.removeSuffix("latest.json") + EARLY
        else base
}

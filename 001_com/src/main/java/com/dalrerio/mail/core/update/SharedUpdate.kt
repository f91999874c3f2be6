package com.dalrerio.mail.core.update

import kotlinx.serialization.Serializable

/**
 * Оффер обновления.
 *
 * Здесь лежат данные оффера и правила выбора оффера для ПК и для
 * планшета. Отсюда ничего не ходит в сеть, не пишет файлы и не
 * трогает установщик.
 */
@Serializable
data class SharedUpdate(
    val name: String,
    val kind: String,
    val version: String,
    val sha256: String,
    val size: Long,
    /** Основа, к которой относится файл. По умолчанию пусто. */
    val base: String = "",
    /** Номер сборки; по нему выбирается «apk». */
    val build: Int = 0,
) {
    /**
     * Kinds are matched by exact string equality, so an offer with any other kind is never chosen
     * by forPc or forTablet.
     */
    companion object {
        const val INSTALLER = "installer"
        const val SMALL = "small"
        const val APK = "apk"
        const val FULL = "full"

        /**
         * Проверка имени файла: непустое, не длиннее 120 символов,
         * только буквы, цифры, точка, подчёркивание, дефис, без точки
         * в начале.
         */
        fun safeName(name: String): Boolean =
            name.isNotBlank() && name.length <= 120 &&
                name.matches(Regex("[A-Za-z0-9._-]+")) &&
                !name.startsWith(".")

        /**
         * Какой оффер звать обновлением для ПК.
         *
         * Берутся только офферы строго новее running, из них — файлы
         * самой новой версии. Если известна основа папки (folderBase),
         * порядок такой: «full» с основой, равной folderBase; «small»
         * с основой base, если folderBase совпадает с base; «full» без
         * основы; «installer». Без folderBase: «small» с основой base,
         * затем «installer».
         */
        fun forPc(
            offered: List<SharedUpdate>,
            running: String,
            base: String,
            folderBase: String? = null,
        ): SharedUpdate? {
            // Только строго новая версия.
            val newer = offered.filter { UpdateCheck.compare(it.version, running) > 0 }
            // An empty newer list yields null here, so there is no update. On a version tie the
            // first maximal offer is kept.
            val latest = newer.maxWithOrNull { a, b ->
                UpdateCheck.compare(a.version, b.version)
            } ?: return null
            // Все файлы самой новой версии.
            val latestFiles = newer.filter {
                // Grouping uses compare rather than string equality, so every file comparing equal
                // to latest stays in the list.
                UpdateCheck.compare(it.version, latest.version) == 0
            }

            if (folderBase != null) {
                latestFiles.firstOrNull {
                    // The non-blank check keeps a full file without a base out of this step; such
                    // a file is taken later as a fallback.
                    it.kind == FULL &&
                        it.base.isNotBlank() &&
                        UpdateCheck.compare(it.base, folderBase) == 0
                }?.let { return it }

                // Малый файл подходит, только если основа папки
                // совпадает с base.
                if (UpdateCheck.compare(folderBase, base) == 0) {
                    latestFiles.firstOrNull {
                        it.kind == SMALL &&
                            UpdateCheck.compare(it.base, base) == 0
                    }?.let { return it }
                }

                // The order of these steps sets priority. Moving this above the small check would
                // replace matching patches with full downloads.
                latestFiles.firstOrNull { it.kind == FULL && it.base.isBlank() }
                    ?.let { return it }
                return latestFiles.firstOrNull { it.kind == INSTALLER }
            }

            // Without a folder base, full files are never chosen, whatever their base.
            latestFiles.firstOrNull {
                it.kind == SMALL && UpdateCheck.compare(it.base, base) == 0
            }?.let { return it }

            return latestFiles.firstOrNull { it.kind == INSTALLER }
        }

        /**
         * Оффер для планшета: «apk» с самым большим номером сборки
         * среди тех, что новее build.
         */
        fun forTablet(offered: List<SharedUpdate>, build: Int): SharedUpdate? =
            offered.filter { it.kind == APK && it.build > build }
                .maxByOrNull { it.build }
    }
}

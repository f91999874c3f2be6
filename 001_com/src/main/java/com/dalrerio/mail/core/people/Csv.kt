package com.dalrerio.mail.core.people

import com.dalrerio.mail.core.sanctions.CsvReader
import java.io.StringReader

/** RFC 4180 rows, read with the sanctions lists' reader. */
object Csv {
    fun rows(text: String): List<List<String>> = buildList { CsvReader(StringReader(text)).forEach { add(it) } }
}

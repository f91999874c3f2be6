package com.dalrerio.mail.desktop

/** Gives a templates LazyColumn the content type of the row at an index. */
class TemplatesScreenItemContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * An index outside items throws here too, as in the key lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

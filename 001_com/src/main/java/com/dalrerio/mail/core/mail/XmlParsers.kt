package com.dalrerio.mail.core.mail

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The single place we build pull-parsers. `isNamespaceAware` makes `prefix:local` names
 * resolve to their local part, so callers match leaf names instead of carrying an explicit
 * namespace URI everywhere.
 */
object XmlParsers {
    /** A new namespace-aware pull-parser. */
    fun newParser(): XmlPullParser {
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = true
        return factory.newPullParser()
    }
}

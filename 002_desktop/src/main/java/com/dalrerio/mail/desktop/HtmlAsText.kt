package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.HtmlRender

/** The readable text of an HTML body: one line a block, images by their alt text. */
fun htmlAsText(html: String): String =
    HtmlRender.parse(html).joinToString("\n") { b ->
        when (b) {
            is HtmlRender.Block.Para -> (b.bullet?.let { "$it " } ?: "") + b.text
            is HtmlRender.Block.Picture -> b.alt
            HtmlRender.Block.Rule -> ""
        }
    }.trim()

/*
 * Lets a picture block load its image by passing its src to fetchPicture, suspending until that
 * returns.
 */
package com.dalrerio.mail.desktop

import androidx.compose.ui.graphics.ImageBitmap
import com.dalrerio.mail.core.mail.HtmlRender

internal suspend fun HtmlRender.Block.Picture.blocksPicture(): ImageBitmap? = fetchPicture(src)

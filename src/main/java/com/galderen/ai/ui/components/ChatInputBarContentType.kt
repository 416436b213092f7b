/*
 * Reports a null content type for every image index, so the lazy list treats all thumbnails as one
 * type; an out-of-range index throws first.
 */
package com.galderen.ai.ui.components

import android.net.Uri

// 所有图片项不区分内容类型。
internal class ChatInputBarContentType(
    private val items: List<Uri>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

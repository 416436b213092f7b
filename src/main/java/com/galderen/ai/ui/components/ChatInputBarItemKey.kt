/*
 * Adapts a key function that takes an index and a URI into an index-only key lookup.
 */
package com.galderen.ai.ui.components

import android.net.Uri

private class ChatInputBarItemKey(
    private val key: (Int, Uri) -> Any,
    private val items: List<Uri>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

/*
 * Fills a lazy row with one thumbnail per pending image URI and shares the same preview state and
 * removal callback with every item.
 */
package com.galderen.ai.ui.components

import android.net.Uri
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

private class ChatInputBarLazyRowContent(
    private val pendingImageUris: List<Uri>,
    private val previewImageUri: MutableState<Uri?>,
    private val onRemoveImage: (Int) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // With a null key, items are identified by position, so removing an image moves every
        // later thumbnail to a new index.
        scope.items(
            count = pendingImageUris.size,
            key = null,
            contentType = ChatInputBarContentType(pendingImageUris)
        ) { index ->
            ChatInputBarImageItem(pendingImageUris, previewImageUri, onRemoveImage).run { Item(index) }
        }
    }
}

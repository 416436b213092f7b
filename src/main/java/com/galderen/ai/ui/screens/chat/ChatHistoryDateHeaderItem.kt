/*
 * Renders a date header as a lazy-list item by delegating to DateHeader.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ChatHistoryDateHeaderItem(date: String) {
    DateHeader(date)
}

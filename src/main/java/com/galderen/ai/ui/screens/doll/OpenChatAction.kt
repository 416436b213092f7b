/*
 * Builds a callback that navigates to chat with the captured doll's id.
 */
package com.galderen.ai.ui.screens.doll

import com.galderen.ai.data.local.entity.Doll

internal fun OpenChatAction(
    onNavigateToChat: (String) -> Unit,
    dollData: Doll
): () -> Unit {
    return {
        onNavigateToChat(dollData.id)
    }
}

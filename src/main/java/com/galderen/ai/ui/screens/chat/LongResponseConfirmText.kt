/*
 * Renders the long-response confirmation prompt from an event's request: requested characters,
 * estimated token count and estimated V-coin cost.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galderen.ai.ui.viewmodels.ChatViewModel

class LongResponseConfirmText(private val event: ChatViewModel.LongResponseConfirmEvent) {
    @Composable operator fun invoke() {
        val reqChars = event.request.requestedChars
        val estTokens = event.request.estimatedTotalTokens
        // The cost gets two decimals, so 1.5 shows as "1.50", formatted with the default locale.
        val costStr = String.format("%.2f", event.request.estimatedVCost)
        Text("您要求生成约${reqChars}字符的长回复，\n预估消耗${estTokens}个token\n（约${costStr}V币）。\n\n是否继续？")
    }
}

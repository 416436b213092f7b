/*
 * Renders a text button that confirms the pending long response on the view model and then
 * consumes the long-response confirm event, in that order.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.galderen.ai.ui.viewmodels.ChatViewModel

class ConfirmLongResponseButton(
    private val viewModel: ChatViewModel
) {
    @Composable operator fun invoke() {
        TextButton(onClick = {
            viewModel.confirmLongResponse()
            viewModel.consumeLongResponseConfirmEvent()
        }) { Text("继续生成") }
    }
}

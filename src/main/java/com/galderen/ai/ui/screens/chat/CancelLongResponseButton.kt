/*
 * Renders a text button that cancels the pending long response on the view model and then consumes
 * the long-response confirm event, in that order.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.galderen.ai.ui.viewmodels.ChatViewModel

class CancelLongResponseButton(
    private val viewModel: ChatViewModel
) {
    @Composable operator fun invoke() {
        TextButton(onClick = {
            viewModel.cancelLongResponse()
            viewModel.consumeLongResponseConfirmEvent()
        }) { Text("取消") }
    }
}

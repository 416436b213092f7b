/*
 * Row content for the create button: it shows a creating-in-progress text while
 * viewModel.isCreatingCustomVoice is true, otherwise a prompt to create and use the voice.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galderen.ai.ui.viewmodels.CreateDollViewModel

internal class CreateVoiceButtonLabel(
	private val viewModel: CreateDollViewModel
) {
	@Composable
	operator fun RowScope.invoke() {
		Text(if (viewModel.isCreatingCustomVoice) "正在创建..." else "创建并使用该声音")
	}
}

/*
 * Builds the core-tier selector sheet, passing the current values of the caller's State objects
 * into CoreTierSelector and wiring each callback to ChatViewModel. Every selection calls the
 * matching view-model method and then shows a short toast. Dismissing only sets the caller-owned
 * showCoreTierSelector to false.
 */
package com.galderen.ai.ui.screens.chat

import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galderen.ai.ui.components.CoreTierSelector
import com.galderen.ai.ui.components.ModelOption
import com.galderen.ai.ui.viewmodels.ChatViewModel

/**
 * Each State is read during composition, so the sheet recomposes whenever any of these values
 * changes.
 */
@Composable
internal fun ColumnScope.ChatScreenCoreTierSheetContent(
    viewModel: ChatViewModel,
    context: android.content.Context,
    modelOptions: List<ModelOption>,
    onNavigateToMembership: () -> Unit,
    userVipLevel: androidx.compose.runtime.State<Int>,
    availableModels: androidx.compose.runtime.State<List<com.galderen.ai.data.model.AvailableModel>>,
    chatModel: androidx.compose.runtime.State<String>,
    isCoreTierMode: androidx.compose.runtime.State<Boolean>,
    showCoreTierSelector: MutableState<Boolean>,
) {
            // For a specific model, the toast shows the displayName of the ModelOption whose
            // modelId matches. If no option has that modelId, the raw model id is shown instead.
            CoreTierSelector(
                userVipLevel = userVipLevel.value,
                availableModels = availableModels.value,
                currentChatModel = chatModel.value,
                isCoreTierMode = isCoreTierMode.value,
                onDismiss = { showCoreTierSelector.value = false },
                onSelectBasicCore = {
                    viewModel.selectBasicCore()
                    Toast.makeText(context, "已选择普通核心", Toast.LENGTH_SHORT).show()
                },
                onSelectAdvancedCore = {
                    viewModel.selectAdvancedCore()
                    Toast.makeText(context, "已选择高级核心", Toast.LENGTH_SHORT).show()
                },
                onSelectSpecificModel = { model ->
                    viewModel.selectSpecificModel(model)
                    val modelName = modelOptions.find { it.modelId == model }?.displayName ?: model
                    Toast.makeText(context, "已切换到 $modelName", Toast.LENGTH_SHORT).show()
                },
                onNavigateToMembership = {
                    onNavigateToMembership()
                }
            )
        
}

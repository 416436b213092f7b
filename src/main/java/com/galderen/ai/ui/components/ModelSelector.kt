/*
 * Renders a button that shows the current chat model and opens a dropdown for picking another one.
 * The first overload reads the model from the view model's state flow and sends picks back to it.
 * The second overload holds the UI and only reports picks through a callback. The menu offers an
 * "auto" entry first, then the models the user's membership level allows.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galderen.ai.data.model.AIModel
import com.galderen.ai.ui.viewmodels.ChatViewModel

/**
 * Collecting chatModel as Compose state makes the button re-render when the view model changes the
 * model, and each pick goes to updateChatModel.
 */
@Composable
fun ModelSelector(
    viewModel: ChatViewModel,
    availableModels: List<AIModel>,
    userVipLevel: Int,
    modifier: Modifier = Modifier
) {
    val selectedModel by viewModel.chatModel.collectAsState()
    
    ModelSelector(
        selectedModel = selectedModel,
        availableModels = availableModels,
        userVipLevel = userVipLevel,
        onModelSelected = { viewModel.updateChatModel(it) },
        modifier = modifier
    )
}

@Composable
fun ModelSelector(
    selectedModel: String,
    availableModels: List<AIModel>,
    userVipLevel: Int,
    onModelSelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The expanded flag is remembered per composition, so it survives recomposition. It is set by
    // the button and cleared by a dismiss or by any menu item.
    var expanded by remember { mutableStateOf(false) }
    
    Box(modifier = modifier) {
        TextButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            // "auto" is a sentinel value shown with a fixed label. Any other value is matched
            // against modelName, and an unmatched value is shown as the raw string with no member
            // suffix.
            val displayName = if (selectedModel == "auto") {
                "自动选择"
            } else {
                val model = availableModels.find { it.modelName == selectedModel }
                // The member suffix appears only when minVipLevel is above 1: a level of 2 gets
                // it, while 1, 0, or no match do not.
                val vipLabel = if ((model?.minVipLevel ?: 0) > 1) "（会员）" else ""
                (model?.displayName ?: selectedModel) + vipLabel
            }
            
            Text(
                text = displayName,
                style = MaterialTheme.typography.bodyMedium
            )
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = "选择模型"
            )
        }
        
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.width(200.dp)
        ) {
            // 自动选择选项（所有用户可用）
            DropdownMenuItem(
                text = { Text("自动选择") },
                onClick = {
                    onModelSelected("auto")
                    expanded = false
                }
            )
            // Models whose minVipLevel exceeds userVipLevel are left out. For example, a level-1
            // user sees only models requiring 0 or 1, though the button still names whatever model
            // is already selected.
            Divider(modifier = Modifier.padding(vertical = 4.dp))
            
            // 显示可用的模型列表（根据会员级别过滤）
            availableModels
                .filter { model ->
                    userVipLevel >= model.minVipLevel
                }
                .forEach { model ->
                    DropdownMenuItem(
                        text = { 
                            val suffix = if (model.minVipLevel > 1) "（会员）" else ""
                            Text(model.displayName + suffix)
                        },
                        onClick = {
                            onModelSelected(model.modelName)
                            expanded = false
                        }
                    )
                }
        }
    }
}

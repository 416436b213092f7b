package com.galderen.ai.ui.screens.chat

import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galderen.ai.ui.viewmodels.ChatViewModel

/**
 * Menu visibility belongs to the caller through showMenu. Every item sets it false after its
 * action, so any choice closes the menu, including ones that only show a toast.
 */
@Composable
internal fun ColumnScope.ChatScreenDropdownMenuContent(
    isInStoryMode: Boolean,
    viewModel: ChatViewModel,
    context: android.content.Context,
    onNavigateToChatHistory: (String) -> Unit,
    dollId: String,
    chatModel: androidx.compose.runtime.State<String>,
    userVipLevel: androidx.compose.runtime.State<Int>,
    isDeepThinkingEnabled: androidx.compose.runtime.State<Boolean>,
    isVoiceAutoPlayEnabled: androidx.compose.runtime.State<Boolean>,
    showMenu: MutableState<Boolean>,
    showCoreTierSelector: MutableState<Boolean>,
    showDeepThinkingDialog: MutableState<Boolean>,
) {
                            // The label follows isInStoryMode, but the item is disabled while in
                            // story mode, so only the start branch is reachable from a click.
                            // Starting sends the story-mode request as a chat message.
                            DropdownMenuItem(
                                text = { StoryModeLabel(isInStoryMode)() },
                                onClick = {
                                    if (isInStoryMode) {
                                        viewModel.clearMessages()
                                        Toast.makeText(context, "🔄 故事已重置！重新开始您的冒险吧", Toast.LENGTH_LONG).show()
                                    } else {
                                        EnterStoryModeAction(isInStoryMode, viewModel, context, showMenu)()
                                        Toast.makeText(context, "📖 故事模式已开启！沉浸在您的二次元世界中", Toast.LENGTH_LONG).show()
                                    }
                                    showMenu.value = false
                                },
                                enabled = !isInStoryMode
                            )
                            
                            DropdownMenuItem(
                                text = { Text("聊天记录") },
                                onClick = OpenChatHistoryAction(onNavigateToChatHistory, dollId, showMenu)
                            )
                            
                            // Access is checked with the current chatModel, not the VIP level. The
                            // selector sheet opens only when canUseCoreTier allows it; otherwise a
                            // toast explains the required tier.
                            DropdownMenuItem(
                                text = { Text("切换模型") },
                                onClick = {
                                    if (viewModel.canUseCoreTier(chatModel.value)) {
                                        OpenCoreTierSelectorAction(viewModel, chatModel, showCoreTierSelector, showMenu)()
                                    } else {
                                        viewModel.showToast("试用及以上等级解锁核心选择权限")
                                    }
                                    showMenu.value = false
                                }
                            )
                            
                            // Turning deep thinking off toggles at once with no permission check.
                            // Turning it on needs canUseDeepThinking for the VIP level; below it a
                            // toast names the level that unlocks it.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        if (isDeepThinkingEnabled.value) "深度思考 ✓"
                                        else "深度思考"
                                    )
                                },
                                onClick = {
                                    if (isDeepThinkingEnabled.value) {
                                        viewModel.setDeepThinkingEnabled(!isDeepThinkingEnabled.value)
                                    } else if (viewModel.canUseDeepThinking(userVipLevel.value)) {
                                        viewModel.setDeepThinkingEnabled(true)
                                    } else {
                                        viewModel.showToast("月度及以上等级解锁深度思考权限")
                                    }
                                    showMenu.value = false
                                }
                            )
                            
                            // Voice auto-play has no tier gate. The check mark in the label comes
                            // from isVoiceAutoPlayEnabled, so it updates when the view model
                            // changes that state.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        if (isVoiceAutoPlayEnabled.value) "声音 ✓"
                                        else "声音"
                                    )
                                },
                                onClick = {
                                    viewModel.setVoiceAutoPlayEnabled(!isVoiceAutoPlayEnabled.value)
                                    showMenu.value = false
                                }
                            )
                            
                            // Reload fetches the doll again (its voice and toggles) and the model
                            // list. It does not change the chat model or the toggles.
                            DropdownMenuItem(
                                text = { Text("重新加载") },
                                onClick = {
                                    viewModel.refreshDollData()
                                    viewModel.refreshAvailableModels()
                                    showMenu.value = false
                                }
                            )
                        
}

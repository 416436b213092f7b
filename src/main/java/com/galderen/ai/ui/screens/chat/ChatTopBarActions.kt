/*
 * Adds an overflow button, its dropdown menu and a core-tier bottom sheet to a chat screen's
 * top-bar row. The caller owns all the state: showMenu sets whether the dropdown is expanded, and
 * showCoreTierSelector sets whether the sheet exists at all. The menu content and the sheet
 * content receive these same MutableState objects, so flags they change are picked up here on the
 * next recomposition.
 */
package com.galderen.ai.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galderen.ai.data.model.AvailableModel
import com.galderen.ai.ui.components.ModelOption
import com.galderen.ai.ui.viewmodels.ChatViewModel

/**
 * As a RowScope extension this must be called from a row-like slot such as a top app bar's
 * actions, and the opt-in is required by ModalBottomSheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RowScope.ChatTopBarActions(
    chatModel: State<String>,
    showMenu: MutableState<Boolean>,
    isInStoryMode: Boolean,
    viewModel: ChatViewModel,
    context: Context,
    onNavigateToChatHistory: (String) -> Unit,
    dollId: String,
    userVipLevel: State<Int>,
    isDeepThinkingEnabled: State<Boolean>,
    isVoiceAutoPlayEnabled: State<Boolean>,
    showCoreTierSelector: MutableState<Boolean>,
    showDeepThinkingDialog: MutableState<Boolean>,
    modelOptions: List<ModelOption>,
    onNavigateToMembership: () -> Unit,
    availableModels: State<List<AvailableModel>>,
    isCoreTierMode: State<Boolean>
) {
    // The click handler is whatever OpenMenuAction builds from chatModel and showMenu, and it is
    // rebuilt on each recomposition.
    IconButton(onClick = OpenMenuAction(chatModel, showMenu)) {
        Icon(Icons.Outlined.MoreHoriz, contentDescription = "更多", tint = Color.White, modifier = Modifier.size(26.dp))
    }

    // Expansion follows showMenu.value alone, and dismissal is handled by the callback from
    // CloseMenuAction.
    DropdownMenu(
        expanded = showMenu.value,
        onDismissRequest = CloseMenuAction(showMenu)
    ) {
        // showMenu and showCoreTierSelector are passed as writable state, so a menu item can close
        // the menu or open the sheet.
        ChatScreenDropdownMenuContent(
            isInStoryMode = isInStoryMode,
            viewModel = viewModel,
            context = context,
            onNavigateToChatHistory = onNavigateToChatHistory,
            dollId = dollId,
            chatModel = chatModel,
            userVipLevel = userVipLevel,
            isDeepThinkingEnabled = isDeepThinkingEnabled,
            isVoiceAutoPlayEnabled = isVoiceAutoPlayEnabled,
            showMenu = showMenu,
            showCoreTierSelector = showCoreTierSelector,
            showDeepThinkingDialog = showDeepThinkingDialog
        )
    }

    // The sheet leaves composition when the flag turns false, so the remembered sheet state below
    // is created fresh each time it opens.
    if (showCoreTierSelector.value) {
        // skipPartiallyExpanded = true opens the sheet at full height with no half-height stop.
        ModalBottomSheet(
            onDismissRequest = { showCoreTierSelector.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ) {
            // Passing showCoreTierSelector lets the sheet content close the sheet itself.
            ChatScreenCoreTierSheetContent(
                viewModel = viewModel,
                context = context,
                modelOptions = modelOptions,
                onNavigateToMembership = onNavigateToMembership,
                userVipLevel = userVipLevel,
                availableModels = availableModels,
                chatModel = chatModel,
                isCoreTierMode = isCoreTierMode,
                showCoreTierSelector = showCoreTierSelector
            )
        }
    }
}

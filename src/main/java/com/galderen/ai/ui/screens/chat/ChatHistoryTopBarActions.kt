/*
 * Supplies the chat history top bar actions: an export button and a button that opens a dropdown
 * menu. The export button is enabled only while filteredMessages is non-empty, and its click
 * handler is remembered per viewModel and context. Whether the menu is open is held in local
 * composable state. Each menu item closes the menu before it acts: one switches selection mode
 * through the view model, and the other sets the clear-confirmation flag that the caller owns.
 */
package com.galderen.ai.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.galderen.ai.ui.viewmodels.ChatHistoryUiState
import com.galderen.ai.ui.viewmodels.ChatHistoryViewModel

/**
 * 操作区域：导出按钮 + 更多菜单。
 *
 * @param viewModel 聊天历史 ViewModel
 * @param context   上下文（导出时需要）
 * @param uiState   UI 状态（导出按钮启用条件需要）
 * @param showClearConfirmDialog 清空确认弹窗状态
 */
@Composable
internal fun RowScope.ChatHistoryTopBarActions(
    viewModel: ChatHistoryViewModel,
    context: Context,
    uiState: State<ChatHistoryUiState>,
    showClearConfirmDialog: MutableState<Boolean>
) {
    // 导出按钮：有聊天记录时启用
    IconButton(
        onClick = remember(viewModel, context) { ChatHistoryExportAction(viewModel, context) },
        enabled = uiState.value.filteredMessages.isNotEmpty()
    ) {
        Icon(
            imageVector = Icons.Default.FileDownload,
            contentDescription = "导出聊天记录"
        )
    }

    // 更多操作下拉菜单
    var showMenu by remember { mutableStateOf(false) }
    // The lambdas are remembered, so each recomposition passes the same instances; the delegated
    // showMenu setter writes the remembered state.
    val onOpenMenu = remember { { showMenu = true } }

    IconButton(onClick = onOpenMenu) {
        Icon(
            imageVector = Icons.Default.List,
            contentDescription = "更多操作"
        )
    }

    // 下拉菜单内容
    val onDismissMenu = remember { { showMenu = false } }

    // expanded follows showMenu, and tapping outside the menu calls onDismissMenu, which resets
    // it.
    DropdownMenu(
        expanded = showMenu,
        onDismissRequest = onDismissMenu
    ) {
        DropdownMenuItem(
            text = { Text("选择聊天记录") },
            onClick = { showMenu = false; viewModel.toggleSelectionMode() },
            leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) }
        )
        // This only sets the flag; nothing is deleted here.
        DropdownMenuItem(
            text = { Text("删除聊天记录") },
            onClick = { showMenu = false; showClearConfirmDialog.value = true },
            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) }
        )
    }
}

/*
 * Builds the doll detail screen. DollDetailScreen holds all dialog and switch flags as
 * MutableState objects and passes the same instances to DollDetailContent, which sets them from
 * buttons and the floating switch, and to DollDetailDialogs, which reads them to decide which
 * AlertDialog to show. The floating switch state comes from FloatingWindowManager when the content
 * enters composition, and from a close listener registered for as long as the screen stays
 * composed. Until the view model's doll flow yields a non-null doll, only a loading indicator is
 * drawn and no dialog can appear.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.galderen.ai.data.emotions.SemanticEmotionGraph
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.service.floating.FloatingWindowManager
import com.galderen.ai.service.floating.FloatingWindowStateManager
import com.galderen.ai.ui.components.GalderenTopBar
import com.galderen.ai.ui.components.LoadingIndicator
import com.galderen.ai.ui.viewmodels.DollDetailViewModel

/**
 * 人偶详情：头像与关系、开始聊天 / 编辑、桌面悬浮开关、人偶档案、删除人偶
 */
@Composable
fun DollDetailScreen(
    onNavigateBack: () -> Unit,
    onNavigateToChat: (String) -> Unit,
    onNavigateToEdit: (String) -> Unit,
    onNavigateToEditModel: (String) -> Unit,
    viewModel: DollDetailViewModel = hiltViewModel()
) {
    // The State holder is kept, not just its value, because it is handed to the no-model dialog's
    // action, which then gets the live holder rather than a snapshot of the doll.
    val dollState = viewModel.doll.collectAsState()
    val doll = dollState.value

    // These flags use remember, not rememberSaveable, so an open dialog or typed nickname is lost
    // if the activity is recreated.
    val showDeleteDialog = remember { mutableStateOf(false) }
    val showNicknameDialog = remember { mutableStateOf(false) }
    val nicknameInput = remember { mutableStateOf("") }
    val showNoModelDialog = remember { mutableStateOf(false) }
    val showFloatingLimitDialog = remember { mutableStateOf(false) }
    // The switch starts off and enabling is allowed until the LaunchedEffect in DollDetailContent
    // reads the real floating-window state.
    val isFloatingEnabled = remember { mutableStateOf(false) }
    val canEnableFloating = remember { mutableStateOf(true) }

    // 悬浮窗在别处（悬浮窗自身、通知栏）被关闭时同步开关状态
    DisposableEffect(Unit) {
        // The listener gets both switch states so a close elsewhere can turn the switch off and
        // lift the one-doll limit without a re-check.
        val listener = FloatingWindowClosedListener(isFloatingEnabled, canEnableFloating)
        FloatingWindowStateManager.registerCloseListener(listener)
        // The returned object is the DisposableEffectResult that Compose disposes when the screen
        // leaves composition; keyed on Unit, registration happens once per visit.
        FloatingCloseListenerDisposable(listener)
    }

    Scaffold(
        topBar = {
            GalderenTopBar(
                title = doll?.name?.ifBlank { null } ?: "人偶详情",
                onBackClick = onNavigateBack,
                actions = {
                    if (doll != null) {
                        // Rebuilt only when the doll object changes, so the edit button keeps the
                        // same onClick instance across recompositions.
                        val onEdit = remember(doll) { OpenEditAction(onNavigateToEdit, doll) }
                        IconButton(onClick = onEdit) {
                            Icon(Icons.Default.Edit, contentDescription = "编辑人偶")
                        }
                    }
                }
            )
        }
    ) { padding ->
        if (doll == null) {
            LoadingIndicator(modifier = Modifier.padding(padding))
        } else DollDetailContent(
            doll = doll,
            viewModel = viewModel,
            modifier = Modifier.padding(padding),
            onNavigateToChat = onNavigateToChat,
            onNavigateToEdit = onNavigateToEdit,
            nicknameInput = nicknameInput,
            showNicknameDialog = showNicknameDialog,
            showDeleteDialog = showDeleteDialog,
            showNoModelDialog = showNoModelDialog,
            showFloatingLimitDialog = showFloatingLimitDialog,
            isFloatingEnabled = isFloatingEnabled,
            canEnableFloating = canEnableFloating
        )
    }

    // Dialogs sit outside the Scaffold so they overlay the whole screen, and they only compose
    // once a doll is loaded.
    if (doll != null) {
        DollDetailDialogs(
            doll = doll,
            dollState = dollState,
            viewModel = viewModel,
            onNavigateBack = onNavigateBack,
            onNavigateToEditModel = onNavigateToEditModel,
            nicknameInput = nicknameInput,
            showNicknameDialog = showNicknameDialog,
            showDeleteDialog = showDeleteDialog,
            showNoModelDialog = showNoModelDialog,
            showFloatingLimitDialog = showFloatingLimitDialog
        )
    }
}

@Composable
private fun DollDetailContent(
    doll: Doll,
    viewModel: DollDetailViewModel,
    modifier: Modifier,
    onNavigateToChat: (String) -> Unit,
    onNavigateToEdit: (String) -> Unit,
    nicknameInput: MutableState<String>,
    showNicknameDialog: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
    showNoModelDialog: MutableState<Boolean>,
    showFloatingLimitDialog: MutableState<Boolean>,
    isFloatingEnabled: MutableState<Boolean>,
    canEnableFloating: MutableState<Boolean>
) {
    val context = LocalContext.current

    // 进入页面时读取悬浮窗现状：本人偶正在悬浮则开关为开；别的人偶在悬浮则不能再开
    LaunchedEffect(doll.id) {
        // Keyed on doll.id, so this runs again for a different doll but not when only fields such
        // as emotion change. Example: doll A floats and the screen shows doll B, so
        // isFloatingEnabled is false, a window is running, and canEnableFloating becomes false; on
        // A's own screen it stays true, so the switch can still be turned off.
        isFloatingEnabled.value = FloatingWindowManager.isFloatingWindowRunningForDoll(context, doll.id)
        canEnableFloating.value = isFloatingEnabled.value ||
            !FloatingWindowManager.isAnyFloatingWindowRunning(context)
    }

    val onOpenChat = remember(doll) { OpenChatAction(onNavigateToChat, doll) }
    val onOpenEdit = remember(doll) { OpenEditAction(onNavigateToEdit, doll) }
    // No key is needed: the dialog flag holder is created once by the parent and never replaced.
    val onShowDelete = remember { ShowDeleteDialogAction(showDeleteDialog) }
    // Keyed on doll and viewModel so the handler always acts on the doll currently shown.
    val toggleHandler = remember(doll, viewModel) {
        FloatingToggleHandler(context, doll, viewModel, showNoModelDialog, isFloatingEnabled)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DollAvatar(avatar = doll.avatar, name = doll.name, size = 72.dp)
            Spacer(modifier = Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(doll.name, style = MaterialTheme.typography.headlineSmall)
                Text(
                    text = "关系：${doll.getIntimacyDisplay()}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The mood line joins the icon and display name that SemanticEmotionGraph maps
                // from the doll's emotion value.
                Text(
                    text = "心情：${SemanticEmotionGraph.getIcon(doll.emotion)} ${SemanticEmotionGraph.getDisplayName(doll.emotion)}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = onOpenChat, modifier = Modifier.weight(1f)) {
                Text("开始聊天")
            }
            OutlinedButton(onClick = onOpenEdit, modifier = Modifier.weight(1f)) {
                Text("编辑人偶")
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("桌面悬浮", style = MaterialTheme.typography.titleMedium)
                    Text(
                        text = "让${doll.name}出现在手机桌面上陪伴你",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The switch is controlled: it never flips itself, and checked changes only when
                // isFloatingEnabled is written by the toggle handler, the entry check or the close
                // listener.
                Switch(
                    checked = isFloatingEnabled.value,
                    onCheckedChange = { enabled ->
                        // 同一时间只能有一个人偶悬浮
                        if (enabled && !canEnableFloating.value) {
                            showFloatingLimitDialog.value = true
                        } else {
                            // Turning the switch off is never blocked; only turning it on is gated
                            // by canEnableFloating.
                            toggleHandler(enabled)
                        }
                    }
                )
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            // The archive card shares nicknameInput and showNicknameDialog with the nickname
            // dialog in DollDetailDialogs, which is how editing the nickname there opens that
            // dialog.
            DollArchiveContent(doll, nicknameInput, showNicknameDialog)
        }

        // This button only raises the confirmation flag; deletion itself is started from the
        // dialog's confirm button.
        OutlinedButton(
            onClick = onShowDelete,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
        ) {
            Text("删除人偶")
        }
        Spacer(modifier = Modifier.height(8.dp))
    }
}

@Composable
private fun DollDetailDialogs(
    doll: Doll,
    dollState: androidx.compose.runtime.State<Doll?>,
    viewModel: DollDetailViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToEditModel: (String) -> Unit,
    nicknameInput: MutableState<String>,
    showNicknameDialog: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
    showNoModelDialog: MutableState<Boolean>,
    showFloatingLimitDialog: MutableState<Boolean>
) {
    val context = LocalContext.current

    if (showDeleteDialog.value) {
        // Created inside the if, so these actions are dropped when the dialog closes and rebuilt
        // when it next opens.
        val onDelete = remember(viewModel) { DeleteDollAction(viewModel, context, onNavigateBack, showDeleteDialog) }
        val onHide = remember { HideDeleteDialogAction(showDeleteDialog) }
        AlertDialog(
            onDismissRequest = onHide,
            title = { Text("删除人偶") },
            text = { Text("确定要删除「${doll.name}」吗？聊天记录、记忆和云端数据会一并删除，且无法恢复。") },
            confirmButton = {
                TextButton(onClick = onDelete) {
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = onHide) { Text("取消") } }
        )
    }

    if (showNicknameDialog.value) {
        val onInputChange = remember { NicknameInputChangeAction(nicknameInput) }
        val onSubmit = remember(viewModel) { SubmitNicknameAction(viewModel, nicknameInput, showNicknameDialog) }
        val onDismiss = remember { DismissNicknameDialogAction(showNicknameDialog) }
        // The counter is recomputed from nicknameInput.value on each keystroke, so three typed
        // characters show "3/10"; any limit on the input itself is applied by onInputChange, not
        // by this text.
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("${doll.name}怎么称呼你") },
            text = {
                OutlinedTextField(
                    value = nicknameInput.value,
                    onValueChange = onInputChange,
                    singleLine = true,
                    placeholder = { Text("留空则不使用称呼") },
                    supportingText = { Text("${nicknameInput.value.length}/10") }
                )
            },
            confirmButton = { TextButton(onClick = onSubmit) { Text("确定") } },
            dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
        )
    }

    if (showNoModelDialog.value) {
        // Built from dollState rather than doll, so at click time it has the current holder to
        // read the doll's id from.
        val onGoEdit = remember { NavigateToEditModelAction(showNoModelDialog, dollState, onNavigateToEditModel) }
        val onDismiss = remember { DismissNoModelDialogAction(showNoModelDialog) }
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("还没有形象") },
            text = { Text("开启桌面悬浮前，需要先为「${doll.name}」设置3D形象。") },
            confirmButton = { TextButton(onClick = onGoEdit) { Text("去设置") } },
            dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
        )
    }

    if (showFloatingLimitDialog.value) {
        val onDismiss = remember { DismissFloatingLimitDialogAction(showFloatingLimitDialog) }
        // Read once each time the dialog opens, since remember lives inside the if. The second
        // element of the returned pair is the name shown, and null falls back to the generic
        // message.
        val floatingName = remember { FloatingWindowManager.getCurrentFloatingDoll(context)?.second }
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("无法开启桌面悬浮") },
            text = {
                Text(
                    if (floatingName != null) {
                        "同一时间只能有一个人偶在桌面上，请先关闭「$floatingName」的桌面悬浮。"
                    } else {
                        "同一时间只能有一个人偶在桌面上，请先关闭正在悬浮的人偶。"
                    }
                )
            },
            confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } }
        )
    }
}

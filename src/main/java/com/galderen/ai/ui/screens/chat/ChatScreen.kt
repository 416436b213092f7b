/*
 * Builds the chat page for one doll by collecting the ChatViewModel's StateFlows into Compose
 * state and wiring user input back to the ViewModel. Data flows from the ViewModel through
 * collectAsState into the Scaffold: the top bar title and actions, the input bar with its
 * inspiration panel, and the message list with a streaming bubble on top. Two kinds of visibility
 * exist: flags the ViewModel owns, such as the save slot, story seed and character creation
 * dialogs, and local remembered flags, such as the story menu, party, equipment, inventory and
 * skills dialogs. One-shot events (error, insufficient credits, long response) are shown while
 * non-null and cleared through the ViewModel. Callbacks are usually action objects that receive
 * MutableState holders, not plain values, so they can read or flip the flags when they run.
 */
package com.galderen.ai.ui.screens.chat

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.remote.api.InspirationError
import com.galderen.ai.dnd.CharacterCreationStep
import com.galderen.ai.ui.components.CharacterCreationStepDisplay
import com.galderen.ai.ui.components.ChatInputBar
import com.galderen.ai.ui.components.DeepThinkingMemberOnlyDialog
import com.galderen.ai.ui.components.DndModeIndicator
import com.galderen.ai.ui.components.FilePickerDialog
import com.galderen.ai.ui.components.InspirationOption
import com.galderen.ai.ui.components.InspirationState
import com.galderen.ai.ui.components.InsufficientBalanceWithMembershipDialog
import com.galderen.ai.ui.components.MemberOnlyModelDialog
import com.galderen.ai.ui.components.MessageBubble
import com.galderen.ai.ui.components.MessageList
import com.galderen.ai.ui.components.ModelOption
import com.galderen.ai.ui.components.StoryEquipmentDialog
import com.galderen.ai.ui.components.StoryExitConfirmDialog
import com.galderen.ai.ui.components.StoryInventoryDialog
import com.galderen.ai.ui.components.StoryMenuAction
import com.galderen.ai.ui.components.StoryMenuDialog
import com.galderen.ai.ui.components.StoryModeState
import com.galderen.ai.ui.components.StoryPartyDialog
import com.galderen.ai.ui.components.StorySkillsDialog
import com.galderen.ai.ui.components.SubStepSelectionDialog
import com.galderen.ai.ui.components.GalderenTopBar
import com.galderen.ai.ui.components.parseInventoryItems
import com.galderen.ai.ui.components.dialogs.CharacterCreationDialog
import com.galderen.ai.ui.components.dialogs.StorySaveSelectionDialog
import com.galderen.ai.ui.components.dialogs.StorySeedSelectionDialog
import com.galderen.ai.ui.theme.GalderenTheme
import com.galderen.ai.ui.viewmodels.ChatViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 聊天屏幕，展示消息并且允许与软件互动
 *
 * 功能包括：输入文本、上传图片、选择生成的选项、查看历史、退出返回
 */
@Composable
fun ChatScreen(
    dollId: String,
    onNavigateBack: () -> Unit,
    onNavigateToFullscreen: (String) -> Unit,
    onNavigateToRecharge: () -> Unit = {},
    onNavigateToMembership: () -> Unit = {},
    onNavigateToChatHistory: (String) -> Unit = {},
    onSwitchAIModel: () -> Unit = {},
    viewModel: ChatViewModel = hiltViewModel(key = dollId)
) {
    // Each `by collectAsState()` read subscribes this composable, so any emission from the
    // matching flow recomposes ChatScreen with the new value.
    val messages by viewModel.messages.collectAsState()
    val doll by viewModel.doll.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val currentResponse by viewModel.currentResponse.collectAsState()
    val userAvatar by viewModel.userAvatar.collectAsState()
    val isTtsLoading by viewModel.isTtsLoading.collectAsState()

    val isRecording by viewModel.isRecording.collectAsState()
    val isProcessingVoice by viewModel.isProcessingVoice.collectAsState()
    // The State object itself is kept, not just its value, so SendMessageAction can read the
    // pending images current at the moment of sending rather than the list captured in this
    // composition.
    val pendingImagesState = viewModel.pendingImages.collectAsState()
    val pendingImages by pendingImagesState
    val isVoiceAutoPlayEnabledState = viewModel.isVoiceAutoPlayEnabled.collectAsState()
    val chatModelState = viewModel.chatModel.collectAsState()
    val isCoreTierModeState = viewModel.isCoreTierMode.collectAsState()
    val npcAvatars by viewModel.npcAvatars.collectAsState()
    val inspirationResult by viewModel.inspirationResult.collectAsState()
    val isGeneratingInspiration by viewModel.isGeneratingInspiration.collectAsState()
    val isDeepThinkingEnabledState = viewModel.isDeepThinkingEnabled.collectAsState()
    val isDnDMode by viewModel.isDndMode.collectAsState()
    val dndPlayerCharacterState = viewModel.playerCharacter.collectAsState()
    val dndPlayerCharacter by dndPlayerCharacterState
    val dndDollCharacter by viewModel.dollCharacter.collectAsState()
    val creationStep by viewModel.creationStep.collectAsState()
    val playerNpcAvatarUrl by viewModel.playerNpcAvatarUrl.collectAsState()
    val dollNpcAvatarUrl by viewModel.dollNpcAvatarUrl.collectAsState()
    val scope = rememberCoroutineScope()
    // Story mode counts as active during character creation as well. For example, with isDnDMode
    // false and creationStep SELECT_RACE this is true, so the mode indicator already shows before
    // DnD mode itself is on.
    val isInStoryMode = isDnDMode || creationStep != null

    // DnD 菜单状态
    val showStoryMenuDelegate = remember { mutableStateOf(false) }
    // Each dialog flag is kept twice: the MutableState holder is handed to action objects that set
    // it, and the `by` variable gives this function plain read and write access to the same state.
    var showStoryMenu by showStoryMenuDelegate
    val showPartyDialogDelegate = remember { mutableStateOf(false) }
    var showPartyDialog by showPartyDialogDelegate
    val showInventoryDialogDelegate = remember { mutableStateOf(false) }
    var showInventoryDialog by showInventoryDialogDelegate
    val showSkillsDialogDelegate = remember { mutableStateOf(false) }
    var showSkillsDialog by showSkillsDialogDelegate
    val showEquipmentDialogDelegate = remember { mutableStateOf(false) }
    var showEquipmentDialog by showEquipmentDialogDelegate
    val equipmentCharacterDelegate = remember { mutableStateOf<DndCharacter?>(null) }
    // Holds the character the equipment dialog shows. The EQUIPMENT menu entry sets it to the
    // player, and a pick in the party dialog sets it to the chosen character.
    var equipmentCharacter by equipmentCharacterDelegate
    val showStoryExitConfirmDelegate = remember { mutableStateOf(false) }
    var showStoryExitConfirm by showStoryExitConfirmDelegate

    // DnD 存档槽位/剧情种子/角色创建 状态
    val showStorySeedDialog by viewModel.showStorySeedDialog.collectAsState()
    val currentStorySeeds by viewModel.currentStorySeeds.collectAsState()
    val showSaveSlotDialog by viewModel.showSaveSlotDialog.collectAsState()
    val currentSaveSlots by viewModel.currentSaveSlots.collectAsState()
    val showCharacterCreationDialog by viewModel.showCharacterCreationDialog.collectAsState()
    val currentCreationStep by viewModel.currentCreationStep.collectAsState()
    val generatedRandomName by viewModel.generatedRandomName.collectAsState()
    val characterPreviewInfo by viewModel.characterPreviewInfo.collectAsState()
    val dollPreviewInfo by viewModel.dollPreviewInfo.collectAsState()
    val selectedRaceGroupId by viewModel.selectedRaceGroupId.collectAsState()
    val selectedSubraceId by viewModel.selectedSubraceId.collectAsState()
    val selectedClassId by viewModel.selectedClassId.collectAsState()
    val selectedSubclassId by viewModel.selectedSubclassId.collectAsState()
    val selectedFeatId by viewModel.selectedFeatId.collectAsState()
    val dollName by viewModel.dollName.collectAsState()
    val userCharacterName by viewModel.userCharacterName.collectAsState()
    val dollCharacterName by viewModel.dollCharacterName.collectAsState()
    val subStepRequest by viewModel.subStepRequest.collectAsState()
    val subStepPool by viewModel.subStepPool.collectAsState()
    val selectedSubStepIds by viewModel.selectedSubStepIds.collectAsState()

    // Model Selection State
    val availableModelsState = viewModel.availableModels.collectAsState()
    val availableModels by availableModelsState
    val userVipLevelState = viewModel.userVipLevel.collectAsState()
    val userVipLevel by userVipLevelState
    // These events are nullable. A non-null value means a dialog is pending, and it stays on
    // screen until the ViewModel sets the event back to null.
    val insufficientCreditsEvent by viewModel.insufficientCreditsEvent.collectAsState()
    val longResponseConfirmEvent by viewModel.longResponseConfirmEvent.collectAsState()
    val errorEvent by viewModel.errorEvent.collectAsState()
    // 灵感区积分不足弹窗
    val showInspirationInsufficientCreditsDelegate = remember { mutableStateOf(false) }
    // This local flag is needed because the inspiration result is cleared right after the credit
    // error is seen, so the result itself can no longer keep the dialog open.
    var showInspirationInsufficientCredits by showInspirationInsufficientCreditsDelegate
    // 监听灵感生成积分不足
    LaunchedEffect(inspirationResult) {
        // Keyed on the result, so the effect runs again for every new result. Only the
        // insufficient credits error raises the dialog. Any other result is left for the bottom
        // bar to show.
        if (inspirationResult?.error == InspirationError.INSUFFICIENT_CREDITS) {
            showInspirationInsufficientCredits = true
            viewModel.clearInspirationResult()
        }
    }

    // remember(availableModels) rebuilds the option list only when the model list changes. "auto"
    // is always the first entry. For example, a model with minVipLevel 2 and name "X" becomes "X
    // (会员)" with isMemberOnly true, while minVipLevel 0 keeps its name unchanged.
    val modelOptions = remember(availableModels) {
        // 按选项创建选择列表
        buildList<ModelOption> {
            // Auto mode option
            add(ModelOption(
                modelId = "auto",
                displayName = "自动选择",
                minVipLevel = 0,
                isMemberOnly = false
            ))
            // Available models
            availableModels.forEach { model ->
                val isMemberOnly = model.minVipLevel > 0
                val displayName = if (isMemberOnly) "${model.displayName} (会员)" else model.displayName
                add(ModelOption(
                    modelId = model.modelId,
                    displayName = displayName,
                    minVipLevel = model.minVipLevel,
                    isMemberOnly = isMemberOnly
                ))
            }
        }
    }
    // This holder is passed to ChatTopBarActions, which may set it. This function only reads it,
    // to show the deep-thinking membership dialog.
    val showDeepThinkingDialogDelegate = remember { mutableStateOf(false) }
    val showDeepThinkingDialog by showDeepThinkingDialogDelegate
    val showMemberOnlyModelDialogDelegate = remember { mutableStateOf(false) }
    val showMemberOnlyModelDialog by showMemberOnlyModelDialogDelegate
    val inputTextDelegate = remember { mutableStateOf("") }
    val inputText by inputTextDelegate
    // showMenu and showCoreTierSelector are not read here. Both are handed as holders to
    // ChatTopBarActions, which controls its own menu and tier selector through them.
    val showMenu = remember { mutableStateOf(false) }
    val showCoreTierSelector = remember { mutableStateOf(false) }
    val showFilePickerDelegate = remember { mutableStateOf(false) }
    val showFilePicker by showFilePickerDelegate
    // pendingModelName is the name shown in the member-only model dialog. It starts empty.
    var pendingModelName by remember { mutableStateOf("") }

    val context = LocalContext.current

    // 统一错误 Toast，消费后清除
    LaunchedEffect(errorEvent) {
        errorEvent?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeErrorEvent()
        }
    }

    // 语音权限请求器(语音点击时)
    val voicePermissionLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            // 权限已授予 - 记录并开始录音
            Log.d("ChatScreen", "Permission granted for voice input, starting recording")
            viewModel.startRecording(context.cacheDir)
        } else {
            // 权限拒绝
            Log.w("ChatScreen", "Permission denied by user")
            Toast.makeText(context, "需要录音权限才能使用语音输入", Toast.LENGTH_SHORT).show()
        }
    }
    // 初始化权限请求器(进入对话界面时预请求一次)
    val initPermissionLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            Log.d("ChatScreen", "Permission granted on init, ready for voice input")
        } else {
            Log.w("ChatScreen", "Permission denied on init")
            Toast.makeText(context, "需要录音权限才能使用语音输入", Toast.LENGTH_SHORT).show()
        }
    }

    // 单图片选择器(点击图片时)
    val imagePicker = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.sendImage(it) }
    }

    // 等待动画
    var dotCount by remember { mutableStateOf(0) }
    // The effect restarts whenever loading or the streamed text changes. When the first chunk
    // arrives, currentResponse becomes non-empty, the running loop is cancelled and no new loop
    // starts. dotCount is not reset, so the next wait continues from its last value.
    LaunchedEffect(isLoading, currentResponse) {
        if (isLoading && currentResponse.isEmpty()) {
            while (true) {
                delay(500)
                dotCount = (dotCount + 1) % 3
            }
        }
    }

    // 进入页面时加载人偶数据
    LaunchedEffect(Unit) {
        viewModel.refreshDollData()
        // 预请求麦克风权限(如果尚未授予)
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.d("ChatScreen", "进入会话页，预请求麦克风权限")
            initPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    Scaffold(
        topBar = {
            val title = if (isLoading && currentResponse.isEmpty()) {
                "对方正在输入" + ".".repeat(dotCount + 1)
            } else {
                doll?.name ?: "聊天"
            }
            GalderenTopBar(
                title = title,
                onBack = onNavigateBack,
                actions = {
                    IconButton(onClick = viewModel::clearMessages) {
                        Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = "重启并清除记忆",
                            tint = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    }
                    ChatTopBarActions(
                        chatModel = chatModelState,
                        showMenu = showMenu,
                        isInStoryMode = isInStoryMode,
                        viewModel = viewModel,
                        context = context,
                        onNavigateToChatHistory = onNavigateToChatHistory,
                        dollId = dollId,
                        userVipLevel = userVipLevelState,
                        isDeepThinkingEnabled = isDeepThinkingEnabledState,
                        isVoiceAutoPlayEnabled = isVoiceAutoPlayEnabledState,
                        showCoreTierSelector = showCoreTierSelector,
                        showDeepThinkingDialog = showDeepThinkingDialogDelegate,
                        modelOptions = modelOptions,
                        onNavigateToMembership = onNavigateToMembership,
                        availableModels = availableModelsState,
                        isCoreTierMode = isCoreTierModeState
                    )
                }
            )
        },
        bottomBar = {
            // 构建灵感区状态
            val inspirationState: InspirationState = when {
                isGeneratingInspiration -> InspirationState.Loading
                inspirationResult?.error == InspirationError.INSUFFICIENT_CREDITS ->
                    InspirationState.Empty // 积分不足时显示空状态，不显示错误
                inspirationResult?.error != null -> InspirationState.Error("生成失败，请重试")
                // Each suggestion is wrapped with the result's single isAIGenerated flag, so all
                // options in one result carry the same flag.
                inspirationResult?.suggestions?.isNotEmpty() == true ->
                    InspirationState.Success(
                        inspirationResult!!.suggestions.map { InspirationOption(it, inspirationResult!!.isAIGenerated) }
                    )
                else -> InspirationState.Idle
            }

            ChatInputBar(
                value = inputText,
                onValueChange = SetInputTextAction(inputTextDelegate),
                onSend = SendMessageAction(viewModel, inputTextDelegate, pendingImagesState),
                // Press starts recording (asking for the microphone first when needed), release
                // stops it and sends the transcript.
                onVoicePressStart = StartVoiceInputAction(context, viewModel, voicePermissionLauncher),
                onVoicePressEnd = StopVoiceInputAction(viewModel),
                onAttachmentClick = ShowFilePickerAction(showFilePickerDelegate),
                isRecording = isRecording,
                isProcessingVoice = isProcessingVoice,
                inspirationState = inspirationState,
                onInspirationRequest = GenerateInspirationAction(viewModel),
                hasConversationContext = messages.isNotEmpty(),
                pendingImageUris = pendingImages.map { it.uri },
                onRemoveImage = RemovePendingImageAction(viewModel)
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // 模式状态栏
            if (isInStoryMode) {
                // Maps the domain creation step to the indicator's display enum. Steps not listed,
                // such as DOLL_CHARACTER_PREVIEW_DETAIL, and a null step map to null, so the
                // indicator shows no step label for them.
                val displayStep = when (creationStep) {
                    CharacterCreationStep.SELECT_BACKGROUND -> CharacterCreationStepDisplay.SELECT_BACKGROUND
                    CharacterCreationStep.DOLL_CHARACTER_CREATION -> CharacterCreationStepDisplay.DOLL_CHARACTER_CREATION
                    CharacterCreationStep.SELECT_RACE -> CharacterCreationStepDisplay.SELECT_RACE
                    CharacterCreationStep.SELECT_DOLL_ROLE -> CharacterCreationStepDisplay.SELECT_DOLL_ROLE
                    CharacterCreationStep.SELECT_SAVE_SLOT -> CharacterCreationStepDisplay.SELECT_SAVE_SLOT
                    CharacterCreationStep.ENTER_NAME -> CharacterCreationStepDisplay.ENTER_NAME
                    CharacterCreationStep.CONFIRM_START -> CharacterCreationStepDisplay.CONFIRM_START
                    CharacterCreationStep.CHARACTER_PREVIEW -> CharacterCreationStepDisplay.CHARACTER_PREVIEW
                    CharacterCreationStep.GOAL_SETTING -> CharacterCreationStepDisplay.GOAL_SETTING
                    CharacterCreationStep.SELECT_CLASS -> CharacterCreationStepDisplay.SELECT_CLASS
                    CharacterCreationStep.CONFIRM_INTENT -> CharacterCreationStepDisplay.CONFIRM_INTENT
                    CharacterCreationStep.SELECT_STORY -> CharacterCreationStepDisplay.SELECT_STORY
                    else -> null
                }
                // STARTUP while a creation step exists, RUNNING otherwise. Current MP and SP
                // default to 0. Their max values are passed as null when missing or not above 0,
                // so a character without such a pool shows no maximum. STARTUP shows the abort
                // button, RUNNING the menu button.
                DndModeIndicator(
                    state = if (creationStep != null) StoryModeState.STARTUP else StoryModeState.RUNNING,
                    creationStep = displayStep,
                    characterName = dndPlayerCharacter?.name,
                    characterHp = dndPlayerCharacter?.currentHp,
                    characterMaxHp = dndPlayerCharacter?.maxHp,
                    characterMp = dndPlayerCharacter?.mpCurrent ?: 0,
                    characterMaxMp = if ((dndPlayerCharacter?.mpMax ?: 0) > 0) dndPlayerCharacter?.mpMax else null,
                    characterSp = dndPlayerCharacter?.spCurrent ?: 0,
                    characterMaxSp = if ((dndPlayerCharacter?.spMax ?: 0) > 0) dndPlayerCharacter?.spMax else null,
                    // 放弃创建 → 退出确认；查看菜单 → 剧情菜单
                    onAbortClick = { showStoryExitConfirm = true },
                    onMenuClick = ShowStoryMenuAction(showStoryMenuDelegate)
                )
            }
            // 免责声明
            Text(
                "人偶回复消息由AI生成",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )

            // The Box stacks its children in order: the list first, then the streaming bubble,
            // then the empty-state overlay, with later children drawn on top.
            Box(modifier = Modifier.fillMaxSize()) {
                // The NPC avatar URLs replace the doll and user avatars only in DnD mode and only
                // when non-empty. Otherwise the doll avatar is used, or "" when the doll has not
                // loaded. Naming uses isInStoryMode, so story names apply during character
                // creation too, while avatars follow isDnDMode alone.
                MessageList(
                    messages = messages,
                    dollAvatar = if (isDnDMode && dollNpcAvatarUrl.isNotEmpty()) dollNpcAvatarUrl else doll?.avatar ?: "",
                    userAvatar = if (isDnDMode && playerNpcAvatarUrl.isNotEmpty()) playerNpcAvatarUrl else userAvatar,
                    bubbleColor = doll?.bubbleColor ?: "#FFFB7299",
                    isTtsLoadingId = isTtsLoading,
                    onVoiceClick = PlayVoiceAction(viewModel),
                    onDocumentClick = DownloadDocumentAction(viewModel),
                    onNarrationActionClick = HandleDndActionAction(viewModel),
                    modifier = Modifier.fillMaxSize(),
                    dollName = dollName,
                    userName = "我",
                    isDndMode = isInStoryMode,
                    dollCharacterName = dollCharacterName,
                    userCharacterName = userCharacterName,
                    npcAvatars = npcAvatars
                )

                // 流式输出
                if (isLoading && currentResponse.isNotEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                            .align(Alignment.BottomCenter)
                    ) {
                        MessageBubble(
                            message = Message(dollId = dollId, content = currentResponse, isUser = false),
                            dollAvatar = if (isDnDMode && dollNpcAvatarUrl.isNotEmpty()) dollNpcAvatarUrl else doll?.avatar ?: "",
                            bubbleColor = doll?.bubbleColor ?: "#FFFB7299",
                            dollName = dollName,
                            userName = "我",
                            isInStoryMode = isInStoryMode,
                            dollCharacterName = dollCharacterName,
                            userCharacterName = userCharacterName
                        )
                    }
                }

                // 无消息覆盖层
                if (messages.isEmpty() && !isLoading) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "开始和${doll?.name ?: "你的人偶"}聊天吧",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                }
            }
        }

        // 文件选择对话框
        if (showFilePicker) {
            // Both callbacks receive the file picker flag holder, and the image callback also gets
            // the image launcher, whose result goes to sendImage.
            FilePickerDialog(
                onDismiss = CloseFilePicker(showFilePickerDelegate),
                onImageClick = PickImageAndHideFilePicker(imagePicker, showFilePickerDelegate)
            )
        }

        // 深度思索会员提示
        if (showDeepThinkingDialog) {
            // Both buttons close this dialog through the same holder that ChatTopBarActions set.
            // Becoming a member also navigates to the membership screen.
            DeepThinkingMemberOnlyDialog(
                onBecomeMember = CloseDeepThinkingAndNavigate(onNavigateToMembership, showDeepThinkingDialogDelegate),
                onDismiss = CloseDeepThinkingDialog(showDeepThinkingDialogDelegate)
            )
        }

        // 会员限定模型提示
        if (showMemberOnlyModelDialog) {
            // The model name shown is pendingModelName. Both handlers get the dialog's flag
            // holder.
            MemberOnlyModelDialog(
                modelName = pendingModelName,
                onBecomeMember = CloseMemberOnlyModelAndNavigate(onNavigateToMembership, showMemberOnlyModelDialogDelegate),
                onDismiss = CloseMemberOnlyModelDialog(showMemberOnlyModelDialogDelegate)
            )
        }

        // 积分不足提示
        insufficientCreditsEvent?.let { event ->
            InsufficientBalanceWithMembershipDialog(
                currentBalance = event.currentBalance,
                requiredAmount = event.requiredAmount,
                isMember = userVipLevel >= 1,
                onRecharge = ConsumeCreditsAndRecharge(viewModel, onNavigateToRecharge),
                onBecomeMember = ConsumeCreditsAndMembership(viewModel, onNavigateToMembership),
                onDismiss = ConsumeCredits(viewModel)
            )
        }

        // 长回复确认提示
        longResponseConfirmEvent?.let { event ->
            // Confirming and dismissing both go through the ViewModel, which owns the event.
            // Tapping outside counts as a cancel.
            AlertDialog(
                onDismissRequest = CancelLongResponse(viewModel),
                confirmButton = { ConfirmLongResponseButton(viewModel)() },
                dismissButton = { CancelLongResponseButton(viewModel)() },
                title = {
                    Text("长回复确认")
                },
                text = { LongResponseConfirmText(event)() }
            )
        }

        // 灵感区积分不足提示
        if (showInspirationInsufficientCredits) {
            // The inspiration result carries no amounts, so both values are passed as 0f. All
            // three handlers get the local flag holder, so each can close this dialog.
            InsufficientBalanceWithMembershipDialog(
                currentBalance = 0f,
                requiredAmount = 0f,
                isMember = userVipLevel >= 1,
                onRecharge = NavigateToRechargeAction(onNavigateToRecharge, showInspirationInsufficientCreditsDelegate),
                onBecomeMember = NavigateToMembershipAction(onNavigateToMembership, showInspirationInsufficientCreditsDelegate),
                onDismiss = DismissInspirationCreditsAction(showInspirationInsufficientCreditsDelegate)
            )
        }

        // DnD 剧情模式菜单弹窗
        if (showStoryMenu) {
            // These branches do not change showStoryMenu, so the menu dialog stays composed while
            // the chosen dialog opens. PHONE runs in the screen's coroutine scope, which is
            // cancelled when ChatScreen leaves composition.
            StoryMenuDialog(
                onDismiss = DismissStoryMenuAction(showStoryMenuDelegate),
                onActionSelected = { action ->
                    when (action) {
                        StoryMenuAction.PHONE -> {
                            scope.launch { viewModel.openStoryPhone() }
                        }
                        StoryMenuAction.PARTY -> {
                            showPartyDialog = true
                        }
                        StoryMenuAction.EQUIPMENT -> {
                            // The current player character is copied into equipmentCharacter at
                            // selection time. The equipment dialog then shows that value until the
                            // holder is set again.
                            equipmentCharacter = dndPlayerCharacter
                            showEquipmentDialog = true
                        }
                        StoryMenuAction.INVENTORY -> {
                            showInventoryDialog = true
                        }
                        StoryMenuAction.SKILLS -> {
                            showSkillsDialog = true
                        }
                        StoryMenuAction.EXIT -> {
                            showStoryExitConfirm = true
                        }
                    }
                },
                // 短休/长休等以菜单项 id 给出的操作
                onMenuItemSelected = ChatMenuSelection(
                    scope, showPartyDialogDelegate, dndPlayerCharacterState, equipmentCharacterDelegate,
                    showEquipmentDialogDelegate, showInventoryDialogDelegate, showSkillsDialogDelegate,
                    viewModel, showStoryExitConfirmDelegate
                )
            )
        }

        // DnD 队伍信息弹窗
        if (showPartyDialog) {
            // Choosing a character in the party view hands it to the equipment holder and flag,
            // which opens the equipment dialog for that character.
            StoryPartyDialog(
                playerCharacter = dndPlayerCharacter,
                dollCharacter = dndDollCharacter,
                onDismiss = ClosePartyDialog(showPartyDialogDelegate),
                onCharacterSelected = CharacterSelectedForEquipment(equipmentCharacterDelegate, showEquipmentDialogDelegate)
            )
        }

        // DnD 装备信息弹窗
        if (showEquipmentDialog && equipmentCharacter != null) {
            // 从玩家角色的 inventoryJson 中解析物品列表
            val parsedInventoryItems = remember(dndPlayerCharacter?.inventoryJson) {
                // Parsing happens again only when the player's inventoryJson string changes, not
                // on every recomposition.
                parseInventoryItems(dndPlayerCharacter?.inventoryJson)
            }
            // The dialog stays open after equipping or unequipping. The player gets null
            // externalInventory. A non-player character is offered the player's parsed inventory.
            StoryEquipmentDialog(
                character = equipmentCharacter!!,
                characterName = equipmentCharacter!!.name,
                // 装备/卸下后不关闭弹窗
                onEquip = EquipmentSlotSelected(viewModel, equipmentCharacterDelegate),
                onDismiss = CloseEquipmentDialog(showEquipmentDialogDelegate),
                externalInventory = if (equipmentCharacter!!.isPlayer) null else parsedInventoryItems
            )
        }

        // DnD 物品栏弹窗
        if (showInventoryDialog) {
            // Equipping and tapping an item call the ViewModel directly and leave the dialog flag
            // alone. A tap passes the item's index along with the item.
            StoryInventoryDialog(
                character = dndPlayerCharacter,
                onDismiss = CloseInventoryDialog(showInventoryDialogDelegate),
                onEquipItem = { itemId ->
                    // 穿戴物品后不关闭弹窗
                    viewModel.equipInventoryItem(itemId)
                },
                onItemClick = { tappedItem, index ->
                    viewModel.showItemDetailInChat(tappedItem, index)
                },
                onUseItem = UseInventoryItem(viewModel),
                onDiscardItem = DiscardInventoryItem(viewModel)
            )
        }

        // DnD 技能列表弹窗
        if (showSkillsDialog) {
            // The skills view only displays the player character. Its only callback closes it.
            StorySkillsDialog(
                character = dndPlayerCharacter,
                onDismiss = CloseSkillsDialog(showSkillsDialogDelegate)
            )
        }

        // DnD 存档槽位选择弹窗
        if (showSaveSlotDialog) {
            // Visibility belongs to the ViewModel, so dismissing goes through hideSaveSlotDialog.
            // Exiting only opens the exit confirmation.
            // Slot numbers count from 1 in list order. Continuing loads the slot's story,
            // resetting deletes it; a new game in an empty slot and a restart start a new story
            // through the handler (new story / quick start).
            StorySaveSelectionDialog(
                saveSlots = currentSaveSlots,
                onContinueGame = { slotNum -> currentSaveSlots.getOrNull(slotNum - 1)?.let(LoadSaveSlot(viewModel)) },
                onResetGame = { slotNum -> currentSaveSlots.getOrNull(slotNum - 1)?.let(DeleteSaveSlot(viewModel)) },
                onStartNewGame = { _, _ -> NewStoryClicked(viewModel)() },
                onDismiss = { viewModel.hideSaveSlotDialog() },
                onRestartGame = QuickStartClicked(viewModel),
                onExitStory = OpenStoryExitConfirmFromSaveSlots(showStoryExitConfirmDelegate),
                onRenameStory = RenameSaveSlot(viewModel)
            )
        }

        // DnD 剧情种子选择弹窗
        if (showStorySeedDialog) {
            // Dismissing the seed picker does not hide it. It opens the exit confirmation instead,
            // and the picker's own visibility stays with the ViewModel.
            StorySeedSelectionDialog(
                seeds = currentStorySeeds,
                onDismiss = OpenStoryExitConfirmFromSeedPicker(showStoryExitConfirmDelegate),
                onSeedSelected = SendStorySeedSelection(viewModel),
                onRandomSelect = { viewModel.selectRandomStorySeed() },
                onRefreshSeeds = GenerateStorySeedsAndShow(viewModel)
            )
        }

        // DnD 角色创建弹窗
        if (showCharacterCreationDialog) {
            // 子选择步骤弹窗优先渲染
            val currentSubStep = subStepRequest
            // The sub-step dialog replaces the creation dialog only when a request exists and its
            // pool has items. A request with an empty pool falls through to the main creation
            // dialog.
            if (currentSubStep != null && subStepPool.isNotEmpty()) {
                // An empty label falls back to the step id. For example, a label of "" with stepId
                // "skills" gives the title "skills".
                val title = currentSubStep.label.let { it.ifEmpty { currentSubStep.stepId } }
                // The selected ids are turned into a Set for the dialog, which also gets the
                // required count and minimum.
                SubStepSelectionDialog(
                    title = title,
                    description = currentSubStep.description,
                    items = subStepPool,
                    selectedIds = selectedSubStepIds.toSet(),
                    count = currentSubStep.count,
                    minCount = currentSubStep.minCount,
                    onToggle = ToggleSubStepItem(viewModel),
                    onConfirm = ConfirmSubStep(viewModel),
                    onDismiss = SkipSubStepA(viewModel),
                    onReset = { viewModel.resetSubStepSelection() }
                )
            } else {
                // With the flag on but no current step, nothing is drawn for character creation.
                if (currentCreationStep != null) {
                    // 判断是否是人偶角色预览详情页
                    val isDollPreviewDetail = currentCreationStep == CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL
                    // 是否正在创建人偶角色
                    val isCreatingDollCharacter = viewModel.isDollCreation()
                    // 使用角色预览信息
                    val previewInfoDefault = when (currentCreationStep) {
                        // The preview info goes to exactly one parameter. CHARACTER_PREVIEW sends
                        // characterPreviewInfo as previewInfo. DOLL_CHARACTER_PREVIEW_DETAIL sends
                        // dollPreviewInfo as dollCharacterPreviewInfo and null as previewInfo.
                        // Every other step sends null to both.
                        CharacterCreationStep.CHARACTER_PREVIEW -> characterPreviewInfo
                        CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL -> dollPreviewInfo
                        else -> null
                    }
                    // The `!!` is needed because a delegated property cannot be smart-cast after
                    // the null check. onLoadInfo refreshes whichever preview the step shows, and
                    // onStepAction is told whether this is the doll detail page.
                    CharacterCreationDialog(
                        currentStep = currentCreationStep!!,
                        generatedRandomName = generatedRandomName,
                        previewInfo = if (isDollPreviewDetail) null else previewInfoDefault,
                        selectedRaceGroupId = selectedRaceGroupId,
                        selectedSubraceId = selectedSubraceId,
                        selectedClassId = selectedClassId,
                        selectedSubclassId = selectedSubclassId,
                        selectedFeatId = selectedFeatId,
                        dollCharacterPreviewInfo = if (isDollPreviewDetail) previewInfoDefault else null,
                        isDollCharacterPreviewDetail = isDollPreviewDetail,
                        isCreatingDollCharacter = isCreatingDollCharacter,
                        onDismiss = OpenStoryExitConfirmFromCharacterCreation(showStoryExitConfirmDelegate),
                        onStepAction = CharacterCreationInput(viewModel, isDollPreviewDetail),
                        onRandomName = ClearGeneratedRandomName(viewModel),
                        onNameChange = IgnoreStringAction,
                        onLoadInfo = {
                            if (isDollPreviewDetail) viewModel.refreshDollPreviewInfo()
                            else viewModel.refreshCharacterPreviewInfo()
                        }
                    )
                }
            }
        }

        // 确认退出DnD模式弹窗
        if (showStoryExitConfirm) {
            // Confirming closes the story dialogs, saves and leaves DnD mode (ExitDndMode). The
            // creationStep flag tells the dialog whether creation is still under way.
            StoryExitConfirmDialog(
                onConfirmExit = ExitDndMode(viewModel, showStoryExitConfirmDelegate),
                onDismiss = CloseStoryExitConfirm(showStoryExitConfirmDelegate),
                creationStep = creationStep != null
            )
        }
    }
}

/**
 * The preview renders only the theme. No ChatViewModel is created, because hiltViewModel cannot be
 * used in a preview.
 */
@Preview(showBackground = true)
@Composable
fun ChatScreenPreview() {
    GalderenTheme {
        // 预览不能使用hiltViewModel()，所以这里只是占位符
    }
}

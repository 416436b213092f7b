/*
 * Hosts the four-step doll editor. The tab row and bottom bar move CreateDollViewModel's current
 * step, and a when block shows one private composable per step. Each step composable reads fields
 * from the same view model and writes edits back to it. Saving starts from the bottom bar on the
 * last step, or from the top-bar check icon on any step while editing, and the saved id goes out
 * through onDollSaved. UI-only state, such as dialog visibility and the unfinished new-voice form,
 * lives in remembered holders. Everything that persists goes through the view model.
 */
package com.galderen.ai.ui.screens.doll

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.galderen.ai.data.model.Voice
import com.galderen.ai.data.repository.VrmFileInfo
import com.galderen.ai.ui.components.GalderenTopBar
import com.galderen.ai.ui.viewmodels.CreateDollViewModel

/**
 * 创作 / 编辑人偶：基本信息、人设、声音、形象四步
 *
 * 编辑时由路由先调用 viewModel.loadDoll(dollId, initialStep)；保存成功后以人偶ID回调 onDollSaved。
 */
@Composable
fun CreateDollScreen(
    onNavigateBack: () -> Unit,
    onDollSaved: (String) -> Unit,
    viewModel: CreateDollViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    // Editing mode depends only on editingDollId being non-null. It sets the title, allows jumping
    // to any tab, and shows the top-bar save icon.
    val isEditing = viewModel.editingDollId != null
    val step = viewModel.currentStep
    // STEP_MODEL is the final step. There the right-hand bottom button saves instead of advancing.
    val isLastStep = step == CreateDollViewModel.STEP_MODEL

    val toastMessage = viewModel.toastMessage
    // The effect is keyed on the message, so it runs once for each distinct value. Nothing is
    // shown for null, and clearToastMessage is called right after a toast is shown.
    LaunchedEffect(toastMessage) {
        if (toastMessage != null) {
            Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()
            viewModel.clearToastMessage()
        }
    }

    Scaffold(
        topBar = {
            GalderenTopBar(
                title = if (isEditing) "编辑人偶" else "创作人偶",
                onBackClick = onNavigateBack,
                actions = {
                    // 编辑时任何一步都可以直接保存
                    if (isEditing) {
                        // Disabled while a save or the initial load is running, so a second tap
                        // during a save is ignored. Saving also can't start before the doll's data
                        // has loaded.
                        IconButton(
                            onClick = { viewModel.saveDoll(onDollSaved) },
                            enabled = !viewModel.isSaving && !viewModel.isLoadingDoll
                        ) {
                            Icon(Icons.Default.Check, contentDescription = "保存")
                        }
                    }
                }
            )
        },
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The first step has no back button. Both buttons use weight(1f), so when the
                    // back button is hidden the remaining button fills the whole row.
                    if (step > CreateDollViewModel.STEP_BASIC) {
                        OutlinedButton(
                            onClick = viewModel::previousStep,
                            modifier = Modifier.weight(1f)
                        ) {
                            Text("上一步")
                        }
                    }
                    if (isLastStep) {
                        // On the last step, the button also requires canCreateDoll, not just an
                        // idle save.
                        Button(
                            onClick = { viewModel.saveDoll(onDollSaved) },
                            enabled = !viewModel.isSaving && viewModel.canCreateDoll,
                            modifier = Modifier.weight(1f)
                        ) {
                            // While saving, a small spinner replaces the label text.
                            if (viewModel.isSaving) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp,
                                    color = MaterialTheme.colorScheme.onPrimary
                                )
                            } else {
                                Text(if (isEditing) "保存修改" else "完成创作")
                            }
                        }
                    } else {
                        // This button is always enabled and calls nextStep directly.
                        Button(
                            onClick = viewModel::nextStep,
                            modifier = Modifier.weight(1f)
                        ) {
                            Text("下一步")
                        }
                    }
                }
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // selectedTabIndex uses the step number directly, and the tabs call goToStep with
            // their list index. So the STEP_ constants must equal the positions in STEP_TITLES.
            TabRow(selectedTabIndex = step) {
                // While creating, tapping the tab right after the current step goes through
                // nextStep, and tapping a tab further ahead does nothing. For example, on step 1,
                // tab 0 jumps back, tab 2 advances, and tab 3 is ignored.
                CreateDollViewModel.STEP_TITLES.forEachIndexed { index, title ->
                    Tab(
                        selected = index == step,
                        // 创建时只能回到已完成的步骤，编辑时可任意跳转
                        onClick = {
                            if (isEditing || index < step) viewModel.goToStep(index)
                            else if (index == step + 1) viewModel.nextStep()
                        },
                        text = { Text(title) }
                    )
                }
            }

            // The limit banner appears on every step, so the user sees the cap before reaching the
            // last step, where the finish button is disabled.
            if (!viewModel.canCreateDoll) {
                DollLimitBanner(viewModel)
            }

            // The view model's error text sits between the tabs and the step content and shows
            // only when it is non-null.
            viewModel.errorMessage?.let { message ->
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }

            // While a doll is loading, a centred spinner replaces the step content. The tab row
            // and banner stay visible above it.
            if (viewModel.isLoadingDoll) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // weight(1f) gives the step content the space left below the tabs, banner and
                // error, so each step scrolls inside that space.
                Box(modifier = Modifier.weight(1f)) {
                    // Any step value other than the first three falls through to ModelStep.
                    when (step) {
                        CreateDollViewModel.STEP_BASIC -> BasicInfoStep(viewModel)
                        CreateDollViewModel.STEP_PERSONA -> PersonaStep(viewModel)
                        CreateDollViewModel.STEP_VOICE -> VoiceStep(viewModel)
                        else -> ModelStep(viewModel)
                    }
                }
            }
        }
    }
}

/**
 * Shows the caller's level, its doll cap, and how many dolls are already owned. The screen
 * composes it only while canCreateDoll is false.
 */
@Composable
private fun DollLimitBanner(viewModel: CreateDollViewModel) {
    // A VIP level of 0 or below gets the normal-user label. Level 2, for example, shows as Lv2.
    val levelLabel = if (viewModel.userVipLevel <= 0) "普通用户" else "Lv${viewModel.userVipLevel}"
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
    ) {
        // For example, with maxDollCount 3 and currentDollCount 3, the text says this level allows
        // 3 dolls and 3 are owned.
        Text(
            text = "${levelLabel}最多可拥有${viewModel.maxDollCount}个人偶，你已拥有${viewModel.currentDollCount}个。升级会员即可创作更多人偶。",
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(12.dp)
        )
    }
}

// ==================== 第一步：基本信息 ====================

@Composable
private fun BasicInfoStep(viewModel: CreateDollViewModel) {
    // GetContent returns null when the picker is cancelled, and then the current avatar is left as
    // it is.
    val pickAvatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.updateAvatar(uri)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The avatar image and the text button under it launch the same image-only picker.
            DollAvatar(
                avatar = viewModel.avatar,
                name = viewModel.name,
                size = 88.dp,
                modifier = Modifier.clickable { pickAvatarLauncher.launch("image/*") }
            )
            TextButton(onClick = { pickAvatarLauncher.launch("image/*") }) {
                // A blank avatar shows the choose label; otherwise it shows the change label.
                Text(if (viewModel.avatar.isBlank()) "选择头像" else "更换头像")
            }
        }
        OutlinedTextField(
            value = viewModel.name,
            onValueChange = viewModel::updateName,
            label = { Text("名字 *") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Text("性别", style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // selected compares each option with viewModel.gender, so at most one chip is
            // highlighted. None is highlighted if gender matches no option.
            CreateDollViewModel.GENDERS.forEach { option ->
                FilterChip(
                    selected = viewModel.gender == option,
                    onClick = { viewModel.updateGender(option) },
                    label = { Text(option) }
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The number keyboard is only an input hint. Every typed value still goes to
            // updateAge, and any filtering is up to that method.
            OutlinedTextField(
                value = viewModel.age,
                onValueChange = viewModel::updateAge,
                label = { Text("年龄") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f)
            )
            // isError calls isValidBirthday again on every recomposition. The placeholder shows
            // the expected month-day form, e.g. 3-15.
            OutlinedTextField(
                value = viewModel.birthday,
                onValueChange = viewModel::updateBirthday,
                label = { Text("生日") },
                placeholder = { Text("月-日，如 3-15") },
                singleLine = true,
                isError = !viewModel.isValidBirthday(viewModel.birthday),
                modifier = Modifier.weight(1f)
            )
        }
        // The counter shows the current length against MAX_NICKNAME_LENGTH. Any limit is applied
        // by updateNickname, not by this field.
        OutlinedTextField(
            value = viewModel.nickname,
            onValueChange = viewModel::updateNickname,
            label = { Text("它怎么称呼你") },
            placeholder = { Text("如：主人、哥哥（选填）") },
            supportingText = { Text("${viewModel.nickname.length}/${CreateDollViewModel.MAX_NICKNAME_LENGTH}") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

// ==================== 第二步：人设 ====================

@Composable
private fun PersonaStep(viewModel: CreateDollViewModel) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The free-text field and the tag chips edit the same value. Tapping a tag replaces the
        // whole text with that tag, and a chip is highlighted only when the text equals it
        // exactly.
        OutlinedTextField(
            value = viewModel.personality,
            onValueChange = viewModel::updatePersonality,
            label = { Text("性格") },
            placeholder = { Text("如：温柔") },
            modifier = Modifier.fillMaxWidth()
        )
        // LazyRow lets the tag list scroll sideways inside the vertically scrolling column.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(CreateDollViewModel.PERSONALITY_TAGS) { tag ->
                FilterChip(
                    selected = viewModel.personality == tag,
                    onClick = { viewModel.updatePersonality(tag) },
                    label = { Text(tag) }
                )
            }
        }
        // minLines only sets the starting height. The field is not singleLine, so it grows as the
        // story gets longer.
        OutlinedTextField(
            value = viewModel.background,
            onValueChange = viewModel::updateBackground,
            label = { Text("背景故事") },
            minLines = 3,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = viewModel.likes,
            onValueChange = viewModel::updateLikes,
            label = { Text("喜欢的东西") },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = viewModel.dislikes,
            onValueChange = viewModel::updateDislikes,
            label = { Text("讨厌的东西") },
            modifier = Modifier.fillMaxWidth()
        )
        // Like the background field, it starts at the given line count and grows with the text.
        OutlinedTextField(
            value = viewModel.otherInfo,
            onValueChange = viewModel::updateOtherInfo,
            label = { Text("其他设定") },
            minLines = 2,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

// ==================== 第三步：声音 ====================

private val voiceEntryKey: (Int, Any) -> Any = { _, entry ->
    when (entry) {
        is VoiceListEntry.Header -> "header:${entry.title}"
        is VoiceListEntry.UserVoice -> "user:${entry.voice.voiceId}"
        is VoiceListEntry.PredefinedVoice -> "voice:${entry.voice.voiceId}"
        else -> entry
    }
}

/**
 * Builds one LazyColumn with fixed items (current voice, search, the custom voice header and card,
 * and a loading row) followed by the grouped voice entries. The delete confirmation is drawn
 * outside the list. The voiceEntryKey function above builds each entry's key from its kind plus
 * its title or voiceId, e.g. user:abc or voice:abc.
 */
@Composable
private fun VoiceStep(viewModel: CreateDollViewModel) {
    // Holds the voice waiting for delete confirmation. Non-null shows the dialog below; null hides
    // it.
    val pendingDeleteVoice = remember { mutableStateOf<Voice?>(null) }
    // Whether the create-voice card is expanded. It is remembered without keys, so it survives
    // recomposition but resets when this step leaves composition.
    val showCreateVoiceCard = remember { ShowCreateVoiceCardState() }

    // 分组：我的声音、预设声音、他人共享的声音（已在前面出现过的不再重复）
    val userVoices = viewModel.filteredUserVoices
    val predefinedVoices = viewModel.filteredPredefinedVoices
    val sharedVoices = viewModel.filteredSharedVoices
    // Rebuilt only when one of the three filtered lists changes.
    val entries: List<VoiceListEntry> = remember(userVoices, predefinedVoices, sharedVoices) {
        buildList {
            // A header is added only for a non-empty group, so a search that matches no user
            // voices drops that whole section, header included.
            if (userVoices.isNotEmpty()) {
                add(VoiceListEntry.Header("我的声音"))
                userVoices.forEach { add(VoiceListEntry.UserVoice(it)) }
            }
            if (predefinedVoices.isNotEmpty()) {
                add(VoiceListEntry.Header("预设声音"))
                predefinedVoices.forEach { add(VoiceListEntry.PredefinedVoice(it)) }
            }
            // Shared voices whose id already appears as a user or preset voice are skipped. For
            // example, user ids {a}, preset {b} and shared {a, c} add only c under the shared
            // header.
            val shownIds = (userVoices + predefinedVoices).map { it.voiceId }.toSet()
            val others = sharedVoices.filter { it.voiceId !in shownIds }
            if (others.isNotEmpty()) {
                add(VoiceListEntry.Header("共享声音"))
                // Shared voices reuse the PredefinedVoice entry type, so their keys get the same
                // voice: prefix as presets. The dedupe above keeps them from clashing with preset
                // keys.
                others.forEach { add(VoiceListEntry.PredefinedVoice(it)) }
            }
        }
    }
    // Keyed on the entry list and view model, so a new list gets a new item renderer.
    // pendingDeleteVoice is the same holder the dialog below reads.
    val itemContent = remember(entries, viewModel) {
        VoiceListItemContent(entries, viewModel, pendingDeleteVoice)
    }
    // Remembered per view model so the clear icon's click handler keeps one identity across
    // recompositions.
    val clearSearch = remember(viewModel) { ClearVoiceSearchAction(viewModel) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp)
    ) {
        // Fixed string keys keep these items stable across recompositions. They don't clash with
        // voice keys, which always start with header:, user: or voice:, except for the fallback
        // branch.
        item(key = "current_voice") {
            // Shows voiceName when set. Otherwise it shows the raw voiceId, or the not-selected
            // text when that id is blank.
            Text(
                text = "当前声音：${viewModel.voiceName ?: viewModel.voiceId.ifBlank { "未选择" }}",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }
        item(key = "voice_search") {
            OutlinedTextField(
                value = viewModel.voiceSearchQuery,
                onValueChange = viewModel::updateVoiceSearchQuery,
                placeholder = { Text("搜索声音") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = {
                    if (viewModel.voiceSearchQuery.isNotEmpty()) {
                        // The clear icon exists only while the search query is non-empty.
                        IconButton(onClick = clearSearch) {
                            Icon(Icons.Default.Clear, contentDescription = "清除搜索")
                        }
                    }
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        item(key = "custom_voice_header") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The count uses the unfiltered userVoices, so the total against the limit stays
                // correct while a search hides some voices.
                Text(
                    text = "自制声音（${viewModel.userVoices.size}/${viewModel.customVoiceLimit}）",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f)
                )
                // Toggles the card, and the label switches between collapse and create.
                TextButton(onClick = { showCreateVoiceCard.value = !showCreateVoiceCard.value }) {
                    Text(if (showCreateVoiceCard.value) "收起" else "创建声音")
                }
            }
        }
        // When collapsed, the card item is removed from the list, so its remembered form state is
        // dropped too.
        if (showCreateVoiceCard.value) {
            item(key = "custom_voice_card") {
                CreateVoiceCard(viewModel)
            }
        }
        // The loading row sits above the entries, so any entries already loaded stay visible
        // beneath it.
        if (viewModel.isLoadingVoices) {
            item(key = "voices_loading") {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp))
                }
            }
        }
        // The entries follow the fixed items. voiceEntryKey and the entry list are passed into the
        // key object, and the item content is the renderer remembered above.
        items(
            count = entries.size,
            key = IndexedItemKey(voiceEntryKey, entries),
            contentType = IndexedItemContentType(entries)
        ) { index ->
            with(itemContent) { invoke(index) }
        }
        // The empty message waits until loading has finished, so it doesn't flash during a fetch.
        if (entries.isEmpty() && !viewModel.isLoadingVoices) {
            item(key = "voices_empty") {
                Text(
                    text = "没有找到相关声音",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(16.dp)
                )
            }
        }
    }

    // The dialog is composed only while a voice is pending. The confirm handler is keyed on the
    // voice, so a newly pending voice gets its own handler.
    pendingDeleteVoice.value?.let { voice ->
        val onConfirm = remember(viewModel, voice) { DeleteVoiceAction(viewModel, voice, pendingDeleteVoice) }
        // Not keyed, because it captures only the pending-delete holder, which lasts as long as
        // this step.
        val onDismiss = remember { DismissDeleteVoiceAction(pendingDeleteVoice) }
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("删除声音") },
            text = { Text("确定删除声音「${voice.name}」吗？删除后使用它的人偶将无法再用这个声音说话。") },
            confirmButton = {
                TextButton(onClick = onConfirm) {
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) { Text("取消") }
            }
        )
    }
}

/**
 * 创建自制声音：上传一段 MP3 或现场录音，克隆成新的声音
 */
@Composable
private fun CreateVoiceCard(viewModel: CreateDollViewModel) {
    // Every form field is local remembered state, so collapsing the card or scrolling it out of
    // the lazy list loses unfinished input. Only recording progress, create progress, limits and
    // messages come from the view model.
    val context = LocalContext.current
    val createMode = remember { CreateModeState() }
    val selectedMp3Uri = remember { SelectedMp3UriState() }
    val selectedMp3Name = remember { SelectedMp3NameState() }
    val createVoiceName = remember { VoiceNameState() }
    val isVoiceShared = remember { VoiceSharedState() }
    val localCreateVoiceError = remember { mutableStateOf<String?>(null) }

    // A picked file clears any earlier local error. A cancelled pick gives null and changes
    // nothing.
    val pickMp3Launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            selectedMp3Uri.value = uri
            // The display name is looked up once, when the file is picked. It is only used for the
            // label next to the button.
            selectedMp3Name.value = queryDisplayName(context, uri)
            localCreateVoiceError.value = null
        }
    }
    // Recording starts only from the permission result when it is granted, and writes into the
    // cache directory. A denial sets a local error instead.
    val recordPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            viewModel.startCustomVoiceRecording(context.cacheDir)
            localCreateVoiceError.value = null
        } else {
            localCreateVoiceError.value = "需要麦克风权限才能录音"
        }
    }

    // Handlers are remembered objects rather than fresh lambdas, each keyed on what it captures.
    // The unkeyed ones capture only state holders that live as long as this card.
    val selectUpload = remember { SelectUploadModeAction(createMode) }
    val selectRecord = remember { SelectRecordModeAction(createMode) }
    val pickMp3 = remember(pickMp3Launcher) { PickMp3Action(pickMp3Launcher) }
    // Also keyed on the permission launcher, because the action captures it. Context is captured
    // but is not part of the key.
    val startRecording = remember(viewModel, recordPermissionLauncher) {
        StartRecordingAction(context, viewModel, recordPermissionLauncher, localCreateVoiceError)
    }
    val stopRecording = remember(viewModel) { StopRecordingAction(viewModel) }
    val clearRecording = remember(viewModel) { ClearRecordingAction(viewModel) }
    val onNameChange = remember { CreateVoiceNameChange(createVoiceName) }
    val onSharedChange = remember { VoiceSharedToggle(isVoiceShared) }
    // Receives the form holders themselves rather than copies of their values, so new input
    // doesn't require building a new action.
    val createVoice = remember(viewModel) {
        CreateVoiceAction(
            viewModel, context, localCreateVoiceError, createMode,
            selectedMp3Uri, createVoiceName, isVoiceShared
        )
    }
    val mp3ButtonLabel = remember { Mp3ButtonLabel(selectedMp3Uri) }
    val createButtonLabel = remember(viewModel) { CreateVoiceButtonLabel(viewModel) }

    OutlinedCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // When creation isn't allowed, a customVoiceLimit of 0 picks the upgrade wording, and
            // any other limit picks the delete-an-old-voice wording.
            if (!viewModel.canCreateCustomVoice) {
                Text(
                    text = if (viewModel.customVoiceLimit == 0) {
                        "普通用户不可自制声音，开通会员即可创建专属声音。"
                    } else {
                        "当前等级最多可自制${viewModel.customVoiceLimit}个声音，可删除旧的声音后再创建。"
                    },
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The mode is compared against the strings "upload" and "record". Any value other than
            // "upload" shows the recording controls below.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = createMode.value == "upload",
                    onClick = selectUpload,
                    label = { Text("上传 MP3") }
                )
                FilterChip(
                    selected = createMode.value == "record",
                    onClick = selectRecord,
                    label = { Text("现场录音") }
                )
            }

            if (createMode.value == "upload") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Runs the remembered pick action. The label inside comes from the remembered
                    // Mp3ButtonLabel object.
                    OutlinedButton(onClick = pickMp3) {
                        with(mp3ButtonLabel) { invoke() }
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Shows the name found at pick time, or the no-file text while that name is
                    // blank.
                    Text(
                        text = selectedMp3Name.value.ifBlank { "未选择文件" },
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                }
            } else {
                Text(
                    text = "请在安静的环境中清晰朗读一段 10~30 秒的话。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // During recording, only the stop button shows. Otherwise there is a start
                    // button, which becomes re-record once a recording exists, followed by the
                    // length and a clear button.
                    if (viewModel.isRecordingCustomVoice) {
                        Button(onClick = stopRecording) { Text("结束录音") }
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("录音中…", color = MaterialTheme.colorScheme.error)
                    } else {
                        Button(onClick = startRecording) {
                            Text(if (viewModel.hasRecordedCustomVoice) "重新录音" else "开始录音")
                        }
                        if (viewModel.hasRecordedCustomVoice) {
                            Spacer(modifier = Modifier.width(8.dp))
                            // The stored length in milliseconds is divided by 1000 to show
                            // seconds.
                            Text(
                                text = "已录制 ${viewModel.recordedCustomVoiceDurationMs / 1000} 秒",
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.weight(1f)
                            )
                            TextButton(onClick = clearRecording) { Text("清除") }
                        }
                    }
                }
            }

            // A non-blank name is one of the conditions for enabling the create button below.
            OutlinedTextField(
                value = createVoiceName.value,
                onValueChange = onNameChange,
                label = { Text("声音名称") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "分享给其他用户使用",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f)
                )
                Switch(checked = isVoiceShared.value, onCheckedChange = onSharedChange)
            }

            (localCreateVoiceError.value ?: viewModel.customVoiceError)?.let { error ->
                Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // The success message shows below the error line. That line prefers the local picker
            // or permission error over customVoiceError when both are set.
            viewModel.customVoiceMessage?.let { message ->
                Text(message, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }

            // Enabled only when nothing is being created or recorded, the voice limit allows
            // another voice, and the name is not blank.
            Button(
                onClick = createVoice,
                enabled = !viewModel.isCreatingCustomVoice && !viewModel.isRecordingCustomVoice &&
                    viewModel.canCreateCustomVoice && createVoiceName.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) {
                with(createButtonLabel) { invoke() }
            }
        }
    }
}

/**
 * Asks the content provider for the file's display name. If there is no row, the name is null, or
 * anything throws, it falls back to the URI's last path segment, and to an empty string when that
 * is null too.
 */
private fun queryDisplayName(context: android.content.Context, uri: Uri): String {
    return try {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
    } catch (_: Exception) {
        null
    } ?: uri.lastPathSegment.orEmpty()
}

// ==================== 第四步：形象 ====================

@Composable
private fun ModelStep(viewModel: CreateDollViewModel) {
    // Built-in models, imported VRM files and the no-model option all set the same model fields on
    // the view model. The overwrite and rename dialogs are drawn after the column, each shown only
    // while its holder is non-null.
    val context = LocalContext.current
    // Holds the file name of the model being renamed. Null hides the rename dialog.
    val showRenameDialog = remember { mutableStateOf<String?>(null) }
    val renameText = remember { mutableStateOf("") }
    // OpenDocument returns a document URI on which a persistable read grant can be taken. If that
    // throws SecurityException, the exception is swallowed and the import still goes ahead.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // 保留读取权限，模型文件丢失后可从原文件恢复
            try {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: SecurityException) {
            }
            viewModel.importVrmModel(uri)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("内置形象", style = MaterialTheme.typography.titleSmall)
        // Built-in models are laid out three per row in map iteration order. For example, seven
        // models give rows of 3, 3 and 1.
        CreateDollViewModel.BUILTIN_MODELS.entries.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A built-in card is selected only when the type is "builtin" and its id matches
                // model3D.
                row.forEach { (modelId, modelName) ->
                    BuiltinModelCard(
                        name = modelName,
                        selected = viewModel.model3DType == "builtin" && viewModel.model3D == modelId,
                        onClick = { viewModel.selectBuiltinModel(modelId) },
                        modifier = Modifier.weight(1f)
                    )
                }
                // Pads a short last row with weighted spacers so its cards keep a third of the
                // width instead of stretching. One card gets two spacers.
                repeat(3 - row.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("导入的模型", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            OutlinedButton(
                onClick = { importLauncher.launch(arrayOf("*/*")) },
                enabled = !viewModel.isImportingModel
            ) {
                if (viewModel.isImportingModel) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text("导入 VRM")
            }
        }
        viewModel.modelError?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        if (viewModel.uploadedModels.isEmpty()) {
            Text(
                text = "还没有导入模型，可导入 .vrm 格式的3D模型",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // An uploaded row is selected when the type is "upload" and vrmFilePath equals its path.
        // Rename and the display name use fileName instead.
        viewModel.uploadedModels.forEach { info ->
            UploadedModelRow(
                info = info,
                displayName = viewModel.getModelDisplayName(info.fileName),
                selected = viewModel.model3DType == "upload" && viewModel.vrmFilePath == info.filePath,
                onSelect = { viewModel.selectUploadedModel(info) },
                onRename = {
                    renameText.value = viewModel.getModelDisplayName(info.fileName)
                    showRenameDialog.value = info.fileName
                }
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The no-model option is selected whenever model3D is blank, whatever model3DType
            // holds.
            RadioButton(selected = viewModel.model3D.isBlank(), onClick = viewModel::clearModel)
            Text("暂不设置形象（无法开启桌面悬浮）", style = MaterialTheme.typography.bodyMedium)
        }
    }

    // Shown while the view model holds a file name waiting for an overwrite decision. Dismissing
    // the dialog counts as No.
    viewModel.pendingOverwriteFileName?.let { fileName ->
        val onYes = remember(viewModel) { ConfirmOverwriteYes(viewModel) }
        val onNo = remember(viewModel) { ConfirmOverwriteNo(viewModel) }
        AlertDialog(
            onDismissRequest = onNo,
            title = { Text("模型已存在") },
            text = { Text("已导入过同名模型「$fileName」，是否用新文件覆盖？") },
            confirmButton = { TextButton(onClick = onYes) { Text("覆盖") } },
            dismissButton = { TextButton(onClick = onNo) { Text("取消") } }
        )
    }

    // The dialog receives the fileName stored by onRename, which arrives here as modelId.
    showRenameDialog.value?.let { modelId ->
        RenameModelDialog(viewModel, modelId, renameText, showRenameDialog)
    }
}

/**
 * Edits the text holder that ModelStep fills with the current display name before opening this
 * dialog. Confirm and cancel both receive the visibility and text holders.
 */
@Composable
private fun RenameModelDialog(
    viewModel: CreateDollViewModel,
    modelId: String,
    renameText: MutableState<String>,
    showRenameDialog: MutableState<String?>
) {
    // Keyed on modelId, so renaming a different model gets a fresh confirm action.
    val onConfirm = remember(viewModel, modelId) { RenameModelAction(viewModel, modelId, renameText, showRenameDialog) }
    val onCancel = remember { CancelRenameAction(showRenameDialog, renameText) }
    val onTextChange = remember { RenameTextChange(renameText) }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("重命名模型") },
        text = {
            OutlinedTextField(
                value = renameText.value,
                onValueChange = onTextChange,
                singleLine = true,
                label = { Text("模型名称") }
            )
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("确定") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("取消") } }
    )
}

/**
 * Shows a square initial tile with the name under it. Selection only changes the border and tile
 * colours, and the click is handled by the caller.
 */
@Composable
private fun BuiltinModelCard(
    name: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A selected card gets a 2 dp primary border instead of the default outline.
    OutlinedCard(
        modifier = modifier.clickable(onClick = onClick),
        border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else CardDefaults.outlinedCardBorder()
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .background(
                        if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                        RoundedCornerShape(8.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Shows the first character of the name, or nothing when the name is empty.
                Text(
                    text = name.take(1),
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = name,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * One row per imported file. The card and its radio button both select the row, and the edit
 * button starts a rename.
 */
@Composable
private fun UploadedModelRow(
    info: VrmFileInfo,
    displayName: String,
    selected: Boolean,
    onSelect: () -> Unit,
    onRename: () -> Unit
) {
    OutlinedCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect),
        border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else CardDefaults.outlinedCardBorder()
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(selected = selected, onClick = onSelect)
            Column(modifier = Modifier.weight(1f)) {
                Text(displayName, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Converts bytes to megabytes with one decimal. For example, 15,728,640 bytes
                // shows as 15.0 MB.
                Text(
                    text = "%.1f MB".format(info.fileSize / 1024f / 1024f),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The rename button sits inside the clickable card but handles its own click.
            IconButton(onClick = onRename) {
                Icon(Icons.Default.Edit, contentDescription = "重命名$displayName")
            }
        }
    }
}

package com.galderen.ai.ui.components.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.galderen.ai.dnd.AvatarPresets
import com.galderen.ai.dnd.CharacterCreationStep
import com.galderen.ai.dnd.CharacterPreviewInfo
import kotlinx.coroutines.flow.drop

/**
 * 角色创建对话框（玩家角色与人偶角色共用）。
 *
 * 对话框本身不推进流程：每个选择都以文本命令经 onStepAction 交给故事处理器（DndChatHandler 接受的命令，
 * 如 select_race_group:<id>、confirm_class_<id>、name:<名字>|gender:<性别>|age:<年龄>、inc_<属性>、
 * increase_doll_<属性>、avatar_selected:<路径>），处理器更新步骤后调用方以新的 currentStep 重组。
 * 名字、性别、立绘与立绘选择器的开关由本对话框持有。
 *
 * @param generatedRandomName 处理器生成的随机名字（random_name:<性别> 的回复），非空时填入名字框
 * @param previewInfo 玩家角色预览信息（CHARACTER_PREVIEW）
 * @param dollCharacterPreviewInfo 人偶角色预览信息（DOLL_CHARACTER_PREVIEW_DETAIL）
 * @param isDollCharacterPreviewDetail 当前是否为人偶角色预览页（属性调整改发 increase_doll_/decrease_doll_）
 * @param isCreatingDollCharacter 是否正在为人偶创建角色（标题加"（人偶角色）"）
 * @param onDismiss 关闭（调用方询问是否退出故事模式）
 * @param onRandomName 调用方的随机名字入口；对话框内的"随机名字"按钮直接发送 random_name:<性别> 命令（需要性别），不经过它
 * @param onNameChange 名字框内容变化（用户输入或随机名字回填）
 * @param onLoadInfo 进入预览步骤时请求加载该步骤的预览信息
 */
@Composable
fun CharacterCreationDialog(
    currentStep: CharacterCreationStep,
    generatedRandomName: String?,
    previewInfo: CharacterPreviewInfo?,
    selectedRaceGroupId: String?,
    selectedSubraceId: String?,
    selectedClassId: String?,
    selectedSubclassId: String?,
    selectedFeatId: String?,
    dollCharacterPreviewInfo: CharacterPreviewInfo?,
    isDollCharacterPreviewDetail: Boolean,
    isCreatingDollCharacter: Boolean,
    onDismiss: () -> Unit,
    onStepAction: (String) -> Unit,
    onRandomName: () -> Unit,
    onNameChange: (String) -> Unit,
    onLoadInfo: (CharacterCreationStep) -> Unit
) {
    val name = remember { mutableStateOf("") }
    val selectedGender = remember { mutableStateOf<String?>(null) }
    val selectedAvatarUrl = remember { mutableStateOf<String?>(null) }
    val showAvatarPicker = remember { mutableStateOf(false) }
    val dollSelectedAvatarUrl = remember { mutableStateOf<String?>(null) }
    val showDollAvatarPicker = remember { mutableStateOf(false) }

    // 随机名字回填
    LaunchedEffect(generatedRandomName) {
        if (!generatedRandomName.isNullOrBlank()) {
            name.value = generatedRandomName
        }
    }

    // 名字框的变化（首个值除外）通知调用方
    val currentOnNameChange = rememberUpdatedState(onNameChange)
    LaunchedEffect(Unit) {
        snapshotFlow { name.value }
            .drop(1)
            .collect { currentOnNameChange.value(it) }
    }

    // 进入预览步骤时加载一次预览信息
    LaunchedEffect(currentStep) {
        if (currentStep == CharacterCreationStep.CHARACTER_PREVIEW ||
            currentStep == CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL
        ) {
            onLoadInfo(currentStep)
        }
    }

    // 购点法：玩家角色发送 inc_/dec_，人偶角色预览页发送 increase_doll_/decrease_doll_
    val onIncreaseAttribute: (String) -> Unit = { attr ->
        onStepAction(if (isDollCharacterPreviewDetail) "increase_doll_$attr" else "inc_$attr")
    }
    val onDecreaseAttribute: (String) -> Unit = { attr ->
        onStepAction(if (isDollCharacterPreviewDetail) "decrease_doll_$attr" else "dec_$attr")
    }

    val content = CharacterCreationDialogContent(
        isDollCreation = isCreatingDollCharacter,
        isDollPreview = isDollCharacterPreviewDetail,
        currentStep = currentStep,
        selectedClassId = selectedClassId,
        onDismiss = onDismiss,
        onInput = onStepAction,
        selectedRaceGroupId = selectedRaceGroupId,
        selectedSubraceId = selectedSubraceId,
        selectedSubclassId = selectedSubclassId,
        selectedFeatId = selectedFeatId,
        previewInfo = previewInfo,
        onIncreaseAttribute = onIncreaseAttribute,
        onDecreaseAttribute = onDecreaseAttribute,
        dollPreviewInfo = dollCharacterPreviewInfo,
        name = name,
        selectedGender = selectedGender,
        selectedAvatarUrl = selectedAvatarUrl,
        showAvatarPicker = showAvatarPicker,
        dollSelectedAvatarUrl = dollSelectedAvatarUrl,
        showDollAvatarPicker = showDollAvatarPicker
    )

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnClickOutside = false)
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.9f),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            content.Content()
        }
    }

    // 玩家角色立绘选择
    if (showAvatarPicker.value) {
        val onSelected = remember(onStepAction) {
            AvatarSelectedCallback(onStepAction, selectedAvatarUrl, showAvatarPicker)
        }
        AvatarPickerDialog(
            race = previewInfo?.race.orEmpty(),
            gender = previewInfo?.gender ?: selectedGender.value.orEmpty(),
            onAvatarSelected = onSelected,
            onClose = remember(showAvatarPicker) { CloseAvatarPickerCallback(showAvatarPicker) }
        )
    }
    // 人偶角色立绘选择
    if (showDollAvatarPicker.value) {
        val onSelected = remember(onStepAction) {
            DollAvatarSelectedCallback(onStepAction, dollSelectedAvatarUrl, showDollAvatarPicker)
        }
        AvatarPickerDialog(
            race = dollCharacterPreviewInfo?.race.orEmpty(),
            gender = dollCharacterPreviewInfo?.gender.orEmpty(),
            onAvatarSelected = onSelected,
            onClose = remember(showDollAvatarPicker) { CloseDollAvatarPickerCallback(showDollAvatarPicker) }
        )
    }
}

/** 预设立绘网格（按种族、性别筛选） */
@Composable
private fun AvatarPickerDialog(
    race: String,
    gender: String,
    onAvatarSelected: (String) -> Unit,
    onClose: () -> Unit
) {
    val presets = remember(race, gender) { AvatarPresets.filterByRace(race, gender) }
    val gridContent = AvatarGridItem(presets, onAvatarSelected)
    Dialog(onDismissRequest = onClose) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.7f),
            shape = RoundedCornerShape(16.dp)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "选择立绘",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    IconButton(onClick = onClose) {
                        AvatarPickerCloseIcon()
                    }
                }
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = gridContent
                )
            }
        }
    }
}

/**
 * 显示 assets/avatars/ 下的一张预设立绘；图片缺失时显示说明文字。
 */
@Composable
internal fun AssetAvatar(fileName: String, contentDescription: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = contentDescription.substringAfter("· ").ifBlank { contentDescription },
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        AsyncImage(
            model = AvatarPresets.localAssetPath(fileName),
            contentDescription = contentDescription,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}

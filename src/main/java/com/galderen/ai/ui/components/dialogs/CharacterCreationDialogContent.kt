/*
 * Renders the body of the character-creation dialog for whichever step the creation flow is on: a
 * title row with a close button, a one-line subtitle, and a step-specific picker or form below
 * them. The class holds no logic of its own; every selection, confirmation, back or skip is sent
 * upward as a text command through onInput, such as "select_subrace:<id>" or "confirm_feat". The
 * caller decides the next step and builds a new instance with fresh values. Name, gender, avatar
 * and avatar-picker flags are MutableState objects owned by the caller, and this code writes to
 * them directly.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galderen.ai.dnd.CharacterCreationStep
import com.galderen.ai.dnd.CharacterPreviewInfo
import com.galderen.ai.dnd.data.ClassData
import com.galderen.ai.dnd.data.FeatData
import com.galderen.ai.dnd.data.RaceGroupData
import com.galderen.ai.ui.components.dialogs.steps.FeatSelectionStep
import com.galderen.ai.ui.components.dialogs.steps.SubclassSelectionStep
import com.galderen.ai.ui.components.dialogs.steps.SubraceSelectionStep

/**
 * 负责渲染角色创建对话框的核心内容逻辑。
 */
internal class CharacterCreationDialogContent(
    private val isDollCreation: Boolean,
    private val isDollPreview: Boolean,
    private val currentStep: CharacterCreationStep?,
    private val selectedClassId: String?,
    private val onDismiss: () -> Unit,
    private val onInput: (String) -> Unit,
    private val selectedRaceGroupId: String?,
    private val selectedSubraceId: String?,
    private val selectedSubclassId: String?,
    private val selectedFeatId: String?,
    private val previewInfo: CharacterPreviewInfo?,
    private val onIncreaseAttribute: (String) -> Unit,
    private val onDecreaseAttribute: (String) -> Unit,
    private val dollPreviewInfo: CharacterPreviewInfo?,
    private val name: MutableState<String>,
    private val selectedGender: MutableState<String?>,
    private val selectedAvatarUrl: MutableState<String?>,
    private val showAvatarPicker: MutableState<Boolean>,
    private val dollSelectedAvatarUrl: MutableState<String?>,
    private val showDollAvatarPicker: MutableState<Boolean>
) {

    /**
     * Builds the title and subtitle from currentStep and then draws the matching step content.
     * When the step is null or not listed, the title is the generic create-character text, the
     * subtitle is empty and the content area is blank.
     */
    @Composable
    fun Content() {
        // The doll suffix is added only while creating a doll outside its preview. For example,
        // isDollCreation = true and isDollPreview = false on SELECT_CLASS gives the class title
        // plus the suffix. The two preview titles never take the suffix.
        val stepSuffix = if (isDollCreation && !isDollPreview) "（人偶角色）" else ""
        val title = when (currentStep) {
            CharacterCreationStep.SELECT_RACE -> "🧝 选择种族$stepSuffix"
            CharacterCreationStep.SELECT_SUBRACE -> "🧝 选择分支$stepSuffix"
            CharacterCreationStep.SELECT_CLASS -> "⚔️ 选择职业$stepSuffix"
            // The subclass title depends on the chosen class id, so each class names its
            // specialisation differently. A null or unknown id falls to the generic wording. The
            // suffix is appended after the inner when has picked its text.
            CharacterCreationStep.SELECT_SUBCLASS -> {
                when (selectedClassId) {
                    "cleric" -> "⚔️ 选择领域"
                    "ranger" -> "⚔️ 选择原型"
                    "fighter" -> "⚔️ 选择范型"
                    "paladin" -> "⚔️ 选择誓言"
                    "wizard" -> "⚔️ 选择学派"
                    "bard" -> "⚔️ 选择学院"
                    "monk" -> "⚔️ 选择宗派"
                    "druid" -> "⚔️ 选择结社"
                    "rogue" -> "⚔️ 选择原型"
                    "warlock" -> "⚔️ 选择宗主"
                    "barbarian" -> "⚔️ 选择道途"
                    "sorcerer" -> "⚔️ 选择起源"
                    else -> "⚔️ 选择专精"
                } + stepSuffix
            }
            CharacterCreationStep.SELECT_BACKGROUND -> "📜 选择背景$stepSuffix"
            CharacterCreationStep.SELECT_FEAT -> "🌟 选择专长$stepSuffix"
            CharacterCreationStep.ENTER_NAME -> "📝 角色信息$stepSuffix"
            CharacterCreationStep.CHARACTER_PREVIEW -> "✨ 角色预览"
            CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL -> "🎭 人偶角色预览"
            else -> "创建角色"
        }

        // The column fills the dialog width with 20dp padding and stacks the title row, the
        // subtitle and a content box that takes the remaining height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 标题行
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                )
                // Closing is available on every step and only calls onDismiss. The icon has no
                // content description.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, null)
                }
            }

            // 步骤副标题
            val subtitlePrefix = if (isDollCreation && !isDollPreview) "为人偶" else "为你的角色"
            // The subtitle prefix follows the same doll rule as the title suffix, switching
            // between addressing the doll and the player's own character.
            val subtitle = when (currentStep) {
                CharacterCreationStep.SELECT_RACE -> "${subtitlePrefix}选择一个种族大类"
                CharacterCreationStep.SELECT_SUBRACE -> "${subtitlePrefix}选择具体的种族分支"
                CharacterCreationStep.SELECT_CLASS -> "${subtitlePrefix}选择一个职业"
                // Subclass subtitles use no prefix and are chosen only by class id, so they read
                // the same for dolls and player characters.
                CharacterCreationStep.SELECT_SUBCLASS -> {
                    when (selectedClassId) {
                        "cleric" -> "选择领域（牧师的神圣领域）"
                        "ranger" -> "选择原型（游侠的狩猎原型）"
                        "fighter" -> "选择范型（战士的战斗范型）"
                        "paladin" -> "选择誓言（圣武士的神圣誓言）"
                        "wizard" -> "选择学派（法师的奥术学派）"
                        "bard" -> "选择学院（吟游诗人的艺术学院）"
                        "monk" -> "选择宗派（武僧的修行宗派）"
                        "druid" -> "选择结社（德鲁伊的自然结社）"
                        "rogue" -> "选择原型（游荡者的狡诈原型）"
                        "warlock" -> "选择宗主（邪术师的契约对象）"
                        "barbarian" -> "选择道途（野蛮人的狂暴道途）"
                        "sorcerer" -> "选择起源（术士的魔法起源）"
                        else -> "选择职业专精（子职业/领域/宗主）"
                    }
                }
                CharacterCreationStep.SELECT_BACKGROUND -> "${subtitlePrefix}选择一个背景故事"
                CharacterCreationStep.SELECT_FEAT -> "${subtitlePrefix}选择一个专长得益（可选）"
                CharacterCreationStep.ENTER_NAME -> "${subtitlePrefix}填写信息"
                CharacterCreationStep.CHARACTER_PREVIEW -> "确认你的角色信息，准备开始冒险"
                CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL -> "确认人偶角色的信息，可以调整属性值"
                else -> ""
            }
            // The bottom padding separates the subtitle from the weighted content box below, which
            // takes the rest of the column's height.
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )

            // 内容区域
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // Each branch either shows a picker that reports through onInput or, where there
                // is nothing to choose, sends the follow-up command itself from an effect keyed on
                // the step, so it is sent once rather than on every recomposition.
                when (currentStep) {
                    // Race, class and background pickers receive onInput unchanged and format
                    // their own commands.
                    CharacterCreationStep.SELECT_RACE -> RaceGroupSelectionContent(onInput)
                    CharacterCreationStep.SELECT_SUBRACE -> {
                        // The lookup takes the id as it is, including null, and a null result
                        // falls to the skip branch.
                        val raceGroup = selectedRaceGroupId?.let { RaceGroupData.getRaceGroupById(it) }
                        // A picker appears only when the race group has two or more subraces to
                        // choose from.
                        if (raceGroup != null && raceGroup.subraces.size > 1) {
                            SubraceSelectionStep(
                                subraces = raceGroup.subraces,
                                selectedSubraceId = selectedSubraceId,
                                onSubraceSelect = { onInput("select_subrace:$it") },
                                onConfirm = { onInput("confirm_subrace") },
                                onBack = PrevStepCallback(onInput)
                            )
                        } else {
                            // With one subrace, none, or an unknown group, no picker is drawn.
                            // Instead "skip_subrace" is sent once for this step and group, so the
                            // flow moves past this step. Unlike the subclass branch, a single
                            // subrace is skipped rather than selected.
                            LaunchedEffect(currentStep, selectedRaceGroupId) {
                                onInput("skip_subrace")
                            }
                        }
                    }
                    CharacterCreationStep.SELECT_CLASS -> ClassSelectionContent(onInput)
                    CharacterCreationStep.SELECT_SUBCLASS -> {
                        // The class is looked up from selectedClassId, and the number of its
                        // subclasses decides which of the three branches runs.
                        val classData = selectedClassId?.let { ClassData.getClassById(it) }
                        if (classData != null && classData.subclasses.size > 1) {
                            SubclassSelectionStep(
                                subclasses = classData.subclasses,
                                selectedSubclassId = selectedSubclassId,
                                onSubclassSelect = { onInput("select_subclass:$it") },
                                onConfirm = { onInput("confirm_subclass") },
                                onBack = PrevStepCallback(onInput)
                            )
                        } else if (classData != null && classData.subclasses.size == 1) {
                            // A class with exactly one subclass is chosen automatically. The
                            // select command is sent before the confirm, so the confirm applies to
                            // that lone subclass. For example, a class whose only subclass has id
                            // "x" sends "select_subclass:x" and then "confirm_subclass".
                            LaunchedEffect(currentStep, selectedClassId) {
                                onInput("select_subclass:${classData.subclasses[0].id}")
                                onInput("confirm_subclass")
                            }
                        } else {
                            // Reached when the class is unknown or has no subclasses. The step is
                            // skipped without a selection, once for this step and class.
                            LaunchedEffect(currentStep, selectedClassId) {
                                onInput("skip_subclass")
                            }
                        }
                    }
                    CharacterCreationStep.SELECT_BACKGROUND -> BackgroundSelectionContent(onInput)
                    CharacterCreationStep.SELECT_FEAT -> {
                        // The full feat list is always offered. The subtitle marks this step as
                        // optional, and leaving it is still reported through the confirm or back
                        // commands.
                        val feats = FeatData.allFeats
                        FeatSelectionStep(
                            feats = feats,
                            selectedFeatId = selectedFeatId,
                            onFeatSelect = FeatureSelectedCallback(onInput),
                            onConfirm = ConfirmFeatCallback(onInput),
                            onBack = PrevStepCallback(onInput)
                        )
                    }
                    // Name and gender edits go straight into the caller's MutableState, so they
                    // persist across steps and recompositions without passing through onInput.
                    CharacterCreationStep.ENTER_NAME -> {
                        NameGenderContent(
                            name = name.value,
                            gender = selectedGender.value,
                            onNameChange = { name.value = it },
                            onGenderChange = { selectedGender.value = it },
                            onInput = onInput,
                            onRandomName = { onInput("random_name:${selectedGender.value.orEmpty()}") }
                        )
                    }
                    // The player preview reads previewInfo and the player avatar state. Tapping
                    // the avatar only sets showAvatarPicker to true; this code never sets it back
                    // to false. Attribute changes and confirmation are passed to the caller's
                    // callbacks unchanged.
                    CharacterCreationStep.CHARACTER_PREVIEW -> {
                        CharacterPreviewContent(
                            previewInfo = previewInfo,
                            selectedAvatarUrl = selectedAvatarUrl.value,
                            onAvatarPickerToggle = { showAvatarPicker.value = true },
                            onConfirm = onInput,
                            onIncreaseAttribute = onIncreaseAttribute,
                            onDecreaseAttribute = onDecreaseAttribute
                        )
                    }
                    // The doll preview reuses the same preview composable but reads
                    // dollPreviewInfo and the doll avatar state, raises the doll picker flag
                    // instead, and passes isDollCreation = true. The attribute callbacks are the
                    // same ones the player preview uses.
                    CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL -> {
                        CharacterPreviewContent(
                            previewInfo = dollPreviewInfo,
                            selectedAvatarUrl = dollSelectedAvatarUrl.value,
                            onAvatarPickerToggle = { showDollAvatarPicker.value = true },
                            onConfirm = onInput,
                            onIncreaseAttribute = onIncreaseAttribute,
                            onDecreaseAttribute = onDecreaseAttribute,
                            isDollCreation = true
                        )
                    }
                    else -> {}
                }
            }
        }
    }
}

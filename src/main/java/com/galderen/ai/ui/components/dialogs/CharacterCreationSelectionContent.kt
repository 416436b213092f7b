package com.galderen.ai.ui.components.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.galderen.ai.dnd.data.BackgroundData
import com.galderen.ai.dnd.data.ClassData
import com.galderen.ai.dnd.data.RaceGroupData
import com.galderen.ai.ui.components.dialogs.steps.StepOptionCard
import com.galderen.ai.ui.components.dialogs.steps.abilityNameCn
import com.galderen.ai.ui.components.dialogs.steps.buildSkillNameTransform

/*
 * Step contents of the character-creation dialog that CharacterCreationDialogContent shows for the
 * race, class, background and name steps. Each reports through onInput with the commands
 * DndChatHandler accepts on that step.
 */

/**
 * 选择种族大类：点卡片发送 select_race_group:<id>（有多个分支时进入分支选择）；
 * 也可以随机种族（random_race）或一键快速创建（quick_create）。
 */
@Composable
internal fun RaceGroupSelectionContent(onInput: (String) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        LazyColumn(
            modifier = Modifier.weight(1f, fill = false),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(RaceGroupData.raceGroups, key = { it.id }) { group ->
                StepOptionCard(
                    title = group.name,
                    subtitle = if (group.subraces.size > 1) group.subraces.joinToString("、") { it.name } else "",
                    description = group.description,
                    isSelected = false,
                    onClick = { onInput("select_race_group:${group.id}") }
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.End
        ) {
            OutlinedButton(onClick = { onInput("random_race") }) {
                RandomSelectText()
            }
            Spacer(Modifier.width(8.dp))
            Button(onClick = { onInput("quick_create") }) {
                Text("⚡ 快速创建")
            }
        }
    }
}

/**
 * 选择职业：点卡片选中并展开说明，"✅ 确认"发送 confirm_class_<id>；随机发送 random_class，上一步发送 prev_step。
 */
@Composable
internal fun ClassSelectionContent(onInput: (String) -> Unit) {
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    val onPrevStep = remember(onInput) { PrevStepCallback(onInput) }
    Column(modifier = Modifier.fillMaxWidth()) {
        LazyColumn(
            modifier = Modifier.weight(1f, fill = false),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(ClassData.allClasses, key = { it.id }) { characterClass ->
                val isSelected = characterClass.id == selectedId
                StepOptionCard(
                    title = characterClass.name,
                    subtitle = "生命骰 d${characterClass.hitDie} · 主属性 " +
                        characterClass.primaryAbilities.joinToString("/") { abilityNameCn(it) },
                    description = if (isSelected) characterClass.description else "",
                    isSelected = isSelected,
                    onClick = { selectedId = characterClass.id }
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedButton(onClick = onPrevStep) {
                PrevStepText()
            }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { onInput("random_class") }) {
                RandomSelectText()
            }
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = { selectedId?.let { onInput("confirm_class_$it") } },
                enabled = selectedId != null
            ) {
                Text("✅ 确认")
            }
        }
    }
}

/**
 * 选择背景：点卡片选中并展开说明，"✅ 确认"发送 confirm_bg_<id>；随机发送 random_bg，上一步发送 prev_step。
 */
@Composable
internal fun BackgroundSelectionContent(onInput: (String) -> Unit) {
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    val onPrevStep = remember(onInput) { PrevStepCallback(onInput) }
    val skillName = remember { buildSkillNameTransform() }
    Column(modifier = Modifier.fillMaxWidth()) {
        LazyColumn(
            modifier = Modifier.weight(1f, fill = false),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(BackgroundData.allBackgrounds, key = { it.id }) { background ->
                val isSelected = background.id == selectedId
                StepOptionCard(
                    title = background.name,
                    subtitle = "技能：" + background.skillProficiencies.joinToString("、", transform = skillName),
                    description = if (isSelected) {
                        background.description + "\n\n" + background.feature.name + "：" + background.feature.description
                    } else "",
                    isSelected = isSelected,
                    onClick = { selectedId = background.id }
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedButton(onClick = onPrevStep) {
                PrevStepText()
            }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { onInput("random_bg") }) {
                RandomSelectText()
            }
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = { selectedId?.let { onInput("confirm_bg_$it") } },
                enabled = selectedId != null
            ) {
                Text("✅ 确认")
            }
        }
    }
}

/**
 * 角色信息：名字、性别、年龄。"✅ 确认"发送 name:<名字>|gender:<性别>|age:<年龄>；
 * 随机名字交给 onRandomName（结果经 generatedRandomName 回填名字），上一步发送 prev_step。
 */
@Composable
internal fun NameGenderContent(
    name: String,
    gender: String?,
    onNameChange: (String) -> Unit,
    onGenderChange: (String) -> Unit,
    onInput: (String) -> Unit,
    onRandomName: () -> Unit
) {
    var age by rememberSaveable { mutableStateOf("") }
    val onPrevStep = remember(onInput) { PrevStepCallback(onInput) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        OutlinedTextField(
            value = name,
            onValueChange = onNameChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("名字") },
            singleLine = true
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("性别", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.width(12.dp))
            listOf("男", "女").forEach { option ->
                FilterChip(
                    selected = gender == option,
                    onClick = { onGenderChange(option) },
                    label = { Text(option) }
                )
                Spacer(Modifier.width(8.dp))
            }
        }
        OutlinedTextField(
            value = age,
            onValueChange = { value -> age = value.filter { it.isDigit() }.take(4) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("年龄（可选）") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        OutlinedButton(onClick = onRandomName) {
            Text("🎲 随机名字")
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End
        ) {
            OutlinedButton(onClick = onPrevStep) {
                PrevStepText()
            }
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = { onInput("name:${name.trim()}|gender:${gender ?: "unknown"}|age:${age.ifBlank { "0" }}") },
                enabled = name.isNotBlank()
            ) {
                Text("✅ 确认")
            }
        }
    }
}

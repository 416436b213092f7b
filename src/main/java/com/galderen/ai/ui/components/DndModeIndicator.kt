/*
 * Shows a purple story-mode banner whose text and trailing button depend on the StoryModeState
 * passed in. During STARTUP it names the current setup step and offers an abort button. During
 * RUNNING it shows the character's name and resource bars and offers a menu button. Any other
 * state shows only the icon and title. The composable holds no state of its own: every value and
 * both click callbacks come from the caller, so the banner changes only when the caller recomposes
 * it with new arguments.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Games
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.galderen.ai.ui.theme.GalderenTheme

/**
 * 故事模式指示器
 */
@Composable
fun DndModeIndicator(
    state: StoryModeState = StoryModeState.STARTUP,
    // 启动阶段的当前步骤（环节位置）
    creationStep: CharacterCreationStepDisplay? = null,
    // 游戏中的角色信息
    characterName: String? = null,
    characterHp: Int? = null,
    characterMaxHp: Int? = null,
    characterMp: Int? = null,
    characterMaxMp: Int? = null,
    characterSp: Int? = null,
    characterMaxSp: Int? = null,
    // 是否还有可操作项
    hasAction: Boolean = true,
    // 放弃创建按钮点击
    onAbortClick: () -> Unit = {},
    
    // 查看菜单按钮点击
    onMenuClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The outer padding goes on the caller's modifier after fillMaxWidth, so the card stays 16dp
    // clear of the screen edges whatever modifier is passed in.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF4A148C) // 深紫色调
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        // SpaceBetween together with weight(1f) on the left group lets the text take all remaining
        // width and keeps the 32dp action button pinned to the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左侧：图标 + 状态信息
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 图标
                Icon(
                    imageVector = Icons.Default.Games,
                    contentDescription = "故事模式",
                    modifier = Modifier.size(28.dp),
                    tint = Color(0xFFFFD700) // 金色
                )

                // 文字信息
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The gold title line always shows; only the line below it changes with state.
                    Text(
                        text = "📖 故事模式",
                        style = MaterialTheme.typography.labelMedium.copy(
                            color = Color(0xFFFFD700),
                            fontWeight = FontWeight.Bold
                        )
                    )
                    // Only STARTUP and RUNNING add a second line. Any other state leaves the
                    // column with just the title.
                    when (state) {
                        StoryModeState.STARTUP -> {
                            Text(
                                text = when (creationStep) {
                                    // The outer setup flow is counted as stages out of 7, while
                                    // stages 1 to 3 and 5 to 7 get their own labels here.
                                    CharacterCreationStepDisplay.CONFIRM_INTENT -> "环节1/7：确认开始"
                                    CharacterCreationStepDisplay.SELECT_SAVE_SLOT -> "环节2/7：故事存档"
                                    CharacterCreationStepDisplay.SELECT_STORY -> "环节3/7：故事种子"
                                    // The five character-creation steps use a separate 1/5 to 5/5
                                    // counter instead of an outer stage number, so the user sees
                                    // progress within character creation.
                                    CharacterCreationStepDisplay.SELECT_RACE -> "角色创建 1/5：选择种族"
                                    CharacterCreationStepDisplay.SELECT_CLASS -> "角色创建 2/5：选择职业"
                                    CharacterCreationStepDisplay.SELECT_BACKGROUND -> "角色创建 3/5：选择背景"
                                    CharacterCreationStepDisplay.ENTER_NAME -> "角色创建 4/5：输入名字"
                                    CharacterCreationStepDisplay.CHARACTER_PREVIEW -> "角色创建 5/5：预览确认"
                                    // Both doll steps report stage 5/7 and differ only in the
                                    // label text.
                                    CharacterCreationStepDisplay.SELECT_DOLL_ROLE -> "环节5/7：人偶定位"
                                    CharacterCreationStepDisplay.DOLL_CHARACTER_CREATION -> "环节5/7：创建人偶"
                                    CharacterCreationStepDisplay.GOAL_SETTING -> "环节6/7：设定目标"
                                    CharacterCreationStepDisplay.CONFIRM_START -> "环节7/7：确认开始"
                                    else -> {
                                        // 无法确定当前步骤时给通用提示
                                        "创建你的角色..."
                                    }
                                },
                                style = MaterialTheme.typography.bodySmall.copy(
                                    color = Color.White.copy(alpha = 0.9f)
                                )
                            )
                        }
                        // With no characterName, RUNNING shows nothing under the title, even when
                        // the HP, MP or SP values are given.
                        StoryModeState.RUNNING -> {
                            if (characterName != null) {
                                // 构建属性显示字符串
                                val attrsText = buildList {
                                    // HP is listed whenever both values are present, even when the
                                    // maximum is 0.
                                    if (characterHp != null && characterMaxHp != null) {
                                        add("❤️ ${characterHp}/${characterMaxHp}")
                                    }
                                    // MP and SP also need a positive maximum, so a character with
                                    // max MP 0 shows no MP segment instead of "0/0".
                                    if (characterMp != null && characterMaxMp != null && characterMaxMp > 0) {
                                        add("🔮 ${characterMp}/${characterMaxMp}")
                                    }
                                    if (characterSp != null && characterMaxSp != null && characterMaxSp > 0) {
                                        add("⚔️ ${characterSp}/${characterMaxSp}")
                                    }
                                }
                                // Segments are joined with spaces after a " | " separator, and the
                                // separator is dropped when no segment qualified. With the
                                // preview's values this gives the name, then "| ❤️ 38/50 🔮 6/10 ⚔️
                                // 2/3". With only a name, the text is the bare name.
                                Text(
                                    text = characterName + if (attrsText.isNotEmpty()) " | ${attrsText.joinToString(" ")}" else "",
                                    style = MaterialTheme.typography.bodySmall.copy(
                                        color = Color.White.copy(alpha = 0.9f)
                                    )
                                )
                            }
                        }
                        else -> {}
                    }
                }
            }

            // 右侧：动作按钮
            when (state) {
                // The close button only forwards the tap to onAbortClick. Whatever aborting means
                // is up to the caller.
                StoryModeState.STARTUP -> {
                    IconButton(
                        onClick = onAbortClick,
                        modifier = Modifier.size(32.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "放弃创建",
                            tint = Color(0xFFFFD700)
                        )
                    }
                }
                // In RUNNING the right slot shows a list icon wired to onMenuClick. States other
                // than STARTUP and RUNNING leave the right slot empty.
                StoryModeState.RUNNING -> {
                    IconButton(
                        onClick = onMenuClick,
                        modifier = Modifier.size(32.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.List,
                            contentDescription = "查看菜单",
                            tint = Color(0xFFFFD700)
                        )
                    }
                }
                else -> {}
            }
        }
    }
}

/**
 * Stacks three sample banners inside the app theme: one running character with all three resources
 * shown, the race-selection step, and the first setup stage. Together they cover both button
 * variants and both label counters.
 */
@Preview
@Composable
fun DndModeIndicatorPreview() {
    GalderenTheme {
        Column {
            // 游戏状态
            DndModeIndicator(
                state = StoryModeState.RUNNING,
                characterName = "亚崔斯塔·舍伍德",
                characterHp = 38,
                characterMaxHp = 50,
                characterMp = 6,
                characterMaxMp = 10,
                characterSp = 2,
                characterMaxSp = 3,
                hasAction = true
            )

            // 角色创建 - 种族选择
            DndModeIndicator(
                state = StoryModeState.STARTUP,
                creationStep = CharacterCreationStepDisplay.SELECT_RACE
            )

            // 角色创建 - 确认开始
            DndModeIndicator(
                state = StoryModeState.STARTUP,
                creationStep = CharacterCreationStepDisplay.CONFIRM_INTENT
            )
        }
    }
}

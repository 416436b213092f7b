/*
 * Renders one narrator message from the chat log as a centered card showing its text, optional
 * dice outcome, a character-info block and choice buttons, and draws nothing for any other message
 * type. NarrationMessageBubble reads the Message fields and passes the raw JSON strings to private
 * helpers, which parse them with Gson and render nothing, or no buttons, when parsing fails. The
 * confirmed flag is read once at the top and then shapes every child: grey colors, dimmed opacity,
 * a tag with the chosen option, and no action buttons. Subtype decides both the header icon and
 * label and the card background, which also follows the theme's brightness.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galderen.ai.data.local.entity.DiceResultData
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageAction
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.data.local.entity.MessageType

/**
 * 旁白消息气泡 (AI Narrator)
 * 支持展示骰子结果、角色数据、行动按钮 (斜体风格)
 * 
 * @param isDndMode 是否处于 DND 模式 (只有 DND 模式才能点击 action 按钮)
 */
@Composable
fun NarrationMessageBubble(
    message: Message,
    onActionClick: (MessageAction) -> Unit = {},
    isDndMode: Boolean = false  // DND 模式控制按钮可点击性
) {
    // 只渲染 NARRATION 和 DICE_ROLL 和 SYSTEM_INFO 类型的消息
    if (message.messageType != MessageType.NARRATION && 
        message.messageType != MessageType.DICE_ROLL &&
        message.messageType != MessageType.SYSTEM_INFO) return
    
    // Once a message is confirmed it is shown as history: every child turns grey and the action
    // buttons are dropped, so the choice cannot be made again from this bubble.
    val isConfirmed = message.isConfirmed
    val confirmedSelection = message.confirmedSelection
    
    // The alpha applies to the whole subtree on top of the grey colors used inside, so confirmed
    // content is both grey and drawn at 60% opacity.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            // 确认后整体降低透明度
            .alpha(if (isConfirmed) 0.6f else 1f),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 旁白卡片
        Column(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .background(
                    // 确认后使用灰色背景
                    color = if (isConfirmed) {
                        // A confirmed card uses this fixed translucent grey instead of the subtype
                        // color, so all confirmed cards look alike whatever their subtype.
                        Color.Gray.copy(alpha = 0.3f)
                    } else {
                        // The color depends on both the subtype and the current theme brightness,
                        // worked out in getNarrationBackgroundColor.
                        getNarrationBackgroundColor(message.messageSubtype)
                    },
                    shape = RoundedCornerShape(16.dp)
                )
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 旁白头部
            NarrationHeader(
                subtype = message.messageSubtype,
                isConfirmed = isConfirmed
            )
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // 消息内容 (斜体风格)
            Text(
                text = message.content,
                color = if (isConfirmed) Color.Gray else MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontStyle = FontStyle.Italic,
                    lineHeight = 24.sp
                )
            )
            
            // 确认后显示已选择的选项标签
            if (isConfirmed && confirmedSelection != null) {
                // The tag needs both conditions: a confirmed message with a null selection shows
                // no tag, and an unconfirmed message never shows one, even if it has a selection.
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier
                        .background(
                            color = Color(0xFFE8F5E9),
                            shape = RoundedCornerShape(8.dp)
                        )
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // The tag colors are fixed values rather than theme colors, so the tag looks
                    // the same in light and dark themes.
                    Text(
                        text = "📌 已选择: $confirmedSelection",
                        style = MaterialTheme.typography.labelMedium.copy(
                            color = Color(0xFF2E7D32),
                            fontWeight = FontWeight.Medium
                        )
                    )
                }
            }
            
            // 骰子结果
            message.diceResultJson?.let {
                Spacer(modifier = Modifier.height(12.dp))
                // The spacer above is added before any parsing, so if the dice JSON is malformed
                // the helper returns early and only an empty 12dp gap remains.
                DiceResultDisplay(json = it, isConfirmed = isConfirmed)
            }
            
            // 角色数据
            message.characterDataJson?.let {
                Spacer(modifier = Modifier.height(12.dp))
                // Only the presence of characterDataJson matters here; the helper draws a fixed
                // title and never reads the string's contents.
                CharacterDataDisplay(json = it, isConfirmed = isConfirmed)
            }
            
            // 行动按钮
            if (!isConfirmed) {
                // Actions are parsed again on every recomposition of an unconfirmed bubble; a
                // confirmed bubble skips parsing entirely.
                message.actionsJson?.let { json ->
                    val actions = parseActions(json)
                    // An empty list, whether the JSON array was empty or parseActions caught an
                    // error, adds neither the spacer nor any buttons.
                    if (actions.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(12.dp))
                        ActionButtons(
                            actions = actions,
                            onActionClick = onActionClick,
                            isDndMode = isDndMode  // 传入 DND 模式状态
                        )
                    }
                }
            }
        }
    }
}

/**
 * 旁白头部 (根据 subtype 显示不同图标和标签)
 * 确认后显示灰色
 */
@Composable
private fun NarrationHeader(
    subtype: MessageSubtype?,
    isConfirmed: Boolean = false
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // The destructured Triple holds icon, label and tint; a null subtype and every subtype not
        // listed fall to the else branch.
        val (icon, label, color) = when (subtype) {
            MessageSubtype.DICE_ROLL -> Triple(Icons.Default.Casino, "🎲 命运判定", if (isConfirmed) Color.Gray else MaterialTheme.colorScheme.primary)
            MessageSubtype.CHARACTER_SHEET,
            MessageSubtype.INVENTORY_DISPLAY,
            MessageSubtype.SPELL_LIST,
            MessageSubtype.SKILL_LIST -> Triple(Icons.Default.Person, "角色信息", if (isConfirmed) Color.Gray else MaterialTheme.colorScheme.secondary)
            MessageSubtype.COMBAT_START,
            MessageSubtype.COMBAT_TURN,
            MessageSubtype.COMBAT_ACTION,
            MessageSubtype.COMBAT_RESULT -> Triple(Icons.Default.Casino, "⚔️ 战斗", if (isConfirmed) Color.Gray else Color(0xFFB71C1C))
            else -> Triple(Icons.Default.MenuBook, if (isConfirmed) "✓ 已完成" else "旁白", if (isConfirmed) Color.Gray else MaterialTheme.colorScheme.tertiary)
        }
        
        // The label doubles as the accessibility description, so screen readers also receive the
        // emoji that some labels contain.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(20.dp),
            tint = color
        )
        
        Spacer(modifier = Modifier.width(6.dp))
        
        Text(
            text = label,
            color = color,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * 骰子结果展示 (确认后显示灰色)
 */
@Composable
private fun DiceResultDisplay(json: String, isConfirmed: Boolean = false) {
    // Any exception thrown by Gson becomes null, and the elvis return leaves this composable
    // without emitting anything, so a bad payload hides the dice block instead of crashing the
    // list.
    val result = try {
        Gson().fromJson(json, DiceResultData::class.java)
    } catch (e: Exception) {
        null
    } ?: return
    
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isConfirmed) Color.Gray.copy(alpha = 0.2f) 
                else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                RoundedCornerShape(8.dp)
            )
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 骰子描述
        Text(
            text = result.description,
            color = if (isConfirmed) Color.Gray else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
        
        Spacer(modifier = Modifier.height(4.dp))
        
        // 骰子结果
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The formula is muted to 70% alpha so the individual roll values that follow stand
            // out.
            Text(
                text = result.diceFormula,
                color = if (isConfirmed) Color.Gray else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyMedium
            )
            
            Text(
                text = " → ",
                color = if (isConfirmed) Color.Gray else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
            
            // 各骰子结果
            result.rolls.forEachIndexed { index, roll ->
                if (index > 0) {
                    // A separator goes before every roll except the first, so rolls [18, 7, 3]
                    // read "18, 7, 3".
                    Text(
                        ", ",
                        color = if (isConfirmed) Color.Gray else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                
                // 大成功/大失败高亮 (仅未确认时显示颜色)
                val isMaxRoll = roll == 20 && result.diceFormula.contains("d20")
                // Highlighting depends only on the face value and on the formula containing "d20":
                // with rolls [20, 1] and formula "2d20" the 20 is green and the 1 is red, while a
                // 20 under "1d100" stays the normal color.
                val isMinRoll = roll == 1 && result.diceFormula.contains("d20")
                
                // When confirmed, grey overrides the highlight, so natural 20s and 1s look the
                // same as other rolls in history.
                Text(
                    text = roll.toString(),
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = if (isConfirmed) Color.Gray
                                else when {
                                    isMaxRoll -> Color(0xFF2E7D32)
                                    isMinRoll -> Color(0xFFB71C1C)
                                    else -> MaterialTheme.colorScheme.onSurface
                                }
                    )
                )
            }
        }
        
        // 优势/劣势
        // DiceResultData.condition holds RollCondition names (NORMAL / ADVANTAGE / DISADVANTAGE).
        val condition = result.condition.lowercase()
        // Matching is case-insensitive: "ADVANTAGE" becomes "advantage" and shows a green (优势).
        // Any other value that is not "normal" falls to the red (劣势) branch.
        if (condition != "normal") {
            Text(
                text = if (condition == "advantage") "(优势)" else "(劣势)",
                color = if (isConfirmed) Color.Gray 
                        else if (condition == "advantage") Color(0xFF2E7D32) 
                        else Color(0xFFB71C1C),
                style = MaterialTheme.typography.labelSmall
            )
        }
        
        Spacer(modifier = Modifier.height(4.dp))
        
        // 总计
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "总计: ",
                color = if (isConfirmed) Color.Gray else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
            
            // success is three-way: true is green, false is red, and null (no pass/fail decided)
            // uses the theme primary color, with confirmed grey taking priority over all three.
            val totalColor = when {
                isConfirmed -> Color.Gray
                result.success == true -> Color(0xFF2E7D32)
                result.success == false -> Color(0xFFB71C1C)
                else -> MaterialTheme.colorScheme.primary
            }
            
            // The total is shown exactly as stored and never recomputed from rolls plus modifier,
            // so the payload must already hold the final sum.
            Text(
                text = result.total.toString(),
                style = MaterialTheme.typography.titleLarge.copy(color = totalColor)
            )
            
            // With no DC the total stands alone, and without success the verdict line below is
            // also skipped, which suits an open roll.
            result.dc?.let { dc ->
                Text(
                    text = " vs DC $dc",
                    color = if (isConfirmed) Color.Gray else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        
        // 成功/失败标识
        result.success?.let { success ->
            Text(
                text = if (success) "✓ 成功！" else "✗ 失败",
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.labelLarge.copy(
                    color = if (isConfirmed) Color.Gray
                            else if (success) Color(0xFF2E7D32) else Color(0xFFB71C1C)
                )
            )
        }
    }
}

/**
 * 角色数据展示 (简化版，只显示标题)
 */
@Composable
private fun CharacterDataDisplay(json: String, isConfirmed: Boolean = false) {
    // The json parameter is never read: every character-data message renders the same title box,
    // and only its color changes when confirmed.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isConfirmed) Color.Gray.copy(alpha = 0.2f) 
                else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
                RoundedCornerShape(8.dp)
            )
            .padding(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "角色信息",
            color = if (isConfirmed) Color.Gray else MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * 行动按钮列表
 * @param isDndMode DND 模式状态，只有此模式才能点击
 */
@Composable
private fun ActionButtons(
    actions: List<MessageAction>,
    onActionClick: (MessageAction) -> Unit = {},
    isDndMode: Boolean = false
) {
    // 单选项时独占一行，两个选项时横向平分，更多选项时纵向排列
    when (actions.size) {
        // The caller only passes non-empty lists, so the else branch below handles three or more
        // actions and never zero.
        1 -> {
            // enabled controls the look and touch handling of the button, and the check inside
            // onClick also ignores a click whenever DND mode is off.
            Button(
                onClick = { if (isDndMode) onActionClick(actions[0]) },
                modifier = Modifier.fillMaxWidth(),
                enabled = isDndMode,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isDndMode) MaterialTheme.colorScheme.primary else Color.Gray
                )
            ) {
                Text(text = actions[0].label)
            }
        }
        // Each button gets weight 1, so the two share the width left after the 8dp gap and stay
        // the same width whatever their label length.
        2 -> {
            // 2个选项时横向平分
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                actions.forEach { action ->
                    Button(
                        onClick = { if (isDndMode) onActionClick(action) },
                        modifier = Modifier.weight(1f),
                        enabled = isDndMode,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isDndMode) MaterialTheme.colorScheme.primary else Color.Gray
                        )
                    ) {
                        Text(text = action.label)
                    }
                }
            }
        }
        else -> {
            // 3个或更多选项时纵向排列
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // From three actions upward each button takes a full-width row, in list order, 8dp
                // apart.
                actions.forEach { action ->
                    Button(
                        onClick = { if (isDndMode) onActionClick(action) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = isDndMode,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isDndMode) MaterialTheme.colorScheme.primary else Color.Gray
                        )
                    ) {
                        Text(text = action.label)
                    }
                }
            }
        }
    }
}

/**
 * 根据消息子类型获取背景色（自适应主题）
 * 浅色模式：业务色背景
 * 深色模式：业务色低饱和度背景（更柔和）
 */
@Composable
private fun getNarrationBackgroundColor(subtype: MessageSubtype?): Color {
    // 动态检测当前主题是否为深色
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    
    // The subtype groups match those in NarrationHeader, plus a LEVEL_UP tint. DICE_ROLL and the
    // fallback share one neutral pair, so dice cards look like plain narration cards. Brightness
    // is judged from the theme background: a white background (luminance 1) picks the light color
    // and a black one (luminance 0) picks the dark one.
    return when (subtype) {
        MessageSubtype.DICE_ROLL -> if (isDark) Color(0xFF2C2C32) else Color(0xFFF5F5F5)
        MessageSubtype.CHARACTER_SHEET,
        MessageSubtype.INVENTORY_DISPLAY,
        MessageSubtype.SPELL_LIST,
        MessageSubtype.SKILL_LIST -> if (isDark) Color(0xFF1A2E1A) else Color(0xFFE8F5E9)
        MessageSubtype.COMBAT_START,
        MessageSubtype.COMBAT_TURN,
        MessageSubtype.COMBAT_ACTION,
        MessageSubtype.COMBAT_RESULT -> if (isDark) Color(0xFF3D1A1A) else Color(0xFFFFEBEE)
        MessageSubtype.LEVEL_UP -> if (isDark) Color(0xFF2E2A1A) else Color(0xFFFFF8E1)
        else -> if (isDark) Color(0xFF2C2C32) else Color(0xFFF5F5F5)
    }
}

/**
 * 解析行动按钮 JSON
 */
private fun parseActions(json: String): List<MessageAction> {
    // The anonymous TypeToken subclass keeps the full List<MessageAction> type at runtime, which a
    // plain class literal would lose to erasure, so Gson can build MessageAction elements.
    val type = object : TypeToken<List<MessageAction>>() {}.type
    return try {
        Gson().fromJson(json, type)
    } catch (e: Exception) {
        // Any parse error becomes an empty list, which the bubble treats the same as having no
        // actions at all.
        emptyList()
    }
}

// 预览
@Preview(showSystemUi = true, name = "Scene Narration")
@Composable
fun NarrationMessageBubblePreview_Scene() {
    // Wrapped in MaterialTheme with no color scheme, so the preview uses the default light colors
    // and the light background palette.
    MaterialTheme {
        NarrationMessageBubble(
            message = Message(
                dollId = "chat-1",
                isUser = false,
                content = "你推开古老的酒馆大门，里面弥漫着麦酒和烟草的味道。一个壮汉正在吧台后擦拭酒杯。",
                messageType = MessageType.NARRATION,
                messageSubtype = MessageSubtype.SCENE_DESCRIPTION,
                actionsJson = """["询问房间", "点单", "观察四周"]"""
            )
        )
    }
}

/**
 * Trace of this preview: rolls [18] under "1d20+3" give a stored total of 21 against DC 15 with
 * success true. That draws a green 21, "vs DC 15" and "✓ 成功！", and 18 gets no highlight because it
 * is neither 20 nor 1.
 */
@Preview(showSystemUi = true, name = "Dice Roll")
@Composable
fun NarrationMessageBubblePreview_DiceRoll() {
    MaterialTheme {
        NarrationMessageBubble(
            message = Message(
                dollId = "chat-1",
                isUser = false,
                content = "你决定尝试说服守卫",
                messageType = MessageType.DICE_ROLL,
                messageSubtype = MessageSubtype.DICE_ROLL,
                diceResultJson = Gson().toJson(
                    DiceResultData(
                        rollType = "d20",
                        ability = null,
                        skill = null,
                        condition = "NORMAL",
                        rolls = listOf(18),
                        modifier = 3,
                        total = 21,
                        dc = 15,
                        description = "说服检定 (魅力)",
                        success = true,
                        diceFormula = "1d20+3"
                    )
                )
            )
        )
    }
}

/**
 * Three actions take the vertical layout. isDndMode keeps its default false and isConfirmed is not
 * set here, so the buttons appear grey and disabled.
 */
@Preview(showSystemUi = true, name = "With Actions")
@Composable
fun NarrationMessageBubblePreview_WithActions() {
    MaterialTheme {
        NarrationMessageBubble(
            message = Message(
                dollId = "chat-1",
                isUser = false,
                content = "守卫挡住了你的去路。",
                messageType = MessageType.NARRATION,
                actionsJson = """[
                    {"id":"a1","label":"说服","type":"PRESET"},
                    {"id":"a2","label":"威胁","type":"PRESET"},
                    {"id":"a3","label":"贿赂","type":"PRESET"}
                ]"""
            )
        )
    }
}

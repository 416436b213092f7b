/*
 * MessageBubble works out colours, display name and avatar from the sender side. It then picks a
 * body by messageType: an image, a document card, or, for any other type, a text bubble with an
 * optional speak button. Doll messages can also show action buttons parsed from actionsJson.
 * NpcMessageBubble is always left-aligned and takes its bubble colour from getFactionBubbleColor
 * and its name colour from the faction. Both share BubbleAvatar and parseBubbleColor. The parse
 * helpers return null or an empty list on bad input, so malformed colour or action data falls back
 * to the theme colour or to no buttons rather than throwing.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageAction
import com.galderen.ai.data.local.entity.MessageType
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 普通聊天气泡（用户 / 人偶）
 *
 * 用户消息靠右、人偶消息靠左，头像在外侧，名字在气泡上方（故事模式下优先显示角色名）。
 * 文本、图片、文档三种内容；人偶的文字消息带朗读按钮（加载中显示转圈）；
 * 带选项的剧情对话（actionsJson）在故事模式下显示可点击的选项按钮。
 *
 * @param bubbleColor "#AARRGGBB" 形式的气泡颜色，解析失败时用主题色
 */
@Composable
fun MessageBubble(
    message: Message,
    dollAvatar: String,
    userAvatar: String = "",
    bubbleColor: String = "#FFFB7299",
    isTtsLoading: Boolean = false,
    onVoiceClick: () -> Unit = {},
    onDocumentClick: () -> Unit = {},
    dollName: String = "",
    userName: String = "我",
    isInStoryMode: Boolean = false,
    dollCharacterName: String = "",
    userCharacterName: String = "",
    onNarrationActionClick: (actionId: String, payload: String?, label: String) -> Unit = { _, _, _ -> },
    modifier: Modifier = Modifier
) {
    val isUser = message.isUser
    // Fallback depends on the side: primary for the user, surfaceVariant for the doll. It is used
    // only when bubbleColor fails to parse.
    val fallbackColor = if (isUser) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
    // Keyed on both inputs, so parseColor runs again only when the hex string or the theme
    // fallback changes.
    val containerColor = remember(bubbleColor, fallbackColor) { parseBubbleColor(bubbleColor) ?: fallbackColor }
    // 气泡底色较深时用白字，否则用深色字
    val contentColor = if (containerColor.luminance() < 0.5f) Color.White else Color(0xFF1C1B1F)

    // 故事模式下显示角色名（为空时退回普通名字）
    val displayName = if (isUser) {
        if (isInStoryMode && userCharacterName.isNotBlank()) userCharacterName else userName
    } else {
        // The Elvis operator binds inside the else branch: the order is character name, then
        // senderName, then dollName. A non-null but empty senderName still wins over dollName;
        // then the name label at the displayName check is hidden and the avatar initial is empty.
        if (isInStoryMode && dollCharacterName.isNotBlank()) dollCharacterName else message.senderName ?: dollName
    }
    val avatar = if (isUser) userAvatar else dollAvatar

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The avatar comes first for the doll and after the column for the user, so it always sits
        // on the outer side.
        if (!isUser) {
            BubbleAvatar(avatar, displayName)
            Spacer(Modifier.width(8.dp))
        }

        // weight(1f, fill = false) lets the column shrink to its content but never exceed the
        // width left over, so long text wraps instead of pushing the avatar off screen.
        Column(
            modifier = Modifier.weight(1f, fill = false),
            horizontalAlignment = if (isUser) Alignment.End else Alignment.Start
        ) {
            if (displayName.isNotBlank()) {
                Text(
                    text = displayName,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
                )
            }

            // Only IMAGE, DOCUMENT and FILE get special bodies; every other type falls to else and
            // renders content as text.
            when (message.messageType) {
                MessageType.IMAGE -> {
                    // 优先本地文件，其次远程地址，最后消息内容本身
                    val model = message.localFilePath ?: message.fileUrl ?: message.content
                    // sizeIn caps the image at 200×240dp, and Fit keeps its aspect ratio within
                    // that box.
                    AsyncImage(
                        model = model,
                        contentDescription = "图片消息",
                        modifier = Modifier
                            .sizeIn(maxWidth = 200.dp, maxHeight = 240.dp)
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Fit
                    )
                }
                MessageType.DOCUMENT, MessageType.FILE -> {
                    // A missing fileName falls back to the content text, and a missing size shows
                    // as 0.
                    DocumentMessageBubble(
                        fileName = message.fileName ?: message.content,
                        fileSize = message.fileSize ?: 0L,
                        onClick = onDocumentClick,
                        isUser = isUser
                    )
                }
                else -> {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Box(
                            modifier = Modifier
                                .clip(
                                    RoundedCornerShape(
                                        topStart = if (isUser) 16.dp else 4.dp,
                                        topEnd = if (isUser) 4.dp else 16.dp,
                                        bottomStart = 16.dp,
                                        bottomEnd = 16.dp
                                    )
                                )
                                .background(containerColor)
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                        ) {
                            Text(
                                text = message.content,
                                color = contentColor,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        // 人偶的文字消息可以朗读
                        if (!isUser && message.content.isNotBlank()) {
                            // While loading, the spinner replaces the button, so onVoiceClick
                            // cannot fire again until loading ends.
                            if (isTtsLoading) {
                                CircularProgressIndicator(
                                    modifier = Modifier
                                        .padding(start = 4.dp)
                                        .size(20.dp),
                                    strokeWidth = 2.dp
                                )
                            } else {
                                IconButton(onClick = onVoiceClick, modifier = Modifier.size(32.dp)) {
                                    Icon(
                                        Icons.AutoMirrored.Filled.VolumeUp,
                                        contentDescription = "播放语音",
                                        tint = MaterialTheme.colorScheme.primary,
                                        modifier = Modifier.size(18.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // 剧情对话的选项按钮（已确认的消息不再可点）
            val actions = remember(message.actionsJson) { parseBubbleActions(message.actionsJson) }
            // Buttons appear only under non-user messages, and only when parsing produced at least
            // one action.
            if (!isUser && actions.isNotEmpty()) {
                Spacer(Modifier.size(6.dp))
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    actions.forEach { action ->
                        Button(
                            onClick = { onNarrationActionClick(action.id, action.payload, action.label) },
                            enabled = isInStoryMode && !message.isConfirmed
                        ) {
                            Text(action.label)
                        }
                    }
                }
                // The chosen label shows only when the message is confirmed and confirmedSelection
                // is not null.
                if (message.isConfirmed && message.confirmedSelection != null) {
                    Text(
                        text = "📌 已选择：${message.confirmedSelection}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }
        }

        if (isUser) {
            Spacer(Modifier.width(8.dp))
            BubbleAvatar(avatar, displayName)
        }
    }
}

/**
 * NPC 对话气泡：头像、名字、头衔，按阵营着色
 *
 * @param faction player / ally / enemy / neutral
 */
@Composable
fun NpcMessageBubble(
    message: Message,
    npcAvatar: String,
    npcName: String,
    npcTitle: String,
    faction: String,
    modifier: Modifier = Modifier
) {
    // Darkness is judged from the background luminance, not from a system setting, and is passed
    // on to getFactionBubbleColor.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val containerColor = parseBubbleColor(getFactionBubbleColor(faction, isDark))
        ?: MaterialTheme.colorScheme.surfaceVariant
    // Matching is case-insensitive, so "Ally" works too; "neutral" and any unknown faction use
    // onSurfaceVariant.
    val nameColor = when (faction.lowercase()) {
        "ally" -> Color(0xFF2E7D32)
        "enemy" -> Color(0xFFC62828)
        "player" -> Color(0xFF1565C0)
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        BubbleAvatar(npcAvatar, npcName)
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f, fill = false)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = npcName,
                    style = MaterialTheme.typography.labelMedium,
                    color = nameColor
                )
                if (npcTitle.isNotBlank()) {
                    Text(
                        text = " · $npcTitle",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            Spacer(Modifier.size(2.dp))
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 16.dp, bottomStart = 16.dp, bottomEnd = 16.dp))
                    .background(containerColor)
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Text(
                    text = message.content,
                    color = if (containerColor.luminance() < 0.5f) Color.White else Color(0xFF1C1B1F),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/** 圆形头像；没有图片时显示名字首字 */
@Composable
private fun BubbleAvatar(avatar: String, name: String) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.secondaryContainer),
        contentAlignment = Alignment.Center
    ) {
        // For a blank avatar the circle shows name.take(1); an empty name gives an empty string
        // and a plain circle.
        if (avatar.isNotBlank()) {
            AsyncImage(
                model = avatar,
                contentDescription = name,
                modifier = Modifier.size(40.dp),
                contentScale = ContentScale.Crop
            )
        } else {
            Text(
                text = name.take(1),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
        }
    }
}

/** "#AARRGGBB" / "#RRGGBB" → Color；格式不对时返回 null */
private fun parseBubbleColor(hex: String): Color? =
    try {
        // parseColor accepts six or eight hex digits after '#', with alpha first in the
        // eight-digit form such as the default "#FFFB7299". It throws IllegalArgumentException for
        // text it cannot read, which is mapped to null here.
        Color(android.graphics.Color.parseColor(hex))
    } catch (e: IllegalArgumentException) {
        null
    }

/** 解析 actionsJson；为空或格式不对时没有按钮 */
private fun parseBubbleActions(json: String?): List<MessageAction> {
    if (json.isNullOrBlank()) return emptyList()
    return try {
        // The anonymous TypeToken subclass keeps the List<MessageAction> element type that erasure
        // would otherwise drop, so Gson builds MessageAction objects.
        val type = object : TypeToken<List<MessageAction>>() {}.type
        // fromJson returns null for the literal JSON null, and filterNotNull drops null entries
        // such as in "[null]". Any other parse error is caught below and gives an empty list.
        Gson().fromJson<List<MessageAction>>(json, type)?.filterNotNull() ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }
}

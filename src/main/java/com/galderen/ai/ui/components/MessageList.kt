/*
 * Renders a chat conversation as a scrolling column and picks one of three bubble kinds for each
 * message by its type. Messages are first de-duplicated by id. Each is then drawn as a narration
 * bubble (narration, dice roll or system info), an NPC bubble, or a standard bubble, whose colour
 * can come from a faction lookup in story mode. Bubble callbacks are passed on to the caller with
 * the owning message's id added. Two effects keep the view pinned to the last item: one runs when
 * the count changes, the other when any message content changes.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import com.galderen.ai.data.local.entity.Message
import org.json.JSONObject

/**
 * Every callback has a no-op default, and when onNarrationActionClick is null, action taps from
 * any bubble are dropped. bubbleColor is an ARGB hex string used for every bubble that does not
 * get a faction colour.
 */
@Composable
fun MessageList(
    messages: List<Message>,
    dollAvatar: String,
    userAvatar: String = "",
    bubbleColor: String = "#FFFB7299",
    isTtsLoadingId: String? = null,
    onVoiceClick: (Message) -> Unit = {},
    onDocumentClick: (Message) -> Unit = {},
    onNarrationActionClick: ((String, String?, String, String) -> Unit)? = null,
    dollName: String = "",
    userName: String = "我",
    isDndMode: Boolean = false,
    dollCharacterName: String = "",
    userCharacterName: String = "",
    npcAvatars: Map<String, String> = emptyMap(),
    modifier: Modifier = Modifier
) {
    val listState = rememberLazyListState()

    // 按 id 去重，保留首次出现的消息
    val uniqueMessages = remember(messages) { messages.distinctBy { it.id } }

    LazyColumn(
        state = listState,
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        itemsIndexed(
            items = uniqueMessages,
            key = { index, msg -> "${msg.id}_$index" } // 极致去重 Key
        ) { index, message ->
            when (message.messageType) {
                com.galderen.ai.data.local.entity.MessageType.NARRATION,
                com.galderen.ai.data.local.entity.MessageType.DICE_ROLL,
                com.galderen.ai.data.local.entity.MessageType.SYSTEM_INFO -> {
                    NarrationMessageBubble(
                        message = message,
                        onActionClick = { action -> 
                            onNarrationActionClick?.invoke(action.id, action.payload, action.label, message.id)
                        },
                        isDndMode = isDndMode
                    )
                }
                com.galderen.ai.data.local.entity.MessageType.NPC_DIALOGUE -> {
                    // Missing or malformed metadata JSON gives null. The name, title and faction
                    // then fall back to senderName, an empty string and "neutral".
                    val metadata = message.metadataJson?.let { try { JSONObject(it) } catch (e: Exception) { null } }
                    NpcMessageBubble(
                        message = message,
                        npcAvatar = npcAvatars[message.senderName] ?: "",
                        npcName = metadata?.optString("speaker", message.senderName ?: "") ?: message.senderName ?: "",
                        npcTitle = metadata?.optString("title", "") ?: "",
                        faction = metadata?.optString("faction", "neutral") ?: "neutral"
                    )
                }
                else -> {
                    // Only non-user messages in DnD mode take a faction colour. User messages, and
                    // every message outside DnD mode, keep the caller's bubbleColor.
                    val effectiveBubbleColor = if (isDndMode && !message.isUser) {
                        val metadata = message.metadataJson?.let { try { JSONObject(it) } catch (e: Exception) { null } }
                        val faction = metadata?.optString("faction", "neutral") ?: "neutral"
                        // Darkness is taken from the theme background's luminance, with below 0.5
                        // counting as dark. For example, a near-black background selects the dark
                        // palette, so an "enemy" message becomes "#FF5C1A1A" instead of
                        // "#FFFFEBEE".
                        val isDark = androidx.compose.material3.MaterialTheme.colorScheme.background.luminance() < 0.5f
                        getFactionBubbleColor(faction, isDark)
                    } else bubbleColor
                    
                    MessageBubble(
                        message = message,
                        dollAvatar = dollAvatar,
                        userAvatar = userAvatar,
                        bubbleColor = effectiveBubbleColor,
                        isTtsLoading = isTtsLoadingId == message.id,
                        onVoiceClick = { onVoiceClick(message) },
                        onDocumentClick = { onDocumentClick(message) },
                        dollName = dollName,
                        userName = userName,
                        isInStoryMode = isDndMode,
                        dollCharacterName = dollCharacterName,
                        userCharacterName = userCharacterName,
                        onNarrationActionClick = { actionId, payload, label ->
                             onNarrationActionClick?.invoke(actionId, payload, label, message.id)
                        }
                    )
                }
            }
        }
    }

    // This effect is keyed on the count only, so the animated scroll runs when messages are added
    // or removed, not when existing text changes.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.size - 1)
        }
    }

    // 监听消息内容变化（流式更新），确保自动跟随底部
    LaunchedEffect(messages) {
        // This effect is keyed on the whole list, so it re-runs whenever the list compares
        // unequal, such as a streamed reply growing. It then jumps to the end without animation.
        if (messages.isNotEmpty()) {
            listState.scrollToItem(messages.size - 1)
        }
    }
}
/**
 * Maps a faction name to an ARGB hex bubble colour for the light or dark theme. Matching ignores
 * case, so "Ally" and "ally" both give green. Any unrecognised name, including "neutral", falls to
 * the grey pair.
 */
fun getFactionBubbleColor(faction: String, isDarkTheme: Boolean = false): String {
    return when (faction.lowercase()) {
        "player" -> if (isDarkTheme) "#FF1E2A5E" else "#FFE3F2FD"
        "ally" -> if (isDarkTheme) "#FF1B4A1B" else "#FFE8F5E9"
        "enemy" -> if (isDarkTheme) "#FF5C1A1A" else "#FFFFEBEE"
        else -> if (isDarkTheme) "#FF2C2C32" else "#FFF5F5F5"
    }
}

@androidx.compose.ui.tooling.preview.Preview
@Composable
fun MessageListPreview() {
    com.galderen.ai.ui.theme.GalderenTheme {
    }
}

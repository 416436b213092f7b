/*
 * Builds a dungeon master reply for one user input by gathering rule text and optional story bible
 * context, assembling a system prompt with the prior conversation and the new input, sending one
 * JSON-format chat request, and parsing the reply into a DM message and an optional teammate
 * message. invoke wraps this in a retry loop. It backs off on connect failures and timeouts, and
 * rethrows credit and cancellation errors. Other failures become an error message addressed to the
 * resolved doll id. Every attempt reruns retrieval and the request from the same constructor
 * inputs.
 */
package com.galderen.ai.dnd.ai

import android.util.Log
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.PlayerGoal
import com.galderen.ai.data.remote.api.ChatMessage
import com.galderen.ai.data.remote.api.DialogApiRequest
import com.galderen.ai.data.remote.api.InsufficientCreditsException
import com.galderen.ai.data.remote.api.ResponseFormat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * 生成DM响应的协程逻辑：检索规则与故事书上下文、构建提示词、调用AI并解析响应，
 * 连接失败或超时时带退避重试。
 */
internal class GenerateDmResponseCoroutine(
    private val character: DndCharacter?,
    private val story: DndStory?,
    private val service: DndAiService,
    private val userInput: String,
    private val dmName: String,
    private val partyMembers: List<DndCharacter>,
    private val goals: List<PlayerGoal>,
    private val role: DmPromptBuilder.DmRole,
    private val npcInfo: DmPromptBuilder.NpcInfo?,
    private val applicationHandbook: String,
    private val conversationMessages: List<ChatMessage>
) {
    suspend operator fun invoke(): Pair<Message, Message?> {
        return invokeWithRetry()
    }

    /**
     * maxRetries counts total attempts, not extra ones: with the default 3, the call runs at most
     * three times, and a successful result returns straight out of repeat.
     */
    private suspend fun invokeWithRetry(maxRetries: Int = 3): Pair<Message, Message?> {
        repeat(maxRetries) { attempt ->
            try {
                return buildPromptAndCall()
            } catch (e: InsufficientCreditsException) {
                // V币不足不重试，直接抛出
                Log.e("DndAiService", "V币不足，无法生成DM响应", e)
                throw e
            } catch (e: ConnectException) {
                if (attempt < maxRetries - 1) {
                    // Linear backoff: attempt 0 waits 2000 ms and attempt 1 waits 4000 ms before
                    // the next try.
                    val delayMs = 2000L * (attempt + 1)
                    Log.w("DndAiService", "连接失败，第${attempt + 1}次重试（${delayMs}ms后）...")
                    delay(delayMs)
                } else {
                    Log.e("DndAiService", "连接服务器失败，已重试${maxRetries}次", e)
                }
            } catch (e: SocketTimeoutException) {
                if (attempt < maxRetries - 1) {
                    val delayMs = 2000L * (attempt + 1)
                    Log.w("DndAiService", "连接超时，第${attempt + 1}次重试（${delayMs}ms后）...")
                    delay(delayMs)
                } else {
                    Log.e("DndAiService", "AI响应超时，已重试${maxRetries}次", e)
                }
            } catch (e: UnknownHostException) {
                Log.e("DndAiService", "DNS解析失败", e)
                // DNS failures are not retried, because waiting is not expected to help; the user
                // gets a network message at once.
                return Pair(service.createErrorMessage(resolveDollId(), "网络连接失败，请检查网络后重试。"), null)
            } catch (e: CancellationException) {
                // Must stay before the generic Exception catch, or coroutine cancellation would be
                // swallowed and turned into an error message.
                throw e
            } catch (e: Exception) {
                // 其他错误不重试
                Log.e("DndAiService", "生成DM响应失败", e)
                // Any other error, including parsing or prompt failures, ends the loop on the
                // first attempt.
                return Pair(service.createErrorMessage(resolveDollId(), "生成响应时出错，请重试。"), null)
            }
        }

        // 重试次数用尽
        return Pair(service.createErrorMessage(resolveDollId(), "AI响应超时，请稍后重试。"), null)
    }

    /**
     * 构建提示词并调用API（主要逻辑）
     */
    private suspend fun buildPromptAndCall(): Pair<Message, Message?> {
        // 获取用户凭证
        val username = service.userPreferences.getUsername() ?: ""
        // Missing credentials become empty strings and are still passed to chat.
        val password = service.userPreferences.getPassword() ?: ""

        // 规则检索策略：
        // - 规则已索引 → 每次 RAG 检索 top 3 相关法条（语义搜索，无 keyword gating）
        // - 规则未索引 → 回退到 keyword-based retrieveRelevantRules
        val relevantRules: List<String> = if (!service.ruleIndexService.isRulesIndexed()) {
            // Without an index, rules are fetched only when the input looks like it needs them,
            // capped at two; with an index, semantic search runs on every call and returns up to
            // three.
            if (service.ruleRetrievalService.needsDetailedRules(userInput)) {
                service.ruleRetrievalService.retrieveRelevantRules(userInput, topK = 2)
            } else emptyList()
        } else {
            service.ruleIndexService.searchRules(userInput, topK = 3)
                .map { "${it.title}: ${it.content}" }
        }

        // 如果有故事ID，则尝试RAG检索故事书相关片段
        val storyBibleContext = if (story?.id != null) {
            try {
                // A failed bible lookup is logged and degrades to empty context instead of failing
                // the whole reply.
                service.storyBibleRetriever.retrieveRelevantBibleContext(story.id, userInput) ?: ""
            } catch (e: Exception) {
                Log.w("DndAiService", "获取故事书相关上下文失败: ${e.message}")
                ""
            }
        } else {
            ""
        }

        // 构建系统提示词
        // 注意：对话历史作为独立的 messages 传递，不放在 systemPrompt 中
        val systemPrompt = DmPromptBuilder.buildDmPrompt(
            dmName = dmName,
            story = story,
            character = character,
            partyMembers = partyMembers,
            goals = goals,
            worldBible = storyBibleContext,
            storyArc = story?.storyArcJson ?: "",
            role = role,
            npcInfo = npcInfo,
            relevantRules = relevantRules, // 注入相关规则
            applicationHandbook = applicationHandbook
        )

        // 构建完整 messages 数组：systemPrompt + 对话历史 + 当前用户输入
        val allMessages = mutableListOf<ChatMessage>()
        allMessages.add(ChatMessage("system", systemPrompt))
        // Order matters: the system prompt comes first, then history, with the current input last
        // so it is the turn the model answers.
        allMessages.addAll(conversationMessages)
        allMessages.add(ChatMessage("user", userInput))

        // The json_object format pairs with preserveRawJson below, which keeps the JSON for later
        // narration and dice parsing.
        val dmRequest = DialogApiRequest(
            model = "category:narrative",
            messages = allMessages,
            temperature = 0.8,
            responseFormat = ResponseFormat("json_object")
        )

        // 调用AI API
        val response = service.aiService.chat(dmRequest, username, password)

        // 检查模型是否发生 failover
        val actualModel = response.actualModel ?: "unknown"
        val requestedModel = "category:narrative"
        // Only logs; the reply is still used. A null actualModel becomes "unknown" and also
        // triggers the warning.
        if (actualModel != requestedModel) {
            Log.w("DndAiService", "⚠️ 模型Failover: 请求=${requestedModel}, 实际使用=${actualModel}, 耗时可能增加")
        }

        // 选择接收消息的角色ID（优先角色dollId，其次故事dollId）
        val receiverId = resolveDollId()

        // 解析响应（优先使用原始内容）；保留完整 JSON，供 NarrativeMessageParser 解析（narration / dice_request）
        val (dmMessage, teammateMessage) = service.parseAiResponse(response.rawContent ?: response.content, dollId = receiverId, preserveRawJson = true, partyMemberNames = partyMembers.map { it.name })

        return Pair(dmMessage, teammateMessage)
    }

    /**
     * 解析最终receiverId（用于消息保存）
     */
    private fun resolveDollId(): String {
        // The character's dollId wins over the story's; if both are null the result is an empty
        // string.
        return character?.dollId ?: story?.dollId ?: ""
    }
}

/*
 * Turns story-mode requests into chat-backend calls and turns the replies into app messages and
 * result objects. Each suspend method switches to the IO dispatcher, reads the stored username and
 * password on every call, builds a prompt, and sends it through aiService.chat. It then reads
 * rawContent, or content when rawContent is null, and parses that text as JSON or as a plain word.
 * Every suspend method catches any exception and returns a fixed fallback, so callers never see a
 * failure from the backend or the parser. generateDmResponse passes this service itself to
 * GenerateDmResponseCoroutine. The ParsedPreferenceResult from parseStoryPreference can be passed
 * on to generateStorySeed.
 */
package com.galderen.ai.dnd.ai

import android.util.Log
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.data.local.entity.MessageType
import com.galderen.ai.data.local.entity.PlayerGoal
import com.galderen.ai.data.remote.api.AIService
import com.galderen.ai.data.remote.api.ChatMessage
import com.galderen.ai.data.remote.api.DialogApiRequest
import com.galderen.ai.data.remote.api.ResponseFormat
import com.galderen.ai.dnd.service.RuleIndexService
import com.galderen.ai.dnd.service.StoryBibleManager
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * DnD 引擎与 AI 交互的服务
 *
 * 处理与 AI 相关的逻辑：
 * - 生成 DM 响应
 * - 根据检定结果生成后续剧情
 * - 检测跑团、退出与故事意图
 * - 解析 AI 响应
 * - 生成故事开场（确认、偏好、故事种子）
 */
@Singleton
class DndAiService @Inject constructor(
    val aiService: AIService,
    val ruleRetrievalService: RuleRetrievalService,
    val ruleIndexService: RuleIndexService,
    private val feedbackParser: FeedbackParser,
    private val storyBibleManager: StoryBibleManager,
    private val hybridStoryBibleRetriever: HybridStoryBibleRetriever,
    val userPreferences: UserPreferences
) {

    // 故事圣经检索器，由混合检索器提供
    val storyBibleRetriever: StoryBibleRetriever = hybridStoryBibleRetriever

    /**
     * 从 AI 生成 DM 响应。
     * 返回主响应消息，以及可选的队友 NPC 对话消息。
     *
     * @param userInput 用户的输入（可能为空）
     * @param role DM 角色（旁白、NPC）
     * @param npcInfo NPC 信息（当 role=NPC 时使用）
     * @param applicationHandbook 手册内容（可选）
     */
    suspend fun generateDmResponse(
        dmName: String,
        story: DndStory,
        character: DndCharacter,
        partyMembers: List<DndCharacter> = emptyList(),
        goals: List<PlayerGoal> = emptyList(),
        userInput: String,
        role: DmPromptBuilder.DmRole = DmPromptBuilder.DmRole.HOST,
        npcInfo: DmPromptBuilder.NpcInfo? = null,
        conversationMessages: List<ChatMessage> = emptyList(),
        applicationHandbook: String = ""
    ): Pair<Message, Message?> = withContext(Dispatchers.IO) {
        // 规则检索、故事书上下文、提示词、调用与重试都在 GenerateDmResponseCoroutine 中
        GenerateDmResponseCoroutine(
            character, story, this@DndAiService, userInput, dmName, partyMembers, goals, role, npcInfo,
            applicationHandbook, conversationMessages
        )()
    }

    /**
     * 检定后继续生成。
     * 成功时生成成功后续，失败时生成失败后续。
     */
    suspend fun generateCheckFollowUp(
        dmName: String,
        story: DndStory?,
        character: DndCharacter,
        checkFeedback: String,
        conversationMessages: List<ChatMessage> = emptyList()
    ): String = withContext(Dispatchers.IO) {
        // Every failure, whether from the network, the credentials or the backend, ends in the
        // catch below and yields an empty string, so callers must treat "" as "no follow-up".
        try {
            // A missing username or password is sent as an empty string rather than stopping the
            // call; the backend decides what to do with it.
            val userKey = userPreferences.getUsername() ?: ""
            val password = userPreferences.getPassword() ?: ""

            // With no story, or a story without an arc, the layered context is built from an empty
            // arc string.
            val storyArcJson = story?.storyArcJson ?: ""

            // The layered context gets the arc, the story and the character, with the first
            // argument and both lists left empty, so it carries less context than the main DM
            // prompt. The prompt also asks for plain text, which is why the reply is returned as
            // is and not parsed as JSON.
            val systemPrompt = """
                你是$dmName，这局故事的主持人。以第三人称旁白描述场景、扮演所有NPC、推进剧情。
                
                ${DmPromptBuilder.buildLayeredContext("", storyArcJson, story, character, emptyList(), emptyList())}
                
                请根据检定结果继续描述剧情发展。
                如果成功，描述成功的具体情形。
                如果失败，描述失败的结果。
                
                只返回描述文本，不需要JSON格式。
            """.trimIndent()

            // The list is mutable because the history and the check feedback are added after the
            // system prompt is placed first.
            val messages = mutableListOf(
                ChatMessage(role = "system", content = systemPrompt)
            )
            // Earlier turns go between the system prompt and the new feedback, so the model reads
            // the check result as the latest user turn.
            messages.addAll(conversationMessages)
            // checkFeedback is sent as the user message, and the prompt's success or failure
            // wording depends on its text.
            messages.add(ChatMessage(role = "user", content = checkFeedback))

            // Temperature 0.8 and no responseFormat, so the backend is not asked for JSON here.
            val response = aiService.chat(
                DialogApiRequest(
                    model = MODEL,
                    messages = messages,
                    temperature = 0.8
                ),
                userKey,
                password
            )

            // rawContent is preferred when present; content is the fallback. The text is returned
            // without trimming or fence stripping.
            response.rawContent ?: response.content
        } catch (e: Exception) {
            Log.e(TAG, "生成检定后续失败", e)
            ""
        }
    }

    /**
     * 从用户输入中检测跑团意图。
     * 返回是否检测到跑团意图以及建议的回复。
     */
    suspend fun detectDndIntent(content: String): DndIntentResult = withContext(Dispatchers.IO) {
        // Any exception, including a reply that is not valid JSON, is caught and turned into a "no
        // intent" result.
        try {
            val userKey = userPreferences.getUsername() ?: ""
            val password = userPreferences.getPassword() ?: ""

            // The user text is inserted inside quotes in the system prompt, and there is no
            // separate user message. A quote in the input therefore ends up inside the quoted part
            // of the prompt.
            val detectionPrompt = """
                分析用户的输入，判断是否表达了想要玩故事模式、角色扮演、冒险游戏的意图。
                
                用户输入："$content"
                
                请分析：
                1. 用户是否表达了游戏意图？
                2. 意图的明确程度（明确/模糊）
                3. 建议的回复
                
                按JSON格式返回：
                {
                  "hasIntent": true/false,
                  "confidence": "explicit/implicit/none",
                  "suggestedResponse": "建议的回复文本"
                }
            """.trimIndent()

            // json_object response format asks the backend for a JSON object, but the parse below
            // still throws if the reply is not one.
            val response = aiService.chat(
                request = DialogApiRequest(
                    model = MODEL,
                    messages = listOf(ChatMessage(role = "system", content = detectionPrompt)),
                    temperature = 0.7,
                    responseFormat = ResponseFormat("json_object")
                ),
                username = userKey,
                password = password
            )

            // 从 AI 响应中解析 JSON
            val responseText = response.rawContent ?: response.content
            // No markdown-fence stripping is done here, unlike parseAiResponse. A fenced reply
            // fails to parse and falls to the catch.
            val json = JSONObject(responseText)

            // Missing keys fall back to false, "none" and "", so a reply of {} gives the same
            // result as the error path.
            DndIntentResult(
                hasIntent = json.optBoolean("hasIntent", false),
                confidence = json.optString("confidence", "none"),
                suggestedResponse = json.optString("suggestedResponse", "")
            )
        } catch (e: Exception) {
            // The error is only logged; the caller gets hasIntent=false and cannot tell a failure
            // from a real "no".
            Log.e(TAG, "检测跑团意图失败", e)
            // 出错时安全地假定无跑团意图
            DndIntentResult(
                hasIntent = false,
                confidence = "none",
                suggestedResponse = ""
            )
        }
    }

    /**
     * 检测用户是否想要退出跑团模式。
     * 返回用户是否想要退出。
     */
    suspend fun detectExitIntent(content: String): Boolean = withContext(Dispatchers.IO) {
        // Any failure counts as "does not want to exit", so story mode stays on.
        try {
            val userKey = userPreferences.getUsername() ?: ""
            val password = userPreferences.getPassword() ?: ""

            // The prompt asks for a bare true or false, and no JSON format is requested.
            val detectionPrompt = """
                分析用户的输入，判断是否表达了想要退出故事、结束游戏的意图。
                
                当前处于故事模式中。
                用户输入："$content"
                
                用户是否想要退出？只回答true或false。
            """.trimIndent()

            // A low temperature of 0.3 keeps the answer short and stable.
            val response = aiService.chat(
                request = DialogApiRequest(
                    model = MODEL,
                    messages = listOf(ChatMessage(role = "system", content = detectionPrompt)),
                    temperature = 0.3
                ),
                username = userKey,
                password = password
            )

            // Lowercasing makes "True" or "TRUE" match the check below.
            val responseText = (response.rawContent ?: response.content).lowercase()
            // This is a substring test, so any reply that contains "true" anywhere counts as an
            // exit, for example "true." or "True, they want to leave".
            responseText.contains("true")
        } catch (e: Exception) {
            Log.e(TAG, "检测退出意图失败", e)
            // Returning false on error keeps the player in story mode rather than ending the
            // session by accident.
            false
        }
    }

    /**
     * Parses a DM reply into the main message plus an optional teammate line. Fences are stripped,
     * the JSON is read, and the body text is chosen. npcDialogue either becomes a second message
     * or a prefix on the body, and "type" picks the message type and subtype. preserveRawJson, or
     * a checkRequest in the reply, keeps the whole JSON in metadataJson for later parsing. Any
     * exception returns an error message and null.
     */
    fun parseAiResponse(
        content: String,
        dollId: String,
        preserveRawJson: Boolean = false,
        partyMemberNames: List<String> = emptyList()
    ): Pair<Message, Message?> {
        // The whole parse sits in one try, so a bad field anywhere gives the error message instead
        // of a partial result.
        return try {
            // 在 JSON 解析前剥离 markdown 代码块
            val cleanedContent = stripMarkdownCodeFences(content)
            // JSONObject throws on anything that is not a single JSON object, and that is caught
            // below.
            val json = JSONObject(cleanedContent)
            // The body text comes from the first non-empty key of content, description and
            // narration. If all three are missing, the body is empty.
            var description = json.optString("content", "")
                .ifEmpty { json.optString("description", "") }
                .ifEmpty { json.optString("narration", "") }
            // A missing type is treated as narration, which is also the mapping for unknown values
            // below.
            val typeStr = json.optString("type", "narration")
            // checkRequest is only tested for presence here. Its contents reach callers only
            // through the raw JSON kept in metadataJson.
            val checkRequest = json.optJSONObject("checkRequest")
            // npcDialogue is optional. Without it, the second element of the result is always
            // null.
            val dialogueObj = json.optJSONObject("npcDialogue")

            val dmMessage: Message?

            // 处理 npcDialogue 字段 - 确保 AI 扮演的队友 NPC 有声音
            if (dialogueObj != null) {
                // A missing name gives "", which matches no party member, so that dialogue is
                // treated as a non-teammate line.
                val npcName = dialogueObj.optString("name", "")
                val npcContent = dialogueObj.optString("content", "")
                // Names match without regard to case, so "aria" in the reply matches a party
                // member named "Aria". Partial names do not match.
                val isTeammate = partyMemberNames.any { it.equals(npcName, ignoreCase = true) }

                // A teammate's line becomes its own message, and the body text is left unchanged.
                if (isTeammate && npcContent.isNotEmpty()) {
                    // 创建一个单独的 ACTION_RESULT 消息用于队友 NPC 对话
                    dmMessage = Message(
                        id = UUID.randomUUID().toString(),
                        dollId = dollId,
                        content = npcContent,
                        isUser = false,
                        messageType = MessageType.TEXT,
                        messageSubtype = MessageSubtype.ACTION_RESULT
                    )
                } else if (npcContent.isNotEmpty()) {
                    // 非队友 NPC - 添加到描述文本作为 NPC 名称前缀
                    description = "**$npcName**：$npcContent\n\n$description"
                    // The line has already been folded into the body, so no separate message is
                    // returned.
                    dmMessage = null
                } else {
                    // Dialogue with empty content is dropped, and the body is left as it was.
                    dmMessage = null
                }
            } else {
                // Every branch sets dmMessage exactly once, as the val declaration without an
                // initializer requires.
                dmMessage = null
            }

            // Only "dialogue" gives a TEXT message. Every other value, including unknown ones,
            // gives NARRATION and differs only in subtype; "dice_request" maps to INPUT_REQUEST.
            val (type, messageSubtype) = when (typeStr) {
                "dialogue" -> Pair(MessageType.TEXT, MessageSubtype.ACTION_RESULT)

                "narration" -> Pair(MessageType.NARRATION, MessageSubtype.SCENE_DESCRIPTION)

                "dice_request" -> Pair(MessageType.NARRATION, MessageSubtype.INPUT_REQUEST)

                "system" -> Pair(MessageType.NARRATION, MessageSubtype.SYSTEM_INFO)

                else -> Pair(MessageType.NARRATION, MessageSubtype.SCENE_DESCRIPTION)
            }

            // 对于对话类型，提取实际说话的内容
            var finalDescription = description
            // For dialogue, only the quoted speech is kept. Any non-teammate prefix added above
            // goes through this extraction too.
            if (typeStr == "dialogue") {
                finalDescription = extractDialogueContent(description)
            }

            // 如果有检定请求或显式请求，则保留完整 JSON，用于解析
            val rawJson = if (preserveRawJson || checkRequest != null) json.toString() else null

            // The first element is always present. The second element is non-null only for a
            // teammate line with text.
            Pair(
                Message(
                    id = UUID.randomUUID().toString(),
                    dollId = dollId,
                    content = finalDescription,
                    isUser = false,
                    messageType = type,
                    messageSubtype = messageSubtype,
                    metadataJson = rawJson
                ),
                dmMessage
            )
        } catch (e: Exception) {
            // The exception is logged, and the player sees a generic warning message in its place.
            Log.e(TAG, "解析AI响应失败", e)
            // 解析失败时返回带错误消息的默认值
            val errorMsg = createErrorMessage(dollId, "响应解析失败")
            // The teammate slot is null on failure, even if the reply held npcDialogue.
            Pair(errorMsg, null)
        }
    }

    /**
     * 从描述文本中提取对话角色实际说话的内容。
     * 角色的实际言语在引号中。
     */
    private fun extractDialogueContent(description: String): String {
        // Matches a straight double quote and captures the run of non-quote characters after it. A
        // closing quote is not required.
        val chineseQuotePattern = """"([^"]*)""".toRegex()
        val straightQuotePattern = """"([^"]*)""".toRegex()

        // The first quote in the text wins, for example Aria said "Hold the line" and left gives
        // "Hold the line".
        var match = chineseQuotePattern.find(description)
        if (match != null) {
            // Group 1 is the captured speech without the quote. It is trimmed, so surrounding
            // spaces inside the quotes are dropped.
            return match.groupValues[1].trim()
        }

        // This second search is reached only when the first finds nothing.
        match = straightQuotePattern.find(description)
        if (match != null) {
            return match.groupValues[1].trim()
        }

        // 如果未找到引号，去掉说话人前缀
        var content = description
        // Used only when the text has no double quote. Each pattern lazily removes everything up
        // to its first marker, and they run in order: first up to 说 followed by a colon, then up
        // to the first ASCII colon. For example, "Guard 说：Halt" becomes "Halt".
        listOf("""^[\s\S]*?说[：:]""", """^[\s\S]*?:""").forEach { pattern ->
            content = content.replace(pattern.toRegex(), "")
        }

        // If no prefix matches, the original text comes back trimmed, so the result is never null,
        // only possibly empty.
        return content.trim()
    }

    /**
     * Builds a non-user NARRATION message with the ERROR subtype and a fresh random id.
     * parseAiResponse uses it, and it is public for other callers.
     */
    fun createErrorMessage(dollId: String, error: String): Message {
        // The arguments are positional id, dollId, content and isUser. The text is the error
        // prefixed with a warning sign and a space.
        return Message(UUID.randomUUID().toString(), dollId, "⚠️ $error", false, messageType = MessageType.NARRATION, messageSubtype = MessageSubtype.ERROR)
    }

    /**
     * 生成确认响应
     *
     * @param dollId 娃娃 ID
     * @param userInput 用户的原始输入
     * @return 确认响应内容和确认状态
     */
    suspend fun generateStartupConfirmation(
        dollId: String,
        userInput: String = ""
    ): StartupConfirmationResult = withContext(Dispatchers.IO) {

        // On any failure, a fixed Chinese invitation is returned in place of the generated one.
        try {
            val userKey = userPreferences.getUsername() ?: ""
            val password = userPreferences.getPassword() ?: ""
            // The raw user input is quoted inside the prompt, and the reply must be a JSON object
            // with a single "content" key.
            val confirmationPrompt = """
                你是一位热情洋溢的故事主持人。用户似乎表达了想要玩故事模式/角色扮演游戏的意图。

                用户输入："$userInput"

                请生成一段友好热情的回复，询问用户是否确认要开始故事冒险。要求：
                1. 语气亲切、有代入感
                2. 简要介绍一下故事模式是什么（冒险、角色扮演、剧情展开）
                3. 询问用户是否确认开始

                必须按以下JSON格式返回，不要有任何其他内容：
                {
                  "content": "你的回复内容，包含故事介绍和确认询问"
                }
            """.trimIndent()

            // Temperature 0.8 allows a warmer and more varied greeting than the intent checks use.
            val response = aiService.chat(
                DialogApiRequest(
                    model = MODEL,
                    messages = listOf(ChatMessage(role = "system", content = confirmationPrompt)),
                    temperature = 0.8,
                    responseFormat = ResponseFormat("json_object")
                ),
                userKey,
                password
            )

            val responseText = response.rawContent ?: response.content
            // There is no fence stripping here, so a fenced reply goes to the fallback text.
            val json = JSONObject(responseText)

            // getString throws when "content" is missing, which also leads to the fallback.
            // confirmed is false in both paths, so this method never marks the start as confirmed.
            StartupConfirmationResult(
                content = json.getString("content"),
                confirmed = false
            )
        } catch (e: Exception) {
            // The fallback message has the same shape as a real reply, so callers cannot tell the
            // two apart.
            Log.e(TAG, "生成启动确认失败", e)
            // 返回默认确认消息
            StartupConfirmationResult(
                content = "📖 看起来你想开始一场故事冒险！\n\n故事模式是一种角色扮演游戏，你将扮演一个角色，在由我主持的故事中展开冒险、做出选择、影响剧情走向。\n\n准备好开始你的传奇了吗？",
                confirmed = false
            )
        }
    }

    /**
     * 解析用户的自由文本偏好
     *
     * @param userInput 用户的原始输入
     * @return 解析后的结构化偏好
     */
    suspend fun parseStoryPreference(
        userInput: String
    ): ParsedPreferenceResult = withContext(Dispatchers.IO) {

        // On failure the raw input becomes the goal and summary, so later seed generation still
        // has something to work with.
        try {
            val userKey = userPreferences.getUsername() ?: ""
            val password = userPreferences.getPassword() ?: ""
            // The three worked examples steer the model toward the exact key names that are read
            // back below.
            val parsePrompt = """
                你是一位专业的故事主持人，擅长理解玩家的需求。

                用户表达了自己想要的冒险类型或故事偏好：
                "$userInput"

                请分析用户的输入，提取关键要素：
                1. 核心主题/题材（如：奇幻、科幻、武侠、恐怖、恋爱等）
                2. 主要目标/动机（如：击败恶龙、开后宫、探索未知、复仇、建立帝国等）
                3. 期望的氛围（如：轻松愉快、紧张刺激、悬疑惊悚、温馨治愈等）
                4. 关键元素（如：魔法、科技、怪兽、政治斗争、恋爱等）

                请按JSON格式返回：
                {
                  "genre": "主要题材",
                  "goal": "核心目标",
                  "atmosphere": "氛围风格",
                  "keyElements": ["关键元素1", "关键元素2"],
                  "summary": "一句话总结用户的偏好，用于生成故事",
                  "isValid": true/false,
                  "clarificationNeeded": "如果需要澄清用户意图，返回询问文本；否则返回空字符串"
                }

                示例1：
                用户输入："我想开后宫，收集各种美少女"
                返回：{
                  "genre": "恋爱喜剧",
                  "goal": "建立后宫，与多位女性角色发展关系",
                  "atmosphere": "轻松愉快",
                  "keyElements": ["恋爱", "后宫", "喜剧", "角色互动"],
                  "summary": "用户想要一个轻松愉快的恋爱冒险，主角目标是建立后宫，与多位女性角色发展浪漫关系",
                  "isValid": true,
                  "clarificationNeeded": ""
                }

                示例2：
                用户输入："击败恶龙，成为英雄"
                返回：{
                  "genre": "史诗奇幻",
                  "goal": "击败恶龙，成为英雄",
                  "atmosphere": "史诗壮阔",
                  "keyElements": ["恶龙", "英雄", "战斗", "传说"],
                  "summary": "用户想要一个史诗奇幻故事，主角目标是击败强大的恶龙，成为传说中的英雄",
                  "isValid": true,
                  "clarificationNeeded": ""
                }

                示例3：
                用户输入："种田养生，过平静生活"
                返回：{
                  "genre": "田园生活",
                  "goal": "经营农场/领地，享受平静生活",
                  "atmosphere": "温馨治愈",
                  "keyElements": ["种田", "经营", "生活模拟", "慢节奏"],
                  "summary": "用户想要一个温馨治愈的田园生活故事，主角目标是经营农场或领地，享受平静悠闲的生活",
                  "isValid": true,
                  "clarificationNeeded": ""
                }
            """.trimIndent()

            // The input is sent twice, once quoted inside the system prompt and again as a user
            // message.
            val response = aiService.chat(
                DialogApiRequest(
                    model = MODEL,
                    messages = listOf(
                        ChatMessage(role = "system", content = parsePrompt),
                        ChatMessage(role = "user", content = userInput)
                    ),
                    temperature = 0.7,
                    responseFormat = ResponseFormat("json_object")
                ),
                userKey,
                password
            )

            // No fence stripping is done, so a fenced reply leads to the fallback result.
            val responseText = response.rawContent ?: response.content
            val json = JSONObject(responseText)

            // A missing keyElements array gives an empty list. Each element is read with
            // getString, and a failure there drops the whole result into the catch.
            val keyElements = json.optJSONArray("keyElements")?.let { array ->
                List(array.length()) { i -> array.getString(i) }
            } ?: emptyList()

            // Each missing key has its own default: genre "未知", goal "探索未知", atmosphere "平衡",
            // summary equal to the raw input, and isValid true. A partial reply therefore still
            // counts as valid.
            ParsedPreferenceResult(
                genre = json.optString("genre", "未知"),
                goal = json.optString("goal", "探索未知"),
                atmosphere = json.optString("atmosphere", "平衡"),
                keyElements = keyElements,
                summary = json.optString("summary", userInput),
                isValid = json.optBoolean("isValid", true),
                clarificationNeeded = json.optString("clarificationNeeded", "")
            )
        } catch (e: Exception) {
            // The error path also sets isValid=true and an empty clarification, so callers go on
            // as if the input were fine.
            Log.e(TAG, "解析故事偏好失败", e)
            // 解析失败时使用原始输入作为摘要
            ParsedPreferenceResult(
                genre = "自定义",
                goal = userInput,
                atmosphere = "未知",
                keyElements = emptyList(),
                summary = userInput,
                isValid = true,
                clarificationNeeded = ""
            )
        }
    }

    /**
     * Holds the structured preference parsed from the model's reply, with one field per JSON key.
     * generateStorySeed reads every field except isValid and clarificationNeeded.
     */
    data class ParsedPreferenceResult(
        val genre: String,
        val goal: String,
        val atmosphere: String,
        val keyElements: List<String>,
        val summary: String,
        val isValid: Boolean,
        val clarificationNeeded: String
    )

    /**
     * 生成故事偏好选择
     * 用户确认开始后，显示几个有创意的选项供玩家选择
     */
    suspend fun generateStoryPreferences(
        dollId: String
    ): StoryPreferenceResult = withContext(Dispatchers.IO) {

        /**
         * On failure, a fixed list of four genre options is returned.
         */
        try {
            val userKey = userPreferences.getUsername() ?: ""
            val password = userPreferences.getPassword() ?: ""
            // The prompt asks for 3 to 4 styles but gets them back as one free-text "content"
            // value, not as a list.
            val preferencePrompt = """
                你是故事主持人。用户确认要开始故事冒险。

                请生成几个不同风格的故事选项供用户选择。要求：
                1. 提供3-4个不同风格的故事类型（如：史诗奇幻、悬疑推理、武侠江湖、科幻冒险等）
                2. 每个选项包含简短的风格描述
                3. 让用户选择或描述自己想要的风格

                必须按以下JSON格式返回，不要有任何其他内容：
                {
                  "content": "你的回复内容，包含故事选项"
                }
            """.trimIndent()

            // The dollId parameter plays no part in the request.
            val response = aiService.chat(
                DialogApiRequest(
                    model = MODEL,
                    messages = listOf(ChatMessage(role = "system", content = preferencePrompt)),
                    temperature = 0.8,
                    responseFormat = ResponseFormat("json_object")
                ),
                userKey,
                password
            )

            // No fence stripping is done here, so a fenced or non-JSON reply gives the fixed
            // options below.
            val responseText = response.rawContent ?: response.content
            val json = JSONObject(responseText)

            // getString throws when "content" is missing, which routes to the same fallback.
            StoryPreferenceResult(
                content = json.getString("content")
            )
        } catch (e: Exception) {
            // The fallback lists the same kinds of genres the prompt gives as examples.
            Log.e(TAG, "生成故事偏好失败", e)
            // 返回默认选项消息
            StoryPreferenceResult(
                content = """
                    太棒了！让我们开始这场冒险！
                    
                    你希望体验什么样的故事呢？
                    
                    🏰 史诗奇幻 - 剑与魔法的世界，英雄与恶龙的传说
                    🕵️ 悬疑推理 - 解开谜团，揭露真相的智力较量  
                    ⚔️ 武侠江湖 - 快意恩仇，仗剑天涯的江湖传说
                    🚀 科幻冒险 - 星际航行，探索未知的宇宙奥秘
                    
                    或者告诉我你想要的故事风格！
                """.trimIndent()
            )
        }
    }

    /**
     * Holds only the text shown to the player; the options are not split out into separate fields.
     */
    data class StoryPreferenceResult(
        val content: String
    )

    /**
     * Generate story seed based on user preference
     * Creates the "文案种子" for the selected story type
     * Supports optional parsed preference for better story generation
     */
    suspend fun generateStorySeed(
        dollId: String,
        userPreference: String,
        parsedPreference: ParsedPreferenceResult? = null
    ): StorySeedResult = withContext(Dispatchers.IO) {

        /**
         * On failure, a fixed fantasy opening is returned with empty worldBible and storyArc.
         */
        try {
            val userKey = userPreferences.getUsername() ?: ""
            val password = userPreferences.getPassword() ?: ""
            // With a parsed preference, the prompt lists genre, goal, atmosphere, elements and
            // summary. Without one, it only quotes the raw preference. Both versions ask for 200
            // to 300 characters in a single "content" key.
            val seedPrompt = if (parsedPreference != null) {
                """
                你是故事主持人。用户表达了以下故事偏好：

                原始输入："$userPreference"

                解析后的偏好：
                - 题材类型：${parsedPreference.genre}
                - 核心目标：${parsedPreference.goal}
                - 氛围风格：${parsedPreference.atmosphere}
                - 关键元素：${parsedPreference.keyElements.joinToString(", ")}
                - 偏好总结：${parsedPreference.summary}

                请根据以上信息生成一个引人入胜的故事种子（开场设定）。要求：
                1. 背景世界要符合题材类型（如：奇幻世界有魔法，科幻世界有高科技）
                2. 核心目标要在开场中有所暗示或铺垫
                3. 氛围要符合用户期望的风格
                4. 关键元素要在故事中自然融入
                5. 字数控制在200-300字左右

                必须按以下JSON格式返回，不要有任何其他内容：
                {
                  "content": "故事种子内容，包含故事背景和开场场景"
                }
                """.trimIndent()
            } else {
                """
                你是故事主持人。用户选择了以下故事偏好：
                "$userPreference"

                请为这个偏好生成一个引人入胜的故事种子（开场设定）。要求：
                1. 简要描述故事发生的背景世界
                2. 设定一个引人入胜的开场场景
                3. 暗示即将展开的冒险或冲突
                4. 营造氛围，让用户期待接下来的冒险
                5. 字数控制在200-300字左右

                必须按以下JSON格式返回，不要有任何其他内容：
                {
                  "content": "故事种子内容，包含故事背景和开场场景"
                }
                """.trimIndent()
            }

            // 0.85 is the highest temperature used in this class, which gives the most varied
            // openings.
            val response = aiService.chat(
                DialogApiRequest(
                    model = MODEL,
                    messages = listOf(ChatMessage(role = "system", content = seedPrompt)),
                    temperature = 0.85,
                    responseFormat = ResponseFormat("json_object")
                ),
                userKey,
                password
            )

            // No fence stripping is done here; a fenced reply falls through to the fixed opening.
            val responseText = response.rawContent ?: response.content
            val json = JSONObject(responseText)

            // Generate meta info based on parsed preference or user input
            val worldBible = if (parsedPreference != null) {
                """
                    题材：${parsedPreference.genre}
                    目标：${parsedPreference.goal}
                    氛围：${parsedPreference.atmosphere}
                    元素：${parsedPreference.keyElements.joinToString(", ")}
                """.trimIndent()
            } else ""
            // The arc is the parsed summary when one exists, and otherwise the raw preference
            // text. worldBible above is empty when there is no parsed preference.
            val storyArc = parsedPreference?.summary ?: userPreference

            // getString throws if "content" is missing, and the catch then discards the worldBible
            // and storyArc built above.
            StorySeedResult(
                content = json.getString("content"),
                worldBible = worldBible,
                storyArc = storyArc
            )
        } catch (e: Exception) {
            // Both worldBible and storyArc are empty in the fallback, so callers can detect it by
            // checking them.
            Log.e(TAG, "生成故事种子失败", e)
            // 返回默认种子消息
            StorySeedResult(
                content = """
                    📜 故事背景
                    一个充满魔法与奇迹的世界，古老的预言正在应验，新的英雄即将崛起...
                    
                    🎬 开场场景
                    你站在一座繁华城镇的入口，远处的山脉笼罩在神秘的薄雾中。命运的齿轮开始转动，你的冒险即将开始...
                    
                    准备好创造你的角色，踏入这个世界了吗？
                """.trimIndent(),
                worldBible = "",
                storyArc = ""
            )
        }
    }

    /**
     * content is shown to the player. worldBible and storyArc are derived here from the
     * preference, not from the model's reply.
     */
    data class StorySeedResult(
        val content: String,
        val worldBible: String,
        val storyArc: String
    )

    // ==================== 扮演意图检测 ====================

    /**
     * 检测用户是否想要开始故事模式
     * 使用严格的布尔查询来区分意图
     */
    suspend fun checkStoryIntent(userMessage: String): Boolean = withContext(Dispatchers.IO) {
        /**
         * Any failure returns false, so story mode is never entered on an error.
         */
        try {
            val userKey = userPreferences.getUsername() ?: ""
            val password = userPreferences.getPassword() ?: ""

            // This is the only call here that uses the utility model, with temperature 0.1 and
            // plain-text output, to keep the one-word answer stable.
            val response = aiService.chat(
                DialogApiRequest(
                    model = "category:utility",
                    messages = listOf(
                        ChatMessage("system", """你是一个意图检测器。你的任务是判断用户是否想开始或正在进行角色扮演冒险故事。

重要区分：
- "YES" = 用户表达了想开始冒险/玩游戏/角色扮演的意愿（如"来玩个故事吧"、"好无聊想冒险"、"开始跑团吧"）
- "NO" = 用户只是询问、了解、讨论或科普相关内容（如"介绍一下跑团是什么"、"DND怎么玩"、"写一份关于桌游的文档"）

只回复一个单词：YES 或 NO。不要回复其他任何内容。"""),
                        ChatMessage("user", userMessage)
                    ),
                    temperature = 0.1,
                    responseFormat = ResponseFormat("text")
                ),
                userKey,
                password
            )

            // The reply is trimmed and uppercased, so "yes" and " Yes." both count as containing
            // YES.
            val result = (response.rawContent ?: response.content).trim().uppercase()
            // 仅当明确返回"YES"并排除"NO"的可能性时才返回 true
            result.contains("YES") && !result.contains("NO")
        } catch (e: Exception) {
            // 安全起见：检测失败时不进入故事模式
            Log.w(TAG, "故事意图检测失败，安全起见拒绝: " + e.message)
            // The failure is logged at warning level with only the message, and the result is "no
            // intent".
            false
        }
    }

    /**
     * TAG names the log source, and MODEL is the model used by every direct chat call here except
     * checkStoryIntent's.
     */
    companion object {
        private const val TAG = "DndAiService"
        private const val MODEL = "category:narrative"

        /**
         * 剥离 JSON 响应周围的 markdown 代码块。
         * 处理 ```json ... ``` 和 ``` ... ``` 模式。
         */
        fun stripMarkdownCodeFences(text: String): String {
            // Trimming first lets the start and end anchors reach the fences when there is
            // whitespace around them. For example, "  ```json\n{\"a\":1}\n```  " becomes {"a":1}.
            // Fences in the middle of the text are left alone.
            var result = text.trim()
            // 剥离起始 ```json 或 ```
            result = result.replace(Regex("^```(?:json)?\\s*\\n?"), "")
            // 剥离结束 ```
            result = result.replace(Regex("\\n?```\\s*$"), "")
            // The final trim removes whitespace left inside the fences. Text without fences comes
            // back only trimmed.
            return result.trim()
        }
    }

    /**
     * DND 意图检测结果
     */
    data class DndIntentResult(
        val hasIntent: Boolean,
        val confidence: String,
        val suggestedResponse: String
    )

    /**
     * 用户开始启动确认的结果
     */
    data class StartupConfirmationResult(
        val content: String,
        val confirmed: Boolean
    )
}

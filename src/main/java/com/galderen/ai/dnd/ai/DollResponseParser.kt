/*
 * Splits an AI reply into narration and doll dialogue using two regexes: text inside full-width
 * parentheses counts as action and text inside ASCII double quotes counts as speech. parse removes
 * both kinds of span, then rebuilds narration as the leftover text followed by each action
 * re-wrapped in parentheses. The prompt fragment asks the model for this same format.
 */
package com.galderen.ai.dnd.ai

/**
 * 解析AI响应中的人偶行为描述。
 * 人偶的动作描述用全角括号包裹：（动作描述）
 * 人偶的对话用英文双引号包裹："对话"
 *
 * 解析后，动作描述与其余文本合并为旁白文本，
 * 对话合并为人偶的对话文本。
 */
object DollResponseParser {

    /**
     * Captures up to the first closing full-width parenthesis, so nested parentheses are not
     * paired and an unclosed one stays in the plain text.
     */
    private val parenActionRegex = Regex("""（([^）]*)）""")
    private val quoteDialogueRegex = Regex(""""([^"]*)"""")

    data class ParsedResponse(
        /** 旁白/动作描述 */
        val narrationText: String?,
        /** 人偶对话 */
        val dialogueText: String?,
        /** 是否包含动作描述 */
        val hasNarration: Boolean,
        /** 是否包含对话 */
        val hasDialogue: Boolean
    )

    /**
     * 解析AI回复文本，分离动作描述和对话
     */
    fun parse(text: String): ParsedResponse {
        // 匹配全角括号内的内容作为动作描述
        val actions = parenActionRegex.findAll(text).map { it.groupValues[1] }.toList()

        // 匹配英文双引号内的内容作为对话
        val dialogues = quoteDialogueRegex.findAll(text).map { it.groupValues[1] }.toList()

        // 移除动作描述和对话后的纯文本
        val plainText = quoteDialogueRegex.replace(parenActionRegex.replace(text, ""), "").trim()

        // A reply with no actions but some stray text still counts as narration.
        val hasNarration = actions.isNotEmpty() || plainText.isNotBlank()
        val hasDialogue = dialogues.isNotEmpty()

        val narrationText = if (hasNarration) {
            buildString {
                if (plainText.isNotBlank()) {
                    appendLine(plainText)
                }
                for (action in actions) {
                    appendLine("（$action）")
                }
            }.trim()
        } else {
            null
        }

        // For 他笑了。（点头）"好" "走吧", narration is 他笑了。 and （点头） on separate lines, and dialogue is 好
        // 走吧.
        val dialogueText = if (hasDialogue) dialogues.joinToString(" ") else null

        return ParsedResponse(
            narrationText = narrationText,
            dialogueText = dialogueText,
            hasNarration = hasNarration,
            hasDialogue = hasDialogue
        )
    }

    /** 提取人偶动作描述 */
    fun extractAction(text: String): String? {
        val match = parenActionRegex.find(text)
        // Only the first match is returned, and empty parentheses give an empty string rather than
        // null.
        return match?.groupValues?.get(1)
    }

    /** 提取人偶对话 */
    fun extractDialogue(text: String): String? {
        val match = quoteDialogueRegex.find(text)
        return match?.groupValues?.get(1)
    }

    /**
     * 构建人偶回复格式的系统提示片段
     */
    fun buildDollResponseFormatInPrompt(): String = """
            |## 人偶行为输出格式
            |
            |当人偶在故事中行动时，请使用以下格式：
            |- 动作描述使用中文括号：（动作内容）
            |- 对话使用英文双引号："对话内容"
            |
            |示例：
            |柔柔紧张地握紧法杖。（小心翼翼地移动到李雷身后，手心冒汗）"李雷，小心前面！我能感觉到那里有危险的气息。"
            |
            |规则：
            |- 动作描述和对话都可以包含在同一段文字中
            |- 动作描述会被渲染为旁白气泡
            |- 对话内容会被渲染为人偶对话气泡
            """.trimMargin()
}

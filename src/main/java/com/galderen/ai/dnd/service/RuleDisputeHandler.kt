/*
 * Decides whether a requested spell cast or turn action is allowed and, when it is not, builds a
 * rejection payload and a prompt text around it. A check method returns a DisputeResult. A
 * rejected result goes through buildRejectionJson, and that string is wrapped by
 * buildRejectionPromptMessage. The object's only state is a shared Gson instance.
 */
package com.galderen.ai.dnd.service

import com.google.gson.Gson
import com.galderen.ai.data.local.entity.DndCharacter
import org.json.JSONObject

/**
 * DND 规则拒绝处理器
 *
 * 当客户端规则引擎判定 LLM 的操作非法时（如法术位不足），
 * 生成拒绝 JSON 并转换为 prompt，让 LLM 告诉用户"不行，因为..."
 */
object RuleDisputeHandler {

    private val gson = Gson()

    /**
     * Outcome of a check; a passing result leaves reason, details and requestedAction as empty
     * strings, so only rejected results carry useful text.
     */
    data class DisputeResult(
        val rejected: Boolean,
        val reason: String = "",
        val details: String = "",
        val requestedAction: String = ""
    )

    /**
     * 检查法术施放是否合法
     */
    fun checkSpellCast(
        character: DndCharacter,
        spellLevel: Int,
        spellName: String
    ): DisputeResult {
        // spellLevel is used only in the requestedAction text; the pass or fail decision rests on
        // MP alone.
        val validation = validateSpellCast(character, spellLevel)
        if (!validation.valid) {
            return DisputeResult(
                rejected = true,
                reason = "法术位不足",
                details = validation.reason,
                requestedAction = "施放${spellName}(${spellLevel}环)"
            )
        }
        return DisputeResult(rejected = false)
    }

    /**
     * 检查动作是否可用
     */
    fun checkActionAvailability(
        actionUsed: Boolean,
        actionDescription: String
    ): DisputeResult {
        // A single flag decides the outcome, so the caller must track whether the turn's action is
        // spent.
        if (actionUsed) {
            return DisputeResult(
                rejected = true,
                reason = "动作已使用",
                details = "本回合已经没有可用的动作",
                requestedAction = actionDescription
            )
        }
        return DisputeResult(rejected = false)
    }

    /**
     * 构建拒绝 JSON
     */
    fun buildRejectionJson(result: DisputeResult): String {
        // mapOf keeps insertion order, so the JSON keys appear as type, reason, details,
        // requestedAction, with type fixed to action_rejected.
        return gson.toJson(mapOf(
            "type" to "action_rejected",
            "reason" to result.reason,
            "details" to result.details,
            "requestedAction" to result.requestedAction
        ))
    }

    /**
     * 将拒绝 JSON 转换为 prompt
     */
    fun buildRejectionPromptMessage(rejectionJson: String): String {
        // The JSON is embedded on one line, so trimIndent strips the shared indentation from every
        // line.
        return """
        ## 行动被拒绝
        
        你刚才提出的行动被客户端规则引擎拒绝。请根据以下信息调整叙事：
        
        $rejectionJson
        
        请自然地通过叙事和对话向玩家说明为什么这个行动无法执行，
        然后提示玩家可以选择其他行动。
        """.trimIndent()
    }

    private fun validateSpellCast(character: DndCharacter, spellLevel: Int): SpellValidationResult {
        val spellcasting = character.spellcastingJson
        // A null or blank spellcasting field rejects at once, before any parsing.
        if (spellcasting.isNullOrBlank()) {
            return SpellValidationResult(false, "角色没有施法能力")
        }

        return try {
            // Malformed JSON throws here and is turned into a rejection by the catch below.
            val obj = JSONObject(spellcasting)
            val mpCost = obj.optInt("mpCost", 0)
            // The cast passes when current MP covers mpCost; a missing or zero mpCost costs
            // nothing. For example, mpCost 5 with mpCurrent 5 is valid, but mpCurrent 4 is not.
            if (character.mpCurrent >= mpCost) {
                SpellValidationResult(true, "魔力: ${character.mpCurrent}/${character.mpMax}")
            } else {
                SpellValidationResult(false, "魔力不足 (${character.mpCurrent}/${character.mpMax})")
            }
        } catch (e: Exception) {
            SpellValidationResult(false, "无法读取法术数据")
        }
    }

    /**
     * checkSpellCast copies reason into details when valid is false.
     */
    data class SpellValidationResult(
        val valid: Boolean,
        val reason: String
    )
}

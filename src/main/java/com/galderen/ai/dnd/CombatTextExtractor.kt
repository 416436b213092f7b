package com.galderen.ai.dnd

/**
 * 规则式 HP 解析器
 *
 * 对 AI 叙事文字中的 HP 变化进行确定性提取。
 *
 * 格式示例：
 *   "狼兽人受到 8 点伤害" → hpChange=-8
 *   "冒险者生命值：45/50" → hpChange=0, currentHp=45, maxHp=50
 *   "术士恢复 5 点生命值" → hpChange=+5
 */
object CombatTextExtractor {

    data class ExtractedDelta(
        val actorName: String,
        val hpChange: Int,          // 正=回复, 负=伤害, 0=绝对值赋值
        val currentHp: Int?,        // 当前HP（如有）
        val maxHp: Int?             // 最大HP（如有）
    )

    /**
     * 从完整叙事文本中提取所有角色的 HP 变化
     * @param narrativeText AI 的完整回复
     * @param allActorNames 所有行动者的名单
     */
    fun extractDeltas(narrativeText: String, allActorNames: List<String>): List<ExtractedDelta> {
        val results = mutableListOf<ExtractedDelta>()

        /**
         * Each name yields at most one delta, in allActorNames order. Names with no match are left
         * out, so an empty list means nothing was found.
         */
        for (name in allActorNames) {
            extractForActor(narrativeText, name)?.let { results.add(it) }
        }

        return results
    }

    private fun extractForActor(text: String, actorName: String): ExtractedDelta? {
        // Escaping makes names containing regex metacharacters, such as parentheses, match
        // literally.
        val escaped = Regex.escape(actorName)

        // ── 模式 0：标准格式 "X受到 N 点伤害...剩余 M / T HP" / "剩余M/T生命"（最高优先级）──
        // 注意：'点' 可省略，且与 'HP/生命' 之间允许空白
        val standardDmg = Regex("${escaped}\\s*受到\\s*(\\d+)\\s*点\\s*伤害.*?剩余\\s*(\\d+)\\s*/\\s*(\\d+)\\s*(?:点)?\\s*(?:HP|生命)").find(text)
        // Patterns are tried in order and the first hit wins. This one must come before pattern 1,
        // which matches the same text but drops the remaining HP. Only the first occurrence
        // counts, and '.*?' stops at a line break.
        if (standardDmg != null) {
            // A digit run beyond Int range makes toInt() throw NumberFormatException.
            val damage = standardDmg.groupValues[1].toInt()
            val current = standardDmg.groupValues[2].toInt()
            val max = standardDmg.groupValues[3].toInt()
            // "狼兽人受到 8 点伤害，剩余 12/20 HP" gives hpChange -8, currentHp 12, maxHp 20.
            return ExtractedDelta(actorName, -damage, current, max)
        }

        // ── 模式 1："X 受到 N 点伤害" → 只知道扣多少，不知道绝对值 ──
        val simpleDamage = Regex("${escaped}\\s*受到\\s*(\\d+)\\s*点\\s*伤害").find(text)
        if (simpleDamage != null) {
            val damage = simpleDamage.groupValues[1].toInt()
            return ExtractedDelta(actorName, -damage, null, null)
        }

        // ── 模式 2："对 X 造成 N 点伤害" → 目标扣血 ──
        val enemyDamage = Regex("对\\s*${escaped}\\s*造成\\s*(\\d+)\\s*点\\s*伤害").find(text)
        if (enemyDamage != null) {
            val damage = enemyDamage.groupValues[1].toInt()
            return ExtractedDelta(actorName, -damage, null, null)
        }

        // ── 模式 3："X 恢复 N 点生命值" → 治疗 ──
        val healed = Regex("${escaped}\\s*恢复\\s*(\\d+)\\s*点\\s*生命值").find(text)
        if (healed != null) {
            val healing = healed.groupValues[1].toInt()
            return ExtractedDelta(actorName, healing, null, null)
        }

        // ── 模式 4："X：N/M HP" → 绝对值赋值 ──
        val absoluteHp = Regex("${escaped}\\s*[：:]\\s*(\\d+)\\s*/\\s*(\\d+)\\s*(?:点)?\\s*(?:HP|生命)").find(text)
        if (absoluteHp != null) {
            val current = absoluteHp.groupValues[1].toInt()
            val max = absoluteHp.groupValues[2].toInt()
            return ExtractedDelta(actorName, 0, current, max)
        }

        // ── 模式 5："X....(生命: N/M)" → 宽松匹配 ──
        val loosePattern = Regex("${escaped}.*?\\(?(?:剩余|HP|生命|hp).*?(\\d+)\\s*/\\s*(\\d+)").find(text)
        if (loosePattern != null) {
            val current = loosePattern.groupValues[1].toInt()
            val max = loosePattern.groupValues[2].toInt()
            return ExtractedDelta(actorName, 0, current, max)
        }

        return null
    }
}

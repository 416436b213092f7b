/*
 * Sorts player input into question, action or narrative using fixed word lists. detect trims the
 * input and tests question markers first, checking sentence endings and then keywords. It then
 * tests action markers, checking prefixes and then keywords. If nothing matches, it falls back to
 * narrative. Matching is plain prefix, suffix and substring, so input that fits several intents is
 * settled only by this check order.
 */
package com.galderen.ai.dnd

/**
 * 玩家输入意图识别器 —— 区分**问题**、**动作**和**叙事描写**。
 */
object IntentDetector {

    /** 玩家输入意图类型 */
    enum class Intent {
        /** 提问：规则解释 / 能力询问 / 信息查询 */
        QUESTION,
        /** 动作：主动使用道具、能力、执行动作 */
        ACTION,
        /** 叙事描写：陈述性描述、感受表达、非主动行动 */
        NARRATIVE
    }

    /** 疑问标记词（出现即视为提问） */
    private val questionKeywords = listOf(
        "是什么", "怎么样", "如何", "能做什么", "有什么用",
        "规则是", "解释", "说明", "介绍", "什么叫", "什么是"
    )

    /** 疑问句尾标记 */
    private val questionEndings = listOf("吗", "呢", "？", "?", "吧")

    /** 主动行动前缀 */
    private val actionPrefixes = listOf(
        "我用", "使用", "释放", "施展", "发动", "投掷", "扔出", "进行",
        "我要", "我想", "我准备", "我来", "让我"
    )

    /** 主动行动关键词 */
    private val actionKeywords = listOf(
        // 战斗 / 交互
        "攻击", "砍", "刺", "劈", "砸", "射", "射击", "挥动",
        // 物品使用
        "喝", "吃", "服用", "拔出", "收起", "装备",
        // 物品状态变更
        "丢掉", "丢弃", "扔了", "扔下", "抛弃",
        // 拾取
        "捡起", "拾取", "拿起", "捡回", "获得"
    )

    /**
     * 识别玩家输入意图。
     *
     * 优先级：QUESTION > ACTION > NARRATIVE。
     */
    fun detect(input: String): Intent {
        // Trimming lets endsWith and startsWith see the real first and last characters; empty
        // input matches no list and yields NARRATIVE.
        val t = input.trim()

        // ── 第一关：疑问句标志 ──
        if (isQuestion(t)) return Intent.QUESTION

        // ── 第二关：行动意图 ──
        if (isAction(t)) return Intent.ACTION

        // ── 默认：叙事性描写（陈述、感受、非主动行为） ──
        return Intent.NARRATIVE
    }

    /**
     * A question ending wins over everything, so "我要喝药吗" is QUESTION despite its action prefix.
     */
    private fun isQuestion(input: String): Boolean {
        // 以问号（中英文）或疑问句尾词结尾
        if (questionEndings.any { input.endsWith(it) }) return true
        // 包含疑问关键词
        return questionKeywords.any { input.contains(it) }
    }

    /**
     * Keywords match as substrings, so "他很开心地吃饭" contains "吃" and counts as ACTION.
     */
    private fun isAction(input: String): Boolean {
        // 以主动行动前缀开头
        if (actionPrefixes.any { input.startsWith(it) }) return true
        // 包含主动行动关键词
        return actionKeywords.any { input.contains(it) }
    }
}

/*
 * Finds story-bible text related to a player's query by plain substring matching against the
 * StoryBible that StoryBibleManager returns, with no network or vector store. The query is cut
 * into lowercase keywords. Each bible section (world description, lore, factions, main plot,
 * chapters, unresolved plots, player character, NPCs) becomes a text fragment scored by how many
 * keywords it contains. The top fragments are formatted into one block. With no keywords, no hits
 * or any exception, the manager's short bible summary is returned instead.
 */
package com.galderen.ai.dnd.ai

import com.google.gson.Gson
import com.galderen.ai.dnd.data.StoryBible
import com.galderen.ai.dnd.service.StoryBibleManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 基于关键词匹配的"故事书语义检索"实现
 *
 * 工作流程：
 * 1. 将玩家当前行动按空白和标点分割，提取关键词
 * 2. 在角色图鉴、世界观、章节摘要中搜索包含关键词的片段
 * 3. 返回最相关的片段（最多 MAX_RESULTS 条，每条截断到 MAX_FRAGMENT_LENGTH）
 *
 * 优势：
 * - 无需网络请求，无需 Embedding API Key
 * - 无需额外向量数据库，直接从内存结构搜索
 * - 对于角色名、地点名等高频词，命中率高
 *
 * 局限：
 * - 无语义理解（如"战斗"和"冲突"无法互相匹配）
 * - 依赖玩家行动中明确出现的关键词
 */
class StoryBibleKeywordRetriever(
    private val storyBibleManager: StoryBibleManager
) : StoryBibleRetriever {

    private val gson = Gson()

    /**
     * Runs on Dispatchers.IO, so the bible load and scan stay off the caller's thread.
     */
    override suspend fun retrieveRelevantBibleContext(
        storyId: String,
        userQuery: String
    ): String = withContext(Dispatchers.IO) {
        try {
            // Any exception from loading or scanning is caught below and falls back to the
            // summary.
            val storyBible = storyBibleManager.getStoryBible(storyId)

            // 提取查询关键词（2-10 字的词组，过滤纯数字和空白）
            val keywords = extractQueryKeywords(userQuery)
            if (keywords.isEmpty()) {
                // 无关键词时返回简短摘要
                return@withContext storyBibleManager.generateBibleSummary(storyId)
            }

            val fragments = mutableListOf<BibleFragment>()

            // 搜索各来源，收集命中片段
            collectFragments(storyBible, keywords, fragments)

            if (fragments.isEmpty()) {
                // 无匹配时返回简短摘要
                return@withContext storyBibleManager.generateBibleSummary(storyId)
            }

            // 按得分降序，取前 MAX_RESULTS 个
            fragments.sortByDescending { it.score }
            // Kotlin's sort is stable, so equal scores keep collection order, with world
            // description first and NPCs last; of six hits only the five highest are kept.
            val selected = fragments.take(MAX_RESULTS)

            buildString {
                appendLine("=== 故事书相关片段（基于查询检索） ===")
                appendLine()
                selected.forEach { frag ->
                    appendLine(frag.label)
                    // Only the content is cut to 200 characters; the label is printed whole.
                    appendLine(frag.content.take(MAX_FRAGMENT_LENGTH))
                    appendLine()
                }
            }
        } catch (e: Exception) {
            // 任一步骤失败时退回简短摘要
            storyBibleManager.generateBibleSummary(storyId)
        }
    }

    /**
     * Splits on whitespace, the listed full-width punctuation and straight quotes, but not on
     * ASCII commas or periods. For example, "攻击 哥布林 42" gives ["攻击", "哥布林"], because the all-digit
     * "42" is dropped. A run of Chinese text with no separator stays one token, and tokens over 10
     * characters are discarded.
     */
    private fun extractQueryKeywords(query: String): List<String> {
        return query
            .split(Regex("[\\s，。！？、；：\"\"''（）【】《》]+"))
            .filter { it.length in 2..10 }
            .filter { !it.all { c -> c.isDigit() } }
            .map { it.lowercase() }
            .distinct()
    }

    /**
     * Counts distinct keywords present, not occurrences: with keywords ["goblin", "cave"], a text
     * mentioning goblin twice and no cave scores 1.
     */
    private fun matchScore(text: String, keywords: List<String>): Int {
        val lowerText = text.lowercase()
        return keywords.count { lowerText.contains(it) }
    }

    /**
     * Each fragment is scored on the exact text later shown, apart from the 200-character cut, and
     * only fragments with a score above 0 are added.
     */
    private fun collectFragments(
        storyBible: StoryBible,
        keywords: List<String>,
        fragments: MutableList<BibleFragment>
    ) {
        val wb = storyBible.worldBible
        val arc = storyBible.storyArc
        val cc = storyBible.characterCompendium

        // 世界观描述
        val wbScore = matchScore(wb.worldDescription, keywords)
        if (wbScore > 0) {
            fragments.add(BibleFragment("[世界观描述]", wb.worldDescription, wbScore))
        }

        // 重要传说
        wb.importantLore.forEach { lore ->
            val score = matchScore(lore, keywords)
            if (score > 0) fragments.add(BibleFragment("[重要传说]", lore, score))
        }

        // 势力
        wb.majorFactions.forEach { faction ->
            val text = "势力【${faction.name}】：${faction.description}"
            val score = matchScore(text, keywords)
            if (score > 0) fragments.add(BibleFragment("[势力]", text, score))
        }

        // 故事主线
        val plotScore = matchScore(arc.mainPlot, keywords)
        if (plotScore > 0) {
            fragments.add(BibleFragment("[故事主线]", arc.mainPlot, plotScore))
        }

        // 章节摘要
        arc.chapters.forEach { chapter ->
            val text = buildString {
                append("${chapter.chapterRange}: ${chapter.summary}")
                if (chapter.keyEvents.isNotEmpty()) {
                    append(" | 关键事件: ${chapter.keyEvents.joinToString("、")}")
                }
            }
            val score = matchScore(text, keywords)
            if (score > 0) {
                fragments.add(BibleFragment("[章节: ${chapter.chapterRange}]", text, score))
            }
        }

        // 未解决情节
        arc.unresolvedPlots.forEach { plot ->
            val score = matchScore(plot, keywords)
            // The +1 bonus means a one-keyword hit here scores 2 and outranks a one-keyword hit in
            // the world, lore, faction, plot, chapter or player sections.
            if (score > 0) fragments.add(BibleFragment("[未解决的剧情线]", plot, score + 1)) // 优先级+1
        }

        // 角色图鉴
        if (cc != null) {
            cc.playerCharacter?.let { pc ->
                val text = "角色【${pc.name}】：${pc.race} ${pc.characterClass}，背景：${pc.background}"
                val score = matchScore(text, keywords)
                if (score > 0) fragments.add(BibleFragment("[玩家角色]", text, score))
            }
            cc.npcs.forEach { npc ->
                val text = buildString {
                    append("NPC【${npc.name}】：${npc.race} ${npc.occupation}")
                    // Only the first 60 characters of the description take part in matching, so
                    // keywords appearing later in it do not count.
                    if (npc.description.isNotEmpty()) append(" | ${npc.description.take(60)}")
                    if (npc.attitude.isNotEmpty()) append(" | 态度：${npc.attitude}")
                }
                val score = matchScore(text, keywords)
                if (score > 0) fragments.add(BibleFragment("[NPC]", text, score + 1)) // NPC 优先级+1
            }
        }
    }

    /**
     * score is the keyword count plus any section bonus, and label is the bracketed heading
     * printed above content.
     */
    private data class BibleFragment(
        val label: String,
        val content: String,
        val score: Int
    )

    companion object {
        private const val MAX_RESULTS = 5
        private const val MAX_FRAGMENT_LENGTH = 200
    }
}

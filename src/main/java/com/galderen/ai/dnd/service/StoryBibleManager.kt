/*
 * Keeps a per-story knowledge base as two JSON columns on the story record, one for the world
 * bible and one for the story arc, and rebuilds a StoryBible from them on every read. Each change
 * is a read-modify-write: getStoryBible parses the columns, a caller lambda changes one part, and
 * updateStoryBible writes both parts back through the repository. Adding a chapter also folds the
 * oldest chapters into one summary once the list grows too long. Adding a chapter, faction or lore
 * also sends a text entry to the hybrid retriever when one has been injected.
 */
package com.galderen.ai.dnd.service

import com.google.gson.Gson
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.repository.DndStoryRepository
import com.galderen.ai.dnd.ai.HybridStoryBibleRetriever
import com.galderen.ai.dnd.data.ChapterSummary
import com.galderen.ai.dnd.data.CharacterCompendium
import com.galderen.ai.dnd.data.FactionInfo
import com.galderen.ai.dnd.data.PlayerCharacterInfo
import com.galderen.ai.dnd.data.StoryArc
import com.galderen.ai.dnd.data.StoryBible
import com.galderen.ai.dnd.data.WorldBible
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 剧情知识库管理器
 *
 * 管理故事的长期记忆（Story Bible），包括：
 * - 世界观信息（主要势力、重要传说）
 * - 剧情主线（主线情节、章节摘要、伏笔、未解决剧情、转折）
 * - 角色图鉴（主角信息）
 *
 * Story Bible 保存到 DndStory 实体中，
 * 并可选向量化存储到 HybridStoryBibleRetriever
 */
@Singleton
class StoryBibleManager @Inject constructor(
    private val storyRepository: DndStoryRepository
) {
    companion object {
        private const val TAG = "StoryBibleManager"
        /**
         * Chapter list cap used by addChapterSummary: when an 11th chapter arrives, the oldest 2
         * are merged into one entry, so 1 merged plus 9 recent gives 10 again.
         */
        private const val MAX_CHAPTERS = 10  // 超过此数量自动压缩最早的章节
    }

    /** 懒注入 HybridStoryBibleRetriever */
    @Inject lateinit var hybridRetrieverLazy: dagger.Lazy<HybridStoryBibleRetriever>
    /**
     * Returns null when field injection has not set the lazy handle, and callers then skip
     * vectorization without error.
     */
    private fun getHybridRetriever(): HybridStoryBibleRetriever? =
        if (::hybridRetrieverLazy.isInitialized) hybridRetrieverLazy.get() else null

    /**
     * One Gson instance serves every parse and serialization in this class.
     */
    private val gson = Gson()

    /**
     * 获取故事的 Story Bible
     */
    suspend fun getStoryBible(storyId: String): StoryBible = withContext(Dispatchers.IO) {
        val story = storyRepository.getStoryById(storyId)
        return@withContext parseStoryBible(story)
    }

    /**
     * 解析 DndStory 中的 JSON 字段为 StoryBible
     */
    private fun parseStoryBible(story: DndStory?): StoryBible {
        // A missing story yields an all-default bible instead of an error.
        if (story == null) return StoryBible()

        // A null column and unparseable JSON both fall back to a default WorldBible, so a corrupt
        // column is not reported to the caller.
        val worldBible = try {
            story.worldBibleJson?.let {
                gson.fromJson(it, WorldBible::class.java)
            } ?: WorldBible()
        } catch (_: Exception) {
            WorldBible()
        }

        val storyArc = try {
            story.storyArcJson?.let {
                gson.fromJson(it, StoryArc::class.java)
            } ?: StoryArc()
        } catch (_: Exception) {
            StoryArc()
        }

        return StoryBible(worldBible = worldBible, storyArc = storyArc)
    }

    /**
     * 初始化 Story Bible
     * 从角色信息和已有的 JSON 中构建初始知识库
     */
    suspend fun initializeStoryBible(
        storyId: String,
        storyPreference: String,
        playerCharacter: DndCharacter,
        existingWorldBibleJson: String? = null,
        existingStoryArcJson: String? = null
    ) = withContext(Dispatchers.IO) {
        // If the story does not exist, nothing is built or saved and the call returns normally.
        val story = storyRepository.getStoryById(storyId) ?: return@withContext

        // 构建初始 WorldBible（解析失败或为空时使用默认值）
        val worldBible = existingWorldBibleJson?.let {
            // Parse failure becomes null so the elvis default below applies; Gson also returns
            // null for empty input, which falls to the same default.
            try {
                gson.fromJson(it, WorldBible::class.java)
            } catch (_: Exception) {
                null
            }
        } ?: WorldBible(
            worldDescription = "D&D 第五版标准奇幻世界观",
            importantLore = listOf("故事开始于${playerCharacter.currentLocation ?: "一个神秘的地方"}")
        )

        // 构建初始 StoryArc（解析失败或为空时使用默认值）
        val storyArc = existingStoryArcJson?.let {
            try {
                gson.fromJson(it, StoryArc::class.java)
            } catch (_: Exception) {
                null
            }
        } ?: StoryArc(
            playerCharacter.activeQuestsJson ?: "探索世界",
            "第一章：开始",
            chapters = listOf(
                ChapterSummary(
                    chapterRange = "第1章",
                    summary = "${playerCharacter.name}开始了冒险",
                    keyEvents = listOf("角色创建", "设定目标: ${story.playerGoal ?: "探索世界"}"),
                    characterDevelopment = "${playerCharacter.name}准备开始冒险"
                )
            )
        )

        // 构建初始角色图鉴
        val compendium = CharacterCompendium(
            playerCharacter = PlayerCharacterInfo(
                playerCharacter.name,
                playerCharacter.race,
                playerCharacter.characterClass,
                playerCharacter.background ?: "",
                backstory = playerCharacter.backstory ?: "",
                currentStatus = "准备开始冒险"
            )
        )

        // Only the world bible and story arc of this object are serialized by updateStoryBible;
        // the compendium is not written to either column.
        val storyBible = StoryBible(worldBible, storyArc, compendium)

        // 保存到数据库
        updateStoryBible(storyId, storyBible)
    }

    /**
     * 更新 Story Bible
     */
    suspend fun updateStoryBible(storyId: String, storyBible: StoryBible) {
        // The story is re-read here, so copy keeps every other field as it is in the database at
        // this moment.
        withContext(Dispatchers.IO) {
            val story = storyRepository.getStoryById(storyId) ?: return@withContext

            val updatedStory = story.copy(
                worldBibleJson = gson.toJson(storyBible.worldBible),
                storyArcJson = gson.toJson(storyBible.storyArc)
            )
            storyRepository.updateStory(updatedStory)
        }
    }

    /**
     * 更新 WorldBible
     */
    suspend fun updateWorldBible(storyId: String, update: (WorldBible) -> WorldBible) {
        // The update lambda runs between a fresh read and the write, so it should return a
        // modified copy rather than rely on state captured earlier.
        withContext(Dispatchers.IO) {
            val current = getStoryBible(storyId)
            val updated = update(current.worldBible)
            updateStoryBible(storyId, current.copy(worldBible = updated))
        }
    }

    /**
     * 更新 StoryArc
     */
    suspend fun updateStoryArc(storyId: String, update: (StoryArc) -> StoryArc) {
        withContext(Dispatchers.IO) {
            val current = getStoryBible(storyId)
            val updated = update(current.storyArc)
            updateStoryBible(storyId, current.copy(storyArc = updated))
        }
    }

    /**
     * 添加章节摘要
     * 会自动压缩早期章节（只保留摘要）
     */
    suspend fun addChapterSummary(
        storyId: String,
        chapterRange: String,
        summary: String,
        keyEvents: List<String>,
        characterDevelopment: String
    ) = withContext(Dispatchers.IO) {
        // Persists the new chapter first, then vectorizes it; the entry id is derived from
        // chapterRange's hash, so repeating a range produces the same id.
        updateStoryArc(storyId) { arc ->
            val newChapter = ChapterSummary(
                chapterRange = chapterRange,
                summary = summary,
                keyEvents = keyEvents,
                characterDevelopment = characterDevelopment
            )
            // Duplicates are not checked; a repeated chapterRange is appended as another entry.
            var chapters = arc.chapters + newChapter

            // 自动压缩：超过上限时，合并最早的几个章节
            if (chapters.size > MAX_CHAPTERS) {
                // With 11 chapters, dropLast(9) leaves the first 2 to merge. On the next add, the
                // earlier merged entry is the first of the pair, so the range grows to "A ~ B ~
                // C".
                val toCompress = chapters.dropLast(MAX_CHAPTERS - 1)
                val compressedRange = "${toCompress.first().chapterRange} ~ ${toCompress.last().chapterRange}"
                // Each summary is cut to 80 characters before joining, and a merged summary that
                // is merged again gets the prefix a second time.
                val compressedSummary = "早期冒险（已压缩）：${toCompress.joinToString("；") { it.summary.take(80) }}"
                // Events from merged chapters are deduplicated in first-seen order and capped at
                // 20.
                val compressedEvents = toCompress.flatMap { it.keyEvents }.distinct().take(20)
                // Each character-development text is cut to 60 characters before joining.
                val compressedDev = toCompress.joinToString("；") { it.characterDevelopment.take(60) }

                // The result is the merged entry plus the 9 newest chapters, for MAX_CHAPTERS in
                // total.
                chapters = listOf(
                    ChapterSummary(compressedRange, compressedSummary, compressedEvents, compressedDev)
                ) + chapters.takeLast(MAX_CHAPTERS - 1)
            }

            // updatedAt is stamped only here; the other arc updates leave it as it was.
            arc.copy(chapters = chapters, updatedAt = System.currentTimeMillis())
        }

        // 向量化章节摘要
        getHybridRetriever()?.vectorizeOnWrite(
            storyId = storyId,
            entryId = "chapter_${chapterRange.hashCode()}",
            type = "章节",
            title = "$chapterRange: $summary"
        )
    }

    /**
     * 添加伏笔
     */
    suspend fun addForeshadowing(storyId: String, foreshadowing: String) {
        // The new entry is appended as-is, with no check against existing entries.
        withContext(Dispatchers.IO) {
            updateStoryArc(storyId) { arc ->
                arc.copy(foreshadowing = arc.foreshadowing + foreshadowing)
            }
        }
    }

    /**
     * 标记伏笔已解决
     */
    suspend fun resolveForeshadowing(storyId: String, foreshadowing: String) {
        // Removal needs an exact string match; if nothing matches, the arc is unchanged but the
        // story is still written back.
        withContext(Dispatchers.IO) {
            updateStoryArc(storyId) { arc ->
                arc.copy(foreshadowing = arc.foreshadowing - foreshadowing)
            }
        }
    }

    /**
     * 添加未解决剧情线
     */
    suspend fun addUnresolvedPlot(storyId: String, plot: String) {
        // Appends without deduplication, the same as foreshadowing.
        withContext(Dispatchers.IO) {
            updateStoryArc(storyId) { arc ->
                arc.copy(unresolvedPlots = arc.unresolvedPlots + plot)
            }
        }
    }

    /**
     * 标记剧情线已解决
     */
    suspend fun resolvePlot(storyId: String, plot: String) {
        // Needs an exact text match, the same as resolveForeshadowing.
        withContext(Dispatchers.IO) {
            updateStoryArc(storyId) { arc ->
                arc.copy(unresolvedPlots = arc.unresolvedPlots - plot)
            }
        }
    }

    /**
     * 添加重大转折
     */
    suspend fun addMajorTwist(storyId: String, twist: String) {
        // Twists are only appended here; no method in this class removes them.
        withContext(Dispatchers.IO) {
            updateStoryArc(storyId) { arc ->
                arc.copy(majorTwists = arc.majorTwists + twist)
            }
        }
    }

    /**
     * 添加势力信息
     */
    suspend fun addFaction(storyId: String, faction: FactionInfo) = withContext(Dispatchers.IO) {
        // The faction is appended even if one with the same name exists, while the vector entry id
        // comes only from the name's hash, so both share one id.
        updateWorldBible(storyId) { bible ->
            bible.copy(majorFactions = bible.majorFactions + faction)
        }
        // 向量化势力信息
        getHybridRetriever()?.vectorizeOnWrite(
            storyId = storyId,
            entryId = "faction_${faction.name.hashCode()}",
            type = "势力",
            title = "势力【${faction.name}】：${faction.description}"
        )
    }

    /**
     * 添加重要传说/知识
     */
    suspend fun addImportantLore(storyId: String, lore: String) = withContext(Dispatchers.IO) {
        // The lore text is appended unchanged; its vector id hashes only the first 20 characters,
        // so lore entries sharing that prefix get the same id.
        updateWorldBible(storyId) { bible ->
            bible.copy(importantLore = bible.importantLore + lore)
        }
        // 向量化传说
        getHybridRetriever()?.vectorizeOnWrite(
            storyId = storyId,
            entryId = "lore_${lore.take(20).hashCode()}",
            type = "传说",
            title = lore
        )
    }

    /**
     * 生成 Story Bible 的摘要文本
     */
    suspend fun generateBibleSummary(storyId: String): String = withContext(Dispatchers.IO) {
        // The summary includes only the main plot, the latest chapters and unresolved plots; world
        // bible content is left out.
        val bible = getStoryBible(storyId)
        val sb = StringBuilder()

        // 主线
        sb.appendLine("## 主线: ${bible.storyArc.mainPlot}")

        // 最近章节
        if (bible.storyArc.chapters.isNotEmpty()) {
            // takeLast(2) also works with a single chapter, giving just that one.
            bible.storyArc.chapters.takeLast(2).forEach { ch ->
                sb.appendLine("${ch.chapterRange}: ${ch.summary}")
            }
        }

        // 未解决剧情
        if (bible.storyArc.unresolvedPlots.isNotEmpty()) {
            sb.appendLine("未解决: ${bible.storyArc.unresolvedPlots.joinToString("；")}")
        }

        // With an empty arc, the result is just the main-plot heading line.
        sb.toString()
    }
}

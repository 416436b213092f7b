/*
 * Builds and queries a searchable index of tabletop rules text that is kept in a vector store.
 * initialize() loads the rules from an asset file, or from a built-in copy if that fails, splits
 * them into titled chunks and hands them to VectorDatabaseManager. It records success in
 * SharedPreferences so later launches skip the work. smartQuery() and searchAndFormat() turn a
 * player question into a keyword query and render the top matches as a markdown block, or return
 * an empty string when nothing applies. resetIndex() and a forced initialize() both clear the
 * store and the three preference keys together.
 */
package com.galderen.ai.dnd.service

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * One instance owns the preference keys below; any other writer of these keys could make
 * isRulesIndexed() disagree with the vector store's contents.
 */
@Singleton
class RuleIndexService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val vectorDatabaseManager: VectorDatabaseManager,
    private val sharedPreferences: SharedPreferences
) {
    companion object {
        private const val TAG = "RuleIndexService"
        private const val PREF_KEY_RULES_INDEXED = "rules_indexed"
        private const val PREF_KEY_RULES_VERSION = "rules_version"
        private const val PREF_KEY_CHUNK_COUNT = "chunk_count"
        /**
         * Stored with each successful index; changing this value makes isRulesIndexed() false on
         * the next launch, so initialize() rebuilds without a forced call.
         */
        private const val CURRENT_VERSION = "1.0.0"
    }

    /**
     * Both conditions must hold: a stored flag of true with an older or missing version still
     * counts as not indexed.
     */
    fun isRulesIndexed(): Boolean {
        val indexed = sharedPreferences.getBoolean(PREF_KEY_RULES_INDEXED, false)
        val version = sharedPreferences.getString(PREF_KEY_RULES_VERSION, "")
        return indexed && version == CURRENT_VERSION
    }

    /**
     * Returns true on the skip path or when at least one chunk was added. Every failure, including
     * any exception from the store or preferences, is logged and reported as false rather than
     * thrown.
     */
    suspend fun initialize(forceReindex: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        try {
            if (!forceReindex && isRulesIndexed()) {
                val chunkCount = sharedPreferences.getInt(PREF_KEY_CHUNK_COUNT, 0)
                Log.d(TAG, "规则已索引，共 $chunkCount 个块，跳过初始化")
                return@withContext true
            }

            Log.d(TAG, "开始初始化规则索引...")

            val initialized = vectorDatabaseManager.initialize()
            if (!initialized) {
                Log.e(TAG, "向量数据库初始化失败")
                return@withContext false
            }

            // The store is cleared only on a forced rebuild, and the flags are dropped at the same
            // time so an interrupted rebuild is not later reported as indexed.
            if (forceReindex) {
                vectorDatabaseManager.clearAll()
                sharedPreferences.edit {
                    putBoolean(PREF_KEY_RULES_INDEXED, false)
                    remove(PREF_KEY_RULES_VERSION)
                    remove(PREF_KEY_CHUNK_COUNT)
                }
                Log.d(TAG, "已清空旧索引")
            }

            val rulesContent = loadRulesContent()
            // An asset that exists but is empty returns a blank string from loadRulesContent(),
            // which is not replaced by the built-in rules, so initialization fails here.
            if (rulesContent.isBlank()) {
                Log.w(TAG, "规则内容为空")
                return@withContext false
            }

            val chunks = chunkRules(rulesContent)
            Log.d(TAG, "规则切分完成，共 ${chunks.size} 个块")

            val added = vectorDatabaseManager.addRuleChunks(chunks)

            // Preferences are written only after the store accepted chunks; a zero count leaves
            // the index marked as not built, so the next call retries.
            if (added > 0) {
                sharedPreferences.edit {
                    putBoolean(PREF_KEY_RULES_INDEXED, true)
                    putString(PREF_KEY_RULES_VERSION, CURRENT_VERSION)
                    putInt(PREF_KEY_CHUNK_COUNT, added)
                }
                Log.d(TAG, "规则索引完成，成功添加 $added 个块")
                return@withContext true
            } else {
                Log.e(TAG, "规则索引失败，没有成功添加任何块")
                return@withContext false
            }

        } catch (e: Exception) {
            Log.e(TAG, "规则索引初始化失败", e)
            return@withContext false
        }
    }

    suspend fun searchRules(query: String, topK: Int = 3): List<RuleSearchResult> {
        return vectorDatabaseManager.search(query, topK)
    }

    /**
     * Yields "" when the search finds nothing, so callers can test for emptiness. Each match is
     * cut to its first 500 characters and its similarity is printed to two decimals, for example
     * 0.8734 becomes "0.87".
     */
    suspend fun searchAndFormat(query: String, topK: Int = 3): String = withContext(Dispatchers.IO) {
        val results = searchRules(query, topK)
        if (results.isEmpty()) {
            return@withContext ""
        }

        val builder = StringBuilder()
        builder.appendLine("## 相关D&D规则（基于向量检索）")
        builder.appendLine()

        results.forEachIndexed { index, result ->
            builder.appendLine("### 参考 ${index + 1} [相似度: ${"%.2f".format(result.similarity)}]")
            builder.appendLine("**${result.title}**")
            builder.appendLine(result.content.take(500))
            builder.appendLine()
        }

        // trim() drops the blank line that follows the last result.
        builder.toString().trim()
    }

    /**
     * The gate checks only the question, while the search terms are drawn from both the context
     * and the question. Within this method, context is the String parameter and not the injected
     * Context.
     */
    suspend fun smartQuery(context: String, query: String): String = withContext(Dispatchers.IO) {
        if (!needsDetailedRules(query)) {
            return@withContext ""
        }

        val searchQuery = extractSearchQuery(context, query)
        searchAndFormat(searchQuery)
    }

    /**
     * totalChunks comes from the store's own statistics, not from the count saved in preferences,
     * so the two can differ after a partial or external change.
     */
    fun getIndexStats(): RuleIndexStats {
        val vectorStats = vectorDatabaseManager.getStats()
        val indexed = isRulesIndexed()
        val chunkCount = vectorStats.totalChunks

        return RuleIndexStats(
            isIndexed = indexed,
            totalChunks = chunkCount,
            version = sharedPreferences.getString(PREF_KEY_RULES_VERSION, "") ?: "",
            isDatabaseReady = vectorStats.isInitialized
        )
    }

    suspend fun resetIndex(): Boolean = withContext(Dispatchers.IO) {
        try {
            vectorDatabaseManager.clearAll()
            sharedPreferences.edit {
                putBoolean(PREF_KEY_RULES_INDEXED, false)
                remove(PREF_KEY_RULES_VERSION)
                remove(PREF_KEY_CHUNK_COUNT)
            }
            Log.d(TAG, "索引已重置")
            return@withContext true
        } catch (e: Exception) {
            Log.e(TAG, "重置索引失败", e)
            return@withContext false
        }
    }

    /**
     * Any failure to open or read the asset falls back to the built-in text, so this method itself
     * never throws.
     */
    private fun loadRulesContent(): String {
        return try {
            context.assets.open("dnd_srd_rules.md").use { inputStream ->
                BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
                    reader.readText()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "无法从assets加载规则，使用内置规则: ${e.message}")
            getBuiltInRules()
        }
    }

    private fun getBuiltInRules(): String {
        return """# D&D 5e SRD 核心规则

## 能力值调整值
| 属性值 | 1 | 2-3 | 4-5 | 6-7 | 8-9 | 10-11 | 12-13 | 14-15 | 16-17 | 18-19 | 20 |
| 调整值 | -5| -4 | -3 | -2 | -1 | 0 | +1 | +2 | +3 | +4 | +5 |

## 熟练加值
| 等级 | 1-4 | 5-8 | 9-12 | 13-16 | 17-20 |
| 加值 | +2 | +3 | +4 | +5 | +6 |

## 检定DC难度
- 非常简单: DC 5
- 简单: DC 10
- 中等: DC 15
- 困难: DC 20
- 非常困难: DC 25
- 几乎不可能: DC 30

## 攻击检定
攻击检定公式：d20 + 属性调整值 + 熟练加值（如果有武器熟练）
命中判定：攻击检定结果 ≥ 目标AC时命中
暴击：攻击检定掷出自然20时自动命中且为暴击，伤害骰翻倍
大失败：攻击检定掷出自然1时自动未命中

## 伤害计算
伤害投掷：武器伤害骰 + 属性调整值
暴击伤害：伤害骰翻倍（例如长剑暴击=2d8+力量调整值）

## 能力检定
检定公式：d20 + 能力调整值 + 熟练加值（如果熟练）
六项技能：力量、敏捷、体质、智力、感知、魅力

## 豁免检定
豁免公式：d20 + 能力调整值 + 熟练加值（如果熟练）
力量豁免：抵抗推撞、擒抱
敏捷豁免：躲避火球、陷阱
体质豁免：抵抗毒素、维持专注
智力豁免：抵抗精神控制
感知豁免：抵抗魅惑、恐惧
魅力豁免：抵抗放逐、变形

## 法术规则
施法能力：吟游诗人/圣武士/术士/邪术师使用魅力，牧师/德鲁伊/游侠使用感知，法师使用智力
法术位：有限资源，长休恢复
戏法：0环法术，无限使用
法术豁免DC：8 + 施法能力调整值 + 熟练加值
法术攻击调整值：施法能力调整值 + 熟练加值
专注：受到伤害时进行体质豁免，失败则中断

## 短休与长休
短休：至少1小时，可消耗生命骰恢复HP
长休：至少8小时，恢复所有HP和一半生命骰，恢复法术位
长休限制：24小时内只能进行一次

## 种族规则

### 龙裔
能力值增加：力量+2，魅力+1
吐息武器：伤害类型和范围由龙族祖先决定，DC=8+体质调整值+熟练加值
吐息伤害：基础2d6，6级3d6，11级4d6，16级5d6
伤害抗性：具有与龙族祖先对应的伤害抗性

### 矮人
能力值增加：体质+2
速度：25英尺，穿重甲不减速
黑暗视觉：60尺
矮人韧性：毒素豁免优势，毒素伤害抗性
石中精妙：与石材相关的历史检定双倍熟练
亚种-山地矮人：力量+2，熟练轻型和中型护甲
亚种-丘陵矮人：感知+1，每级HP最大值+1

### 精灵
能力值增加：敏捷+2
黑暗视觉：60尺
敏锐感官：察觉技能熟练
妖精血统：魅惑豁免优势，免疫魔法睡眠
出神：不需要睡眠，4小时冥想
亚种-高等精灵：智力+1，一个戏法
亚种-木精灵：感知+1，轻捷步伐，野性面具

### 半身人
能力值增加：敏捷+2
幸运：掷出1时可重掷
勇敢：恐慌豁免优势
半身人灵巧：可穿越任何生物的空间

### 人类
能力值增加：所有属性+1
速度：30英尺
亚种-变体人类：两项属性+1，一项技能熟练，一项专长，一门语言

## 职业规则

### 野蛮人
生命骰：d12
狂暴：力量检定和豁免优势，近战伤害+2（9级+3，16级+4），伤害抗性
狂暴次数：2级2次，6级3次，12级4次，17级5次，20级无限
无甲防御：AC=10+敏捷调整值+体质调整值
危险感知：敏捷豁免优势

### 战士
生命骰：d10
战斗风格：箭术+2，防御+1AC，对决+2伤害，双武器加能力调整值于副手
回气：短休恢复1d10+战士等级HP
动作如潮：额外一个动作和附赠动作
额外攻击：5级2次，11级3次，20级4次

### 法师
生命骰：d6
施法能力：智力
法术书：记录已知法术，长休可更换准备法术
奥术回想：短休后恢复部分法术位

### 游荡者
生命骰：d8
偷袭攻击：每回合一次，附加1d6伤害（每两级+1d6，最高20d6）
狡猾行动：疾走/撤离/隐藏作为附赠动作
直觉闪避：反应使伤害减半

### 牧师
生命骰：d8
施法能力：感知
引导神力：短休或长休恢复的神力效果
摧毁不死生物：5级开始可摧毁低CR不死生物

## 常见法术
火焰箭：戏法，1d10火焰伤害，5级后2d10，11级后3d10
燃烧之手：1环，3d6火焰伤害，敏捷豁免减半
魔法飞弹：1环，3发自动命中，每发1d4+1力场伤害
火球术：3环，8d6火焰伤害，20尺半径，敏捷豁免减半
闪电束：3环，8d6闪电伤害，100尺直线，敏捷豁免减半

## 常见武器
匕首：1d4，灵巧、轻型、投掷
短剑：1d6，灵巧、轻型
长剑：1d8（双手2d6）
巨剑：2d6，重型、双手
长弓：1d8，弹药、重型、双手

## 护甲规则
轻甲：AC=基础值+敏捷调整值（全额）
中甲：AC=基础值+敏捷调整值（最多+2）
重甲：AC=固定值，无敏捷加值
盾牌：AC+2

## 优势与劣势
优势：掷2d20取高
劣势：掷2d20取低
同时有优势和劣势时相互抵消

## 治疗规则
治疗药水：2d4+2 HP
强效治疗药水：4d4+4 HP
稳定濒死：医药检定DC10或使用治疗包
短休恢复：消耗生命骰恢复HP
长休恢复：恢复所有HP和一半生命骰
""".trimIndent()
    }

    /**
     * Splitting on a newline followed by "## " keeps "###" subsections inside their parent
     * section. In the built-in text, the first piece is the "#" heading with nothing under it, so
     * it is skipped for blank content. The ids keep the split position, so skipped pieces leave
     * gaps in the numbering.
     */
    private fun chunkRules(rulesContent: String): List<RuleVectorChunk> {
        val chunks = mutableListOf<RuleVectorChunk>()

        val sections = rulesContent.split("\n## ")

        sections.forEachIndexed { index, section ->
            if (section.isBlank()) return@forEachIndexed

            val sectionLines = section.lines()
            // removePrefix strips only one "#", which matters only for the first piece, since "##
            // " was consumed by the split.
            val title = sectionLines.firstOrNull()?.trim()?.removePrefix("#")?.trim() ?: "Section $index"
            val content = sectionLines.drop(1).joinToString("\n").trim()

            if (content.isNotBlank()) {
                // Length is counted in UTF-16 chars. A long section such as the race rules becomes
                // several chunks that all share the same title and category, with ids like
                // rule_9_0 and rule_9_1.
                if (content.length > 512) {
                    val splitContents = splitLongContent(content, 512, 100)
                    splitContents.forEachIndexed { subIndex, subContent ->
                        chunks.add(
                            RuleVectorChunk(
                                id = "rule_${index}_$subIndex",
                                title = title,
                                content = subContent,
                                source = "SRD 5.1",
                                category = extractCategory(title)
                            )
                        )
                    }
                } else {
                    chunks.add(
                        RuleVectorChunk(
                            id = "rule_$index",
                            title = title,
                            content = content,
                            source = "SRD 5.1",
                            category = extractCategory(title)
                        )
                    )
                }
            }
        }

        return chunks
    }

    // Windows of chunkSize characters, each starting (chunkSize - overlap) after the previous one
    private fun splitLongContent(content: String, chunkSize: Int, overlap: Int): List<String> {
        val results = mutableListOf<String>()
        var start = 0

        // With size 512 and overlap 100, the step is 412. For a 1000-char text, the windows are
        // 0..512, 412..924 and 824..1000, and the loop stops at start 1236. The overlap must stay
        // below chunkSize, or start never advances.
        while (start < content.length) {
            val end = (start + chunkSize).coerceAtMost(content.length)
            results.add(content.substring(start, end))
            start += (chunkSize - overlap)
        }

        return results
    }

    private fun extractCategory(title: String): String {
        // The first matching branch wins. A title containing both a race word and a spell word is
        // filed as "race".
        return when {
            title.contains("种族") || title.contains("龙裔") || title.contains("矮人") ||
            title.contains("精灵") || title.contains("半身人") || title.contains("人类") -> "race"
            title.contains("职业") || title.contains("野蛮人") || title.contains("战士") ||
            title.contains("法师") || title.contains("游荡者") || title.contains("牧师") -> "class"
            title.contains("法术") -> "spell"
            title.contains("武器") || title.contains("护甲") -> "equipment"
            title.contains("攻击") || title.contains("伤害") || title.contains("检定") -> "combat"
            else -> "general"
        }
    }

    private fun needsDetailedRules(query: String): Boolean {
        val detailKeywords = listOf(
            "具体", "多少", "数值", "伤害", "dc", "范围", "持续",
            "具体数值", "具体伤害", "具体效果", "详细规则",
            "是多少", "什么效果", "持续多久", "多远", "多大",
            "几点", "几个", "几次", "几点伤害", "多少伤害", "多少点"
        )
        // Lowercasing lets "DC" match the "dc" keyword; the other keywords have no case, so they
        // are unaffected.
        val lowerQuery = query.lowercase()
        return detailKeywords.any { lowerQuery.contains(it) }
    }

    private fun extractSearchQuery(context: String, query: String): String {
        // Matches are plain substrings in list order, so "半精灵" also adds "精灵". "治疗" appears in
        // both the spell and term lists, so it is added twice.
        val combined = "$context $query"
        val keywords = mutableListOf<String>()

        val races = listOf("龙裔", "矮人", "精灵", "侏儒", "半身人", "半精灵", "半兽人", "人类", "提夫林", "卓尔")
        races.forEach { if (combined.contains(it)) keywords.add(it) }

        val classes = listOf("野蛮人", "吟游诗人", "牧师", "德鲁伊", "战士", "武僧", "圣武士", "游侠", "游荡者", "术士", "邪术师", "法师")
        classes.forEach { if (combined.contains(it)) keywords.add(it) }

        val spells = listOf("火球术", "闪电束", "魔法飞弹", "燃烧之手", "火焰箭", "治疗", "祝福", "护盾术", "魔法武器")
        spells.forEach { if (combined.contains(it)) keywords.add(it) }

        val terms = listOf("吐息", "狂暴", "偷袭", "法术位", "攻击", "检定", "豁免", "伤害", "治疗", "专注", "优势", "劣势", "暴击", "武器", "护甲")
        terms.forEach { if (combined.contains(it)) keywords.add(it) }

        return if (keywords.isNotEmpty()) {
            // Only the first five hits are kept, so race and class words crowd out later terms.
            // With no hits, the search falls back to the first 100 characters of the question
            // alone, ignoring the context.
            keywords.take(5).joinToString(" ")
        } else {
            query.take(100)
        }
    }
}

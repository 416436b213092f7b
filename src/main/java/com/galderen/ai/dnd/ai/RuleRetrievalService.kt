/*
 * Looks up rule text for a player query and returns it as Markdown sections. retrieveRelevantRules
 * asks VectorDatabaseService first; if that service is not initialized or finds nothing, it falls
 * back to keywordSearch. keywordSearch runs extractKeywords to pick fixed race, class and mechanic
 * words out of the query, then looks each one up in a lazily built map of prewritten rule
 * snippets. retrieveAndFormat wraps the retrieved snippets in numbered headings. getRulesContext
 * joins the fixed companion reference texts without looking at any query.
 */
package com.galderen.ai.dnd.ai

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 规则检索服务
 *
 * 从 VectorDatabaseService 检索相关规则片段，
 * 向量数据库不可用时退回关键词检索。
 */
@Singleton
class RuleRetrievalService @Inject constructor(
    private val vectorDatabaseService: VectorDatabaseService
) {
    /**
     * The companion texts are raw Markdown blocks. Their lines start at column zero, so trimIndent
     * only drops the blank first and last lines and leaves the tables as written.
     */
    companion object {
        private const val TAG = "RuleRetrievalService"
        /**
         * This default is used by both retrieveRelevantRules and retrieveAndFormat when a caller
         * gives no count.
         */
        private const val DEFAULT_TOP_K = 3
        private const val SIMILARITY_THRESHOLD = 0.7f

        // 核心规则摘要
        val CORE_RULES_SUMMARY = """
## D&D 5e 核心规则摘要

### 能力值调整值
| 属性值 | 1 | 2-3 | 4-5 | 6-7 | 8-9 | 10-11 | 12-13 | 14-15 | 16-17 | 18-19 | 20 |
| 调整值 | -5| -4 | -3 | -2 | -1 | 0 | +1 | +2 | +3 | +4 | +5 |

### 熟练加值
| 等级 | 1-4 | 5-8 | 9-12 | 13-16 | 17-20 |
| 加值 | +2 | +3 | +4 | +5 | +6 |

### 检定DC难度
- 非常简单: DC 5
- 简单: DC 10
- 中等: DC 15
- 困难: DC 20
- 非常困难: DC 25
- 几乎不可能: DC 30

### 常见动作
- 攻击: 进行攻击检定（d20 + 属性调整值 + 熟练加值）≥ AC则命中
- 疾走: 本回合额外移动等于速度
- 撤离: 移动不引发借机攻击
- 回避: 被攻击劣势，敏捷豁免优势
- 躲藏: 尝试躲藏，进行敏捷（隐匿）检定
- 协助: 帮助盟友，其下次检定获得优势

### 优势与劣势
- 优势: 掷2d20取较高值
- 劣势: 掷2d20取较低值
- 同时有优劣势: 相互抵消
- 多个优势/劣势: 不叠加，仍只掷2d20

### 伤害类型
钝击、穿刺、挥砍、强酸、冷冻、火焰、力场、闪电、亡灵、毒素、心灵、光耀、雷鸣

### 常见状态条件
- 目盲: 攻击劣势，被攻击优势，自动感知检定失败
- 魅惑: 不能攻击魅惑者，魅惑者对其社交检定优势
- 恐慌: 检定劣势，不能向恐慌源移动
- 擒抱: 速度变为0
- 倒地: 只能爬行，5尺内被攻击优势，其他攻击劣势
- 中毒: 攻击和检定劣势
- 昏迷: 失败力量/敏捷豁免，被攻击优势且5尺内攻击自动暴击

### 短休与长休
- 短休: 至少1小时，可消耗生命骰恢复HP
- 长休: 至少8小时（睡眠6小时+轻度活动2小时），恢复所有HP和一半生命骰，恢复法术位
- 长休限制: 24小时内只能进行一次
        """.trimIndent()

        // 武器伤害快速参考
        val WEAPON_DAMAGE_QUICK_REF = """
### 常见武器伤害
| 武器 | 伤害骰 | 属性 | 特性 |
| 匕首 | 1d4 | 敏捷/力量 | 灵巧、轻型、投掷(20/60) |
| 短剑 | 1d6 | 敏捷/力量 | 灵巧、轻型 |
| 长剑 | 1d8 | 力量 | 多功能(双手2d6) |
| 巨剑 | 2d6 | 力量 | 重型、双手 |
| 长矛 | 1d6 | 力量 | 投掷(20/60)、双手 |
| 长弓 | 1d8 | 敏捷 | 弹药(150/600)、重型、双手 |
| 轻十字弩 | 1d8 | - | 弹药(80/320)、装填、双手 |
        """.trimIndent()

        // 法术伤害快速参考
        val SPELL_DAMAGE_QUICK_REF = """
### 常见法术伤害
| 法术 | 伤害 | 豁免 | 等级 |
| 火焰箭 | 1d10(5级后2d10,11级后3d10) | 远程攻击 | 戏法 |
| 燃烧之手 | 3d6 | 敏捷减半 | 1环 |
| 魔法飞弹 | 3发×(1d4+1) | 自动命中 | 1环 |
| 雷鸣波 | 2d8 | 体质减半 | 1环 |
| 灼热射线 | 3发×2d6 | 远程攻击 | 2环 |
| 粉碎音波 | 3d8 | 体质减半 | 2环 |
| 火球术 | 8d6 | 敏捷减半 | 3环 |
| 闪电束 | 8d6 | 敏捷减半 | 3环 |
        """.trimIndent()
    }

    // 关键词到规则片段的映射（预定义）
    private val keywordIndex: Map<String, List<String>> by lazy {
        // Built on first access from keywordSearch and then reused. Kotlin's default synchronized
        // lazy builds the map only once, even if several IO-dispatcher calls arrive together.
        buildKeywordIndex()
    }

    // 检索结果缓存
    private val ruleCache = mutableMapOf<String, List<String>>()

    /**
     * 根据查询文本检索相关规则
     *
     * @param query 查询文本
     * @param topK 返回结果数量
     * @return 相关的规则片段列表
     */
    suspend fun retrieveRelevantRules(
        query: String,
        topK: Int = DEFAULT_TOP_K
    ): List<String> = withContext(Dispatchers.IO) {
        // One list serves both phases. When the vector phase returns, the list holds only vector
        // results and keyword search is never mixed in.
        val results = mutableListOf<String>()

        // 1. 向量检索（如果数据库已初始化）
        try {
            // If the database is not initialized, or the search returns an empty list, control
            // falls through to the keyword phase below.
            if (vectorDatabaseService.isInitialized()) {
                Log.d(TAG, "使用向量检索: $query")
                val vectorResults = vectorDatabaseService.searchRules(query, topK)
                if (vectorResults.isNotEmpty()) {
                    // Only each result's content text is kept. Any other fields of the search
                    // result are dropped.
                    results.addAll(vectorResults.map { it.content })
                    return@withContext results
                }
            }
        } catch (e: Exception) {
            // An exception anywhere in the vector phase returns the list, still empty at this
            // point, at once. The keyword phase is not tried in that case.
            Log.e(TAG, "规则检索失败", e)
            return@withContext results
        }

        // 2. Fallback: 关键词检索
        try {
            // This message also appears when the database is initialized but its search matched
            // nothing.
            Log.d(TAG, "向量数据库未就绪，使用关键词检索: $query")
            // keywordSearch returns at most topK snippets. For example, topK 0 gives an empty
            // list.
            results.addAll(keywordSearch(query, topK))
            return@withContext results
        } catch (e: Exception) {
            // A failure during keyword search, for example take() rejecting a negative topK, is
            // logged and yields an empty list instead of propagating.
            Log.e(TAG, "规则检索失败", e)
            return@withContext results
        }
    }

    /**
     * 检索并格式化规则片段
     */
    suspend fun retrieveAndFormat(query: String, topK: Int = DEFAULT_TOP_K): String =
        withContext(Dispatchers.IO) {
            // The nested withContext stays on the IO dispatcher, so this call just reuses the
            // retrieval result.
            val rules = retrieveRelevantRules(query, topK)
            // An empty result becomes an empty string, with no header, so callers can simply check
            // for blank text.
            if (rules.isEmpty()) return@withContext ""

            // With two snippets the output is "## 相关规则", a blank line, "### 参考 1", snippet one, a
            // blank line, "### 参考 2", snippet two. The final trim drops the trailing blank line.
            buildString {
                appendLine("## 相关规则")
                appendLine()
                // Headings are numbered from 1 by adding one to the zero-based index.
                rules.forEachIndexed { index, rule ->
                    appendLine("### 参考 ${index + 1}")
                    appendLine(rule)
                    appendLine()
                }
            }.trim()
        }

    /**
     * 获取规则上下文（核心规则摘要和快速参考）
     */
    fun getRulesContext(
        includeCore: Boolean = true,
        includeQuickRef: Boolean = true
    ): String {
        // This is plain string assembly with no I/O, so it is not a suspend function. If both
        // flags are false, the result is an empty string after trim.
        return buildString {
            if (includeCore) {
                appendLine(CORE_RULES_SUMMARY)
                appendLine()
            }
            // The weapon table comes before the spell table, separated by a blank line. Trim
            // removes the final newline.
            if (includeQuickRef) {
                appendLine(WEAPON_DAMAGE_QUICK_REF)
                appendLine()
                appendLine(SPELL_DAMAGE_QUICK_REF)
            }
        }.trim()
    }

    /**
     * 判断玩家消息是否需要详细规则
     */
    fun needsDetailedRules(query: String): Boolean {
        // Lowercasing lets "DC" or "Dc" in a message match the "dc" trigger. Chinese characters
        // have no case and are unchanged.
        val lowerQuery = query.lowercase()

        // 包含这些关键词时需要详细规则
        val triggerKeywords = listOf(
            "具体", "多少", "数值", "伤害", "dc", "dc",
            "范围", "持续", "具体数值", "具体伤害",
            "具体效果", "详细规则", "是多少",
            "什么效果", "持续多久", "多远", "多大"
        )

        // Matching is plain substring containment, and the first hit returns true. For example,
        // "火球术伤害是多少" matches "伤害" straight away.
        return triggerKeywords.any { lowerQuery.contains(it) }
    }

    /**
     * 关键词检索（Fallback方案）
     */
    private fun keywordSearch(query: String, topK: Int): List<String> {
        // Keywords arrive in race, then class, then mechanic order, and that order decides which
        // snippets survive the topK cut.
        val keywords = extractKeywords(query)
        // The set type is insertion-ordered. It also keeps a snippet only once if two keywords
        // ever map to identical text.
        val matchedRules = mutableSetOf<String>()

        // Extracted keywords without an index entry, such as "侏儒" or "伤害", add nothing.
        keywords.forEach { keyword ->
            keywordIndex[keyword]?.let { rules ->
                matchedRules.addAll(rules)
            }
        }

        // The first topK snippets in keyword order are kept. For example, "龙裔吐息伤害" extracts 龙裔, 吐息
        // and 伤害, but only the first two have entries, so 2 snippets come back even with topK 3.
        return matchedRules.take(topK)
    }

    /**
     * 从查询中提取关键词
     */
    private fun extractKeywords(query: String): List<String> {
        // Every keyword below is Chinese, so lowercasing does not change whether they match.
        val lowerQuery = query.lowercase()
        // Matching is by substring, so overlapping words both hit. "半精灵" extracts both "精灵" and
        // "半精灵", and only "精灵" has a snippet.
        val keywords = mutableListOf<String>()

        // 种族相关
        val raceKeywords = listOf(
            "龙裔", "矮人", "精灵", "侏儒", "半身人", "半精灵",
            "半兽人", "人类", "提夫林"
        )
        // Each category is scanned in list order, not in the order the words appear in the query.
        // So "法师和矮人" yields 矮人 before 法师.
        raceKeywords.forEach { kw ->
            if (lowerQuery.contains(kw)) keywords.add(kw)
        }

        // 职业相关
        val classKeywords = listOf(
            "野蛮人", "吟游诗人", "牧师", "德鲁伊",
            "战士", "武僧", "圣武士", "游侠", "游荡者",
            "术士", "邪术师", "法师"
        )
        classKeywords.forEach { kw ->
            if (lowerQuery.contains(kw)) keywords.add(kw)
        }

        // 机制相关
        val mechanicKeywords = listOf(
            "吐息", "狂暴", "法术", "攻击", "检定", "豁免",
            "伤害", "治疗", "专注", "优势", "劣势",
            "暴击", "集中", "武器", "护甲"
        )
        mechanicKeywords.forEach { kw ->
            if (lowerQuery.contains(kw)) keywords.add(kw)
        }

        // distinct keeps only the first occurrence of any repeated keyword, so the race, class,
        // mechanic order is preserved.
        return keywords.distinct()
    }

    /**
     * 构建关键词索引
     */
    private fun buildKeywordIndex(): Map<String, List<String>> {
        // Each key maps to a one-element list holding a single Markdown snippet. Keys here are a
        // subset of the words extractKeywords can produce.
        return mapOf(
            "龙裔" to listOf("""
### 龙裔 (Dragonborn)

**能力值增加**：力量+2，魅力+1

**龙族血统**：选择一种龙族祖先，决定伤害类型和吐息武器形状。
- 黑龙/铜龙：强酸，5×30尺直线（敏捷豁免）
- 蓝龙/青铜龙/银龙：闪电，5×30尺直线（敏捷豁免）
- 黄铜龙/金龙/红龙：火焰，15尺锥形（敏捷豁免）
- 绿龙：毒素，15尺锥形（体质豁免）
- 白龙：冷冻，15尺锥形（体质豁免）

**吐息武器**：
- 动作使用，区域生物进行豁免
- DC = 8 + 体质调整值 + 熟练加值
- 失败受到2d6伤害，成功减半
- 伤害随等级增长：6级(3d6)、11级(4d6)、16级(5d6)
- 使用后需短休或长休恢复

**伤害抗性**：具有与龙族祖先对应的伤害抗性。
            """.trimIndent()),

            "矮人" to listOf("""
### 矮人 (Dwarf)

**能力值增加**：体质+2

**速度**：25英尺。穿戴重甲时速度不减。

**黑暗视觉**：60尺黑暗视觉。

**矮人韧性**：对抗毒素豁免具有优势，对毒素伤害具有抗性。

**石中精妙**：进行与石材起源相关的智力（历史）检定时，可双倍加熟练值。

**武器训练**：熟练使用战斧、手斧、轻型锤和战锤。

**亚种-丘陵矮人**：感知+1，坚韧（每级HP最大值+1）

**亚种-山地矮人**：力量+2，熟练轻型和中型护甲
            """.trimIndent()),

            "精灵" to listOf("""
### 精灵 (Elf)

**能力值增加**：敏捷+2

**黑暗视觉**：60尺黑暗视觉

**敏锐感官**：获得察觉技能熟练

**妖精血统**：对抗魅惑豁免优势，免疫魔法睡眠

**出神**：不需要睡眠，每天4小时深度冥想

**亚种-高等精灵**：智力+1，精灵武器训练，一个戏法，额外语言

**亚种-木精灵**：感知+1，轻捷步伐，野性面具
            """.trimIndent()),

            "半身人" to listOf("""
### 半身人 (Halfling)

**能力值增加**：敏捷+2

**幸运**：掷出攻击、检定、豁免的1时可重掷

**勇敢**：对抗恐慌豁免优势

**半身人灵巧**：可穿越任何体型生物的空间

**亚种-轻足半身人**：魅力+1，可藏在体型更大生物背后

**亚种-强心半身人**：体质+1，毒素伤害抗性
            """.trimIndent()),

            "人类" to listOf("""
### 人类 (Human)

**能力值增加**：所有属性+1

**速度**：30英尺

**语言**：通用语和自选一门语言

**亚种-变体人类**：
- 两项属性各+1
- 一项技能熟练
- 一项专长
- 一门语言
            """.trimIndent()),

            "野蛮人" to listOf("""
### 野蛮人 (Barbarian)

**生命骰**：d12（高生命值）

**无甲防御**：未着甲且持盾时，AC = 10 + 敏捷调整值 + 体质调整值

**狂暴 (Rage)**：
- 狂暴期间：力量检定和豁免优势，近战伤害+2（9级+3，16级+4），钝击/穿刺/挥砍抗性
- 持续1分钟，或直到昏迷、回合内未攻击且未被攻击
- 使用次数：2级(2次)，6级(3次)，12级(4次)，17级(5次)，20级(无限)
- 长休恢复

**危险感知**：敏捷豁免对抗可见效应（陷阱、法术）时优势

**额外攻击**：5级开始，攻击动作可攻击两次

**快速移动**：5级开始，未着重甲时速度+10尺
            """.trimIndent()),

            "战士" to listOf("""
### 战士 (Fighter)

**生命骰**：d10

**战斗风格**：
- 箭术：远程攻击+2
- 防御：着甲时AC+1
- 对决：单手持武器且另一手为空时伤害+2
- 双武器：双武器战斗时加能力调整值于副手伤害

**回气**：第二次 wind，短休可用，恢复1d10+战士等级HP

**动作如潮**：2级开始，每短休可用，本回合多一个动作和一个附赠动作

**额外攻击**：5级开始，攻击动作可攻击两次（11级三次，20级四次）

**武术范型**：3级选择（勇士、战斗大师、奥法骑士等）
            """.trimIndent()),

            "法师" to listOf("""
### 法师 (Wizard)

**生命骰**：d6（低生命值）

**施法能力**：智力

**法术书**：记录已知法术，长休可更换准备法术

**奥术回想**：每天一次短休后恢复部分法术位（总等级不超过法师等级的一半，向上取整）

**法术熟练**：抄写法术书时间和费用减半

**奥术传统**：2级选择（防护、预言、附魔、塑能、幻术、死灵、变化）

**法术精通**：18级选择一个1环和一个2环法术，可随意施展最低等级版本

**签名法术**：20级选择一个3环法术，始终准备且可升环施展
            """.trimIndent()),

            "游荡者" to listOf("""
### 游荡者 (Rogue)

**生命骰**：d8

**巧手**： thieves' tools和巧手检定可双倍加熟练值

**偷袭攻击**：每回合一次， finesse武器或远程武器攻击命中时附加伤害
- 伤害：1d6（每两级游荡者再+1d6，最高20级20d6）
- 条件：优势攻击，或目标5尺内有其他敌人且你没有劣势

**狡猾行动**：2级开始，每回合可执行冲刺、撤离、隐藏中的一个作为附赠动作

**直觉闪避**：5级开始，被可见攻击者攻击时可用反应使伤害减半

**可靠才能**：11级开始，熟练技能检定掷出9或更低视为10

**盲感**：14级开始，10尺内即使目盲也能感知生物

**幸运一击**：20级开始，攻击未命中时可变为命中（每短休一次）
            """.trimIndent()),

            "牧师" to listOf("""
### 牧师 (Cleric)

**生命骰**：d8

**施法能力**：感知

**领域**：1级选择（知识、生命、光明、自然、风暴、诡术、战争等）

**领域法术**：领域始终准备的两个特定法术

**引导神力**：2级开始，短休或长休恢复的神力效果

**摧毁不死生物**：5级开始，引导神力可立即摧毁低CR不死生物

**神圣干预**：10级开始，请求神灵干预（成功率等于牧师等级%）

**超凡神力**：20级引导神力使用次数变为三次短休恢复
            """.trimIndent()),

            "攻击" to listOf("""
### 攻击检定

**攻击检定公式**：d20 + 属性调整值 + 熟练加值（如果有武器熟练）

**命中判定**：攻击检定结果 ≥ 目标AC时命中

**伤害投掷**：武器伤害骰 + 属性调整值

**暴击 (Critical Hit)**：
- 攻击检定掷出自然20时自动命中且为暴击
- 暴击时：伤害骰翻倍（加值不翻倍）
- 例如：长剑暴击伤害 = 2d8 + 力量调整值

**大失败 (Fumble)**：
- 攻击检定掷出自然1时自动未命中

**射程**（远程武器）：
- 正常射程：无劣势
- 最大射程：攻击劣势
- 超过最大射程：无法攻击
            """.trimIndent()),

            "检定" to listOf("""
### 能力检定

**检定公式**：d20 + 能力调整值 + 熟练加值（如果熟练）

**难度等级 (DC)**：
| 难度 | DC |
| 非常简单 | 5 |
| 简单 | 10 |
| 中等 | 15 |
| 困难 | 20 |
| 非常困难 | 25 |
| 几乎不可能 | 30 |

**技能检定**：
- 每项技能关联一项能力
- 例如：隐匿(敏捷)、察觉(感知)、游说(魅力)

**工具检定**：
- 需要工具熟练才能加熟练加值
- 例如：盗贼工具、炼金工具

**被动察觉**：
- 10 + 感知调整值 + 察觉熟练加值（如果熟练）
- 无需主动投掷，持续生效
            """.trimIndent()),

            "豁免" to listOf("""
### 豁免检定

**豁免公式**：d20 + 能力调整值 + 熟练加值（如果熟练）

**六项豁免**：
- 力量豁免：抵抗推撞、擒抱、束缚
- 敏捷豁免：躲避火球、陷阱、区域效果
- 体质豁免：抵抗毒素、疾病、维持专注
- 智力豁免：抵抗精神控制、幻象
- 感知豁免：抵抗魅惑、恐惧、察觉幻象
- 魅力豁免：抵抗放逐、变形、占据

**职业熟练**：
- 野蛮人/战士：力量、体质
- 游荡者/武僧：敏捷、智力
- 法师：智力、感知
- 牧师/德鲁伊/游侠/圣武士：感知、魅力
- 术士/邪术师/吟游诗人：魅力、体质

**法术豁免DC**：8 + 施法能力调整值 + 熟练加值
            """.trimIndent()),

            "法术" to listOf("""
### 法术规则

**施法能力**：
| 职业 | 施法能力 |
| 吟游诗人/圣武士/术士/邪术师 | 魅力 |
| 牧师/德鲁伊/游侠 | 感知 |
| 法师 | 智力 |

**法术位**：有限资源，长休恢复（术士/邪术师除外）

**戏法 (Cantrip)**：0环法术，无限使用，等级增长时伤害增加

**升环施法**：使用更高环法术位施法，增强效果

**法术豁免DC**：8 + 施法能力调整值 + 熟练加值

**法术攻击调整值**：施法能力调整值 + 熟练加值

**专注 (Concentration)**：
- 受到伤害时进行体质豁免（DC=10或伤害值一半，取高）
- 失败则专注中断
- 同一时间只能维持一个需要专注的法术
- 施放另一个需要专注的法术会中断当前专注

**仪式施法**：部分法术可仪式施放，耗时10分钟，不消耗法术位

**法术成分**：
- V（言语）：需要能说话
- S（肢体）：需要空出一只手做动作
- M（材料）：需要材料（材料包或法器可替代无价格材料）
            """.trimIndent()),

            "吐息" to listOf("""
### 龙裔吐息武器

**伤害类型和范围**：
| 龙种 | 伤害类型 | 范围形状 |
| 黑龙/铜龙 | 强酸 | 5×30尺直线 |
| 蓝龙/青铜龙/银龙 | 闪电 | 5×30尺直线 |
| 黄铜龙/金龙/红龙 | 火焰 | 15尺锥形 |
| 绿龙 | 毒素 | 15尺锥形 |
| 白龙 | 冷冻 | 15尺锥形 |

**豁免**：
- 直线：敏捷豁免
- 锥形：体质豁免
- DC = 8 + 体质调整值 + 熟练加值

**伤害**：
- 基础：2d6
- 6级：3d6
- 11级：4d6
- 16级：5d6

**恢复**：短休或长休后可再次使用
            """.trimIndent()),

            "狂暴" to listOf("""
### 野蛮人狂暴

**狂暴期间获得**：
- 力量检定和豁免优势
- 近战武器伤害加值：+2（9级+3，16级+4）
- 钝击、穿刺、挥砍伤害抗性

**限制**：
- 不能使用重武器（除非有专长）
- 不能施法或维持专注法术

**持续时间**：
- 1分钟（10轮）
- 提前结束：昏迷、回合内未攻击且未被攻击

**使用次数**：
| 等级 | 次数 |
| 2-5 | 2 |
| 6-11 | 3 |
| 12-16 | 4 |
| 17-19 | 5 |
| 20 | 无限 |

**恢复**：长休后恢复所有次数
            """.trimIndent()),

            "武器" to listOf("""
### 武器属性

**灵巧 (Finesse)**：可选择使用力量或敏捷调整值进行攻击和伤害

**轻型 (Light)**：适合双武器战斗，副手攻击作为附赠动作

**重型 (Heavy)**：小型生物使用劣势，狼骑兽害等能力可攻击后离开

**双手 (Two-Handed)**：需要双手使用，无法进行其他动作

**多功能 (Versatile)**：单手使用正常伤害，双手使用更高伤害

**投掷 (Thrown)**：可作为远程武器投掷，使用同一属性调整值

**弹药 (Ammunition)**：需要弹药（箭矢、弩矢），可收回一半

**装填 (Loading)**：每动作/附赠动作只能发射一次

**触及 (Reach)**：攻击范围5尺增加到10尺

**特殊 (Special)**：特殊规则（如网、长鞭）
            """.trimIndent()),

            "专注" to listOf("""
### 法术专注

**何时需要专注**：
- 法术描述中标注"需要专注"
- 例如：守护结界、鹰眼术、飞行术、隐形术

**何时进行专注检定**：
- 受到伤害时（DC=10或伤害值一半，取高）
- 被眩晕或石化
- 主动结束专注（无需动作）

**专注检定**：
- 体质豁免
- 无熟练加值（除非有专长"战争施法者"）

**中断专注的情况**：
- 施放另一个需要专注的法术
- 失能（昏迷、死亡）
- 被限制移动（某些情况）

**一次只能维持一个需要专注的法术**
            """.trimIndent()),

            "优势" to listOf("""
### 优势与劣势

**优势 (Advantage)**：
- 投掷2d20，取较高值
- 多个优势不叠加

**劣势 (Disadvantage)**：
- 投掷2d20，取较低值
- 多个劣势不叠加

**抵消**：
- 同时有优势和劣势时相互抵消
- 无论各有多少个，都视为正常投掷

**常见获得优势的情况**：
- 盟友协助（Help动作）
- 隐形攻击可见目标
- 被攻击者倒地且5尺内
- 某些职业特性（偷袭、狂暴等）

**常见获得劣势的情况**：
- 远程攻击5尺内有敌对生物
- 目盲攻击
- 恐慌攻击恐慌源
- 中毒进行攻击
- 长距离攻击（超过正常射程）
            """.trimIndent()),

            "治疗" to listOf("""
### 治疗规则

**稳定濒死生物**：
- 医药检定DC10
- 使用治疗包自动成功
- 稳定后0HP但不再需要进行死亡豁免

**恢复生命值**：
- 法术：治疗轻伤(1d8+施法能力)、治疗重伤(3d8+施法能力)等
- 药水：治疗药水(2d4+2)、强效治疗药水(4d4+4)等
- 能力：圣疗池、牧师祝福泉水等

**短休恢复**：
- 消耗生命骰（数量等于角色等级）
- 投掷生命骰 + 体质调整值 = 恢复的HP
- 短休后恢复一半生命骰数量（最少1）

**长休恢复**：
- 恢复所有HP
- 恢复一半生命骰（向上取整，最少1）

**治疗上限**：
- 治疗不能超过最大HP
- 恢复法术位不能超出法术位上限
            """.trimIndent()),

            "护甲" to listOf("""
### 护甲规则

**基础AC计算**：
- 无甲：10 + 敏捷调整值
- 野蛮人无甲：10 + 敏捷调整值 + 体质调整值
- 武僧无甲：10 + 敏捷调整值 + 感知调整值
- 龙裔术士龙族体魄：13 + 敏捷调整值

**轻甲**：AC = 基础值 + 敏捷调整值（全额）
| 护甲 | AC | 力量 | 隐匿 |
| 衬甲 | 11 + 敏调 | - | - |
| 皮甲 | 11 + 敏调 | - | - |
| 镶钉皮甲 | 12 + 敏调 | - | - |

**中甲**：AC = 基础值 + 敏捷调整值（最多+2）
| 护甲 | AC | 力量 | 隐匿 |
| 兽皮甲 | 12 + 敏调(最多+2) | - | - |
| 链甲衫 | 13 + 敏调(最多+2) | - | - |
| 鳞甲 | 14 + 敏调(最多+2) | - | 劣势 |
| 胸甲 | 14 + 敏调(最多+2) | - | - |
| 半身板甲 | 15 + 敏调(最多+2) | - | 劣势 |

**重甲**：AC = 固定值，敏捷不生效，力量要求
| 护甲 | AC | 力量 | 隐匿 |
| 环甲 | 14 | 力量13 | 劣势 |
| 链甲 | 16 | 力量13 | 劣势 |
| 鳞甲 | 17 | 力量15 | 劣势 |
| 板甲 | 18 | 力量15 | 劣势 |

**盾牌**：AC +2

**护甲熟练**：无熟练时攻击检定、能力检定、豁免 disadvantage
            """.trimIndent())
        )
    }
}

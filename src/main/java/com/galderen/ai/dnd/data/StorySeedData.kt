/*
 * Holds a fixed in-memory catalogue of fifteen story seeds and offers four ways to read it: the
 * whole list, a random sample, a lookup by id string and a lookup by position. The list is built
 * once, when the object is first accessed, and no code here changes it afterwards, so every
 * accessor reads the same shared data. Seeds carry the ids "1" to "15" in list order, so a seed's
 * id is its zero-based index plus one. The id and index lookups both return null instead of
 * throwing when nothing matches.
 */
package com.galderen.ai.dnd.data

/**
 * 种子故事数据，包含15个种子。
 */
object StorySeedData {
    /**
     * Ids are strings and are unique within the list, so the id lookup finds at most one seed; the
     * list order fixes what the index lookup returns.
     */
    private val allSeeds = listOf(
        StorySeed(
            id = "1",
            title = "龙之觉醒",
            description = "古老的龙族从沉睡中苏醒，威胁着整个王国。你将扮演一位英雄，寻找传说中的龙族秘宝，揭开龙族复苏的真相。",
            genre = "史诗奇幻",
            goal = "寻找龙族秘宝，拯救王国",
            atmosphere = "冒险与魔法",
            elements = listOf("龙", "魔法", "古代遗迹", "英雄"),
            tags = listOf("#史诗奇幻", "#冒险", "#魔法")
        ),
        StorySeed(
            id = "2",
            title = "暗影之谜",
            description = "王都发生连环神秘失踪案，所有线索都指向一个古老的秘密组织。你需要在阴谋与背叛中找出真相。",
            genre = "悬疑推理",
            goal = "揭开失踪案真相",
            atmosphere = "神秘与阴谋",
            elements = listOf("侦探", "阴谋", "秘密组织", "推理"),
            tags = listOf("#悬疑推理", "#阴谋", "#侦探")
        ),
        StorySeed(
            id = "3",
            title = "地下城探险",
            description = "传闻在远古遗迹深处埋藏着失落的神器。你组建了一支冒险队伍，准备深入危机四伏的地下城，面对怪物和陷阱的考验。",
            genre = "地城探险",
            goal = "寻找失落的神器",
            atmosphere = "危险与探索",
            elements = listOf("地下城", "陷阱", "宝藏", "怪物"),
            tags = listOf("#地城探险", "#宝藏", "#冒险")
        ),
        StorySeed(
            id = "4",
            title = "深渊入侵",
            description = "恶魔从位面裂隙涌入主物质界，带来了毁灭与混乱。你是被选中阻止这场灾难的英雄，必须找到并封印裂隙的源头。",
            genre = "末日战斗",
            goal = "封印位面裂隙，阻止深渊入侵",
            atmosphere = "紧张与战斗",
            elements = listOf("恶魔", "位面裂隙", "圣战", "英雄"),
            tags = listOf("#圣战", "#恶魔", "#英雄")
        ),
        StorySeed(
            id = "5",
            title = "商会崛起",
            description = "你是一个新兴商会的创始人，在充满机遇和竞争的贸易城市中，通过商业头脑和冒险精神建立自己的商业帝国。",
            genre = "商业经营",
            goal = "建立商业帝国",
            atmosphere = "机遇与竞争",
            elements = listOf("贸易", "商会", "财富", "谈判"),
            tags = listOf("#经营", "#财富", "#策略")
        ),
        StorySeed(
            id = "6",
            title = "学院风云",
            description = "你进入了大陆最负盛名的魔法学院，在这里学习奥术知识，结交志同道合的伙伴，同时揭开学院隐藏的秘密。",
            genre = "学院成长",
            goal = "成为传奇法师",
            atmosphere = "学习与成长",
            elements = listOf("魔法学院", "学习", "友谊", "秘密"),
            tags = listOf("#学院", "#成长", "#魔法")
        ),
        StorySeed(
            id = "7",
            title = "荒野求生",
            description = "你在危险的荒野中醒来，失去了记忆，身上只有一些基础装备。你必须在这个充满野兽和危险的世界中生存下去，寻找自己的过去。",
            genre = "生存探索",
            goal = "寻找失落的记忆",
            atmosphere = "孤独与生存",
            elements = listOf("荒野", "生存", "探索", "失忆"),
            tags = listOf("#生存", "#探索", "#荒野")
        ),
        StorySeed(
            id = "8",
            title = "亡灵天灾",
            description = "亡灵法师唤醒了古老的死者，一支不死军团正在蹂躏大陆。你是光明教会的圣武士，肩负着阻止这场灾难的使命。",
            genre = "圣战史诗",
            goal = "击败亡灵法师，终结天灾",
            atmosphere = "黑暗与光明",
            elements = listOf("亡灵", "圣战", "教会", "英雄"),
            tags = listOf("#圣战", "#亡灵", "#史诗")
        ),
        StorySeed(
            id = "9",
            title = "海盗王座",
            description = "在无尽之海上，传说中的海盗王宝藏等待着有缘人。你是一艘海盗船的船长，带领船员在海上冒险，寻找传说中的宝藏。",
            genre = "海盗冒险",
            goal = "找到海盗王的宝藏",
            atmosphere = "自由与冒险",
            elements = listOf("海盗", "航海", "宝藏", "海战"),
            tags = listOf("#海盗", "#航海", "#冒险")
        ),
        StorySeed(
            id = "10",
            title = "政治阴谋",
            description = "王国的王位继承之争暗流涌动，各方势力都在拉拢盟友。你是一名贵族顾问，必须在复杂的政治斗争中保护自己的家族和利益。",
            genre = "政治阴谋",
            goal = "在权力斗争中胜出",
            atmosphere = "阴谋与策略",
            elements = listOf("政治", "阴谋", "贵族", "策略"),
            tags = listOf("#政治", "#阴谋", "#策略")
        ),
        StorySeed(
            id = "11",
            title = "炼金术士",
            description = "你是一位追求真理的炼金术士，在一次实验中意外获得了神秘的力量。现在你必须控制这股力量，同时应对觊觎它的各方势力。",
            genre = "神秘探索",
            goal = "掌握神秘力量，揭开炼金术的终极秘密",
            atmosphere = "神秘与追求",
            elements = listOf("炼金术", "神秘力量", "实验", "探索"),
            tags = listOf("#炼金术", "#神秘", "#探索")
        ),
        StorySeed(
            id = "12",
            title = "森林守护者",
            description = "古老的森林正遭受黑暗力量的侵蚀，精灵长老选中你成为新一任森林守护者。你需要集结盟友，驱逐黑暗，恢复森林的生机。",
            genre = "自然守护",
            goal = "驱逐黑暗，守护森林",
            atmosphere = "自然与守护",
            elements = listOf("森林", "精灵", "自然魔法", "守护"),
            tags = listOf("#自然", "#守护", "#精灵")
        ),
        StorySeed(
            id = "13",
            title = "机械迷城",
            description = "一座古老的矮人机械城市从地底升起，里面充满了致命的机关和未知的宝藏。你是一位冒险家，准备探索这座神秘的迷城。",
            genre = "蒸汽朋克",
            goal = "探索机械城市，寻找古代科技",
            atmosphere = "机械与神秘",
            elements = listOf("机械", "矮人", "古代科技", "机关"),
            tags = listOf("#蒸汽朋克", "#机械", "#探险")
        ),
        StorySeed(
            id = "14",
            title = "血族传说",
            description = "你发现自己拥有吸血鬼的血统，在人性与吸血冲动之间挣扎。你必须学会控制力量，同时应对吸血鬼猎人和血族氏族的追捕。",
            genre = "黑暗奇幻",
            goal = "控制血族力量，找到自己的道路",
            atmosphere = "黑暗与挣扎",
            elements = listOf("吸血鬼", "血统", "黑暗", "挣扎"),
            tags = listOf("#吸血鬼", "#黑暗", "#传说")
        ),
        StorySeed(
            id = "15",
            title = "元素之乱",
            description = "四大元素位面发生异常，元素生物开始入侵主物质界。作为元素使徒，你必须找到失衡的源头，恢复元素的平衡。",
            genre = "元素史诗",
            goal = "恢复元素平衡",
            atmosphere = "混乱与平衡",
            elements = listOf("元素", "位面", "平衡", "魔法"),
            tags = listOf("#元素", "#位面", "#史诗")
        )
    )

    /**
     * Returns the same list instance on every call, typed as a read-only List, in declaration
     * order.
     */
    fun getAllSeeds(): List<StorySeed> = allSeeds

    /**
     * Each call shuffles anew, so successive calls usually return different seeds. A single call
     * never repeats a seed, because it takes from one permutation.
     */
    fun getRandomSeeds(count: Int = 3): List<StorySeed> {
        // shuffled builds a new randomly ordered list and leaves allSeeds untouched. take(count)
        // keeps the first count items: with 3 you get 3 seeds, with 20 all 15, with 0 an empty
        // list. A negative count makes take throw IllegalArgumentException.
        return allSeeds.shuffled().take(count)
    }

    /**
     * A linear search that compares the exact string. "01" and " 1" do not match "1", and an
     * unknown id yields null.
     */
    fun getSeedById(id: String): StorySeed? {
        return allSeeds.find { it.id == id }
    }

    /**
     * The index is zero-based, so 0 gives the seed with id "1" and 14 gives id "15". getOrNull
     * returns null for a negative index or for 15 and above.
     */
    fun getSeedByIndex(index: Int): StorySeed? {
        return allSeeds.getOrNull(index)
    }
}

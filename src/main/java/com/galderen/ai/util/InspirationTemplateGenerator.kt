/*
 * Picks three suggested user replies for a chat with a doll from fixed Chinese phrase lists.
 * generateSuggestions runs one when chain: topic keywords in recentContext come first, then role
 * keywords in the doll's name, and getDefaultSuggestionsByTime picks a list by the current hour
 * only when nothing matched. The chosen list is shuffled and cut to three, so each call returns
 * exactly three phrases from a single list. getGenericSuggestions works on its own.
 */
package com.galderen.ai.util

import com.galderen.ai.data.local.entity.Doll

/**
 * 灵感模版生成器 - 根据对话上下文生成灵感回复建议
 */
object InspirationTemplateGenerator {
    
    /**
     * 根据当前对话和人偶信息生成回复建议
     */
    fun generateSuggestions(
        doll: Doll?,
        recentContext: String = ""
    ): List<String> {
        // A null doll falls back to a default name that holds none of the role keywords, so it
        // ends in the time-based list unless the context has a topic keyword. Branches run top to
        // bottom and the first hit wins: a context of "讲个故事，我在听" matches the story branch before
        // the music branch, which also checks "听".
        val dollName = doll?.name ?: "人偶"
        
        // 根据上下文内容生成建议
        val suggestions = when {
            // 如果最近在聊故事
            recentContext.lowercase().contains("故事") || 
            recentContext.lowercase().contains("讲") -> listOf(
                "后来呢？故事的发展是什么？",
                "这个故事的结局是怎样的？",
                "你能再讲一个类似的故事吗？"
            )
            
            // 如果最近在聊天气
            recentContext.lowercase().contains("天气") ||
            recentContext.lowercase().contains("下雨") ||
            recentContext.lowercase().contains("晴") -> listOf(
                "你觉得今天的天气适合做什么？",
                "你喜欢下雨天还是晴天？",
                "这样的天气你想去哪里玩？"
            )
            
            // 如果最近在聊游戏
            recentContext.lowercase().contains("游戏") ||
            recentContext.lowercase().contains("玩") -> listOf(
                "你最近有玩什么有趣的游戏吗？",
                "推荐一款好玩的游戏给我吧",
                "我们一起玩游戏怎么样？"
            )
            
            // 如果最近在聊学习
            recentContext.lowercase().contains("学习") ||
            recentContext.lowercase().contains("知识") ||
            recentContext.lowercase().contains("问题") -> listOf(
                "关于这个，我还有点不明白...",
                "你能用更简单的方式解释一下吗？",
                "这个知识点在实际中怎么用？"
            )
            
            // 如果最近在聊心情
            recentContext.lowercase().contains("心情") ||
            recentContext.lowercase().contains("开心") ||
            recentContext.lowercase().contains("难过") -> listOf(
                "发生什么事让你有这样的感觉？",
                "我能为你做些什么让你开心点？",
                "想聊聊是什么让你心情不好吗？"
            )
            
            // 如果最近在聊吃的
            recentContext.lowercase().contains("吃") ||
            recentContext.lowercase().contains("食物") ||
            recentContext.lowercase().contains("饿") -> listOf(
                "你最喜欢吃什么料理？",
                "推荐一家好吃的餐厅给我吧",
                "你会做饭吗？最拿手的是什么？"
            )
            
            // 如果最近在聊音乐
            recentContext.lowercase().contains("音乐") ||
            recentContext.lowercase().contains("歌") ||
            recentContext.lowercase().contains("听") -> listOf(
                "你最近在听什么歌？",
                "推荐一首你喜欢的音乐给我",
                "你喜欢什么类型的音乐？"
            )
            
            // 如果最近在聊电影
            recentContext.lowercase().contains("电影") ||
            recentContext.lowercase().contains("剧") ||
            recentContext.lowercase().contains("看") -> listOf(
                "最近有什么好看的电影推荐吗？",
                "你最喜欢的一部电影是什么？",
                "这部电影的结局你看懂了吗？"
            )
            
            // 根据人偶角色生成建议（基于人偶名字判断）
            dollName.contains("助手") || dollName.contains("助理") -> listOf(
                "你好，今天有什么可以帮助我的吗？",
                "能帮我查一下今天的天气吗？",
                "我想了解一下最近的新闻",
                "帮我制定一个学习计划吧",
                "推荐一本好书给我吧"
            )
            
            // Name lists hold five phrases, so the final shuffle and take(3) show a random three
            // of them. Topic lists hold exactly three, so those are only reordered.
            dollName.contains("娘") || dollName.contains("酱") || dollName.contains("酱") -> listOf(
                "今天过得怎么样？",
                "给我讲个有趣的故事吧",
                "你觉得最开心的事情是什么？",
                "如果我们能一起去旅行，你想去哪里？",
                "你最喜欢的食物是什么？"
            )
            
            // Name branches run only after every topic branch fails, so a doll named "老师" still
            // gets food questions if the context contains "吃".
            dollName.contains("老师") || dollName.contains("博士") || dollName.contains("学者") -> listOf(
                "能给我解释一下量子力学吗？",
                "历史上最有趣的事件是什么？",
                "如何提高学习效率？",
                "推荐一些值得学习的技能",
                "人工智能会取代人类吗？"
            )
            
            dollName.contains("朋友") || dollName.contains("伙伴") || dollName.contains("知己") -> listOf(
                "今天有点不开心，能陪我说说话吗？",
                "分享一个你的秘密吧",
                "你觉得友谊最重要的是什么？",
                "如果我们吵架了，你会怎么办？",
                "谢谢你一直陪着我"
            )
            
            // 默认通用建议（根据时间段）
            else -> getDefaultSuggestionsByTime()
        }
        
        // 随机打乱并取前3条
        return suggestions.shuffled().take(3)
    }
    
    /**
     * 根据时间段获取默认建议
     */
    private fun getDefaultSuggestionsByTime(): List<String> {
        // The hour is read from a fresh Calendar in the device's default time zone and ranges from
        // 0 to 23, so the result can change across the day.
        val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        return when {
            hour < 12 -> listOf(
                "早安！今天有什么计划吗？",
                "早上好，吃早餐了吗？",
                "今天的心情怎么样？",
                "有什么有趣的事情要分享吗？",
                "今天想聊些什么话题呢？"
            )
            // Only hours 12 to 17 reach this branch. Hour 12 falls here, and hour 18 onward gets
            // the evening list.
            hour < 18 -> listOf(
                "下午好，今天过得怎么样？",
                "午饭吃了什么好吃的？",
                "下午有什么安排吗？",
                "想聊点什么打发时间？",
                "今天有什么开心的事吗？"
            )
            else -> listOf(
                "晚上好，今天过得怎么样？",
                "晚饭吃了吗？",
                "今天有什么收获吗？",
                "睡前想聊点什么？",
                "今天最难忘的事情是什么？"
            )
        }
    }
    
    /**
     * 获取基础通用建议（适用于所有人偶）
     */
    fun getGenericSuggestions(): List<String> {
        // No shuffle or trimming happens here, so every caller gets all five phrases in this
        // order, whatever the doll or context.
        return listOf(
            "今天过得怎么样？",
            "有什么有趣的事情想分享吗？",
            "最近有什么开心的事吗？",
            "想聊点什么话题呢？",
            "给我讲个故事吧"
        )
    }
}

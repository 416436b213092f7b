package com.galderen.ai.data.local.entity

/**
 * 伏笔类型枚举
 */
enum class ForeshadowingType {
    /**
     * The five kinds listed for ForeshadowingData.type, in the same order.
     */
    ITEM,       // 物品类伏笔（如神秘物品、线索物品）
    CHARACTER,  // 角色类伏笔（如隐藏身份、关系线索）
    LOCATION,   // 地点类伏笔（如秘密通道、隐藏空间）
    EVENT,      // 事件类伏笔（如预言、预兆）
    MYSTERY     // 谜题类伏笔（如未解之谜、秘密）
}

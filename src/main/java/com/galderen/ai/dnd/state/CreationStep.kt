package com.galderen.ai.dnd.state

/**
 * NONE comes first and COMPLETED last, so ordinals follow the listed flow.
 */
enum class CreationStep {
    NONE,                  // 初始状态
    CONFIRM_INTENT,        // 确认用户意图（是否要创建？）
    SELECT_SAVE,           // 选择存档
    SELECT_SEED,           // 选择种子
    CREATE_CHARACTER,      // 创建角色
    DOLL_POSITIONING,      // 选择doll定位
    SET_GOAL,              // 设定目标
    PREVIEW,               // 预览确认
    COMPLETED              // 创建完成
}

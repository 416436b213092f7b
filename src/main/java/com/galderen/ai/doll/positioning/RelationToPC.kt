package com.galderen.ai.doll.positioning

/**
 * 与玩家的关系枚举
 */
enum class RelationToPC {
    /**
     * canAccessInfo uses UNRELATED when the caller passes no relation.
     */
    SELF,       // 自己
    ALLY,       // 盟友
    ENEMY,      // 敌人
    NEUTRAL,    // 中立
    UNRELATED   // 无关
}

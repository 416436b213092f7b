/*
 * Fixes the set of condition kinds; each constant's ordinal follows its declaration order below.
 */
package com.galderen.ai.data.local.entity

/** Тип условия. */
enum class ConditionType {
    DEFEAT_ENEMY,
    COLLECT_ITEM,
    REACH_LOCATION,
    COMPLETE_QUEST,
    LEARN_SKILL,
    MAKE_ALLIANCE,
    DEFEAT_BOSS,
    DISCOVER_SECRET,
    SAVE_NPC,
    REACH_LEVEL,
    EARN_GOLD,
    CUSTOM,
}

/*
 * Enumerates the stages of starting a new game and building a character, from confirming intent
 * and picking a save slot and story through race, class, name, doll-role and goal choices to
 * confirming the start.
 */
package com.galderen.ai.dnd

enum class CharacterCreationStep {
    /** 新游戏：确认意图 */
    CONFIRM_INTENT,
    /** 新游戏：选择存档槽位 */
    SELECT_SAVE_SLOT,
    /** 新游戏：选择故事 */
    SELECT_STORY,
    /** 新游戏：初始选择 */
    INITIAL_CHOICE,
    SELECT_RACE,
    SELECT_SUBRACE,
    SELECT_CLASS,
    SELECT_SUBCLASS,
    SELECT_BACKGROUND,
    SELECT_FEAT,
    ENTER_NAME,
    CHARACTER_PREVIEW,
    /** 选择人形角色 */
    SELECT_DOLL_ROLE,
    /** 人形角色创建 */
    DOLL_CHARACTER_CREATION,
    /** 人形角色详情预览 */
    DOLL_CHARACTER_PREVIEW_DETAIL,
    /** 冒险目标设定 */
    GOAL_SETTING,
    CONFIRM_START
}

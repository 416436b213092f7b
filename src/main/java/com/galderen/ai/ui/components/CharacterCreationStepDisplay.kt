/*
 * Twelve plain constants with no data; ordinal follows declaration order, so reordering changes
 * any ordinal-based comparison.
 */
package com.galderen.ai.ui.components

/**
 * 故事模式指示器显示的创建环节（dnd.CharacterCreationStep 中需要在指示器上显示的步骤）
 */
enum class CharacterCreationStepDisplay {
    CONFIRM_INTENT,
    SELECT_SAVE_SLOT,
    SELECT_STORY,
    SELECT_RACE,
    SELECT_CLASS,
    SELECT_BACKGROUND,
    ENTER_NAME,
    CHARACTER_PREVIEW,
    SELECT_DOLL_ROLE,
    DOLL_CHARACTER_CREATION,
    GOAL_SETTING,
    CONFIRM_START
}

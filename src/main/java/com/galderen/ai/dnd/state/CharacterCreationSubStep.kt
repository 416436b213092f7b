/*
 * Six character-creation stages, declared in order from RACE through PREVIEW.
 */
package com.galderen.ai.dnd.state

enum class CharacterCreationSubStep {
    RACE,
    CLASS,
    BACKGROUND,
    NAME,
    ATTRIBUTES,
    PREVIEW
}

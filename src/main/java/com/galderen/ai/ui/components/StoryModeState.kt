package com.galderen.ai.ui.components

/**
 * Два состояния панели истории.
 */
enum class StoryModeState {
    /** История ещё не началась */
    STARTUP,
    /** История идёт */
    RUNNING
}

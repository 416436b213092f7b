/*
 * Enumerates three roll modes: normal, with advantage, or with disadvantage.
 */
package com.galderen.ai.dnd.service

enum class RollCondition {
    NORMAL,
    ADVANTAGE,
    DISADVANTAGE
}

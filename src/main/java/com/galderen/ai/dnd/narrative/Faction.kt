/*
 * Enumerates four faction values: player, ally, enemy and neutral.
 */
package com.galderen.ai.dnd.narrative

enum class Faction {
    PLAYER, ALLY, ENEMY, NEUTRAL
}

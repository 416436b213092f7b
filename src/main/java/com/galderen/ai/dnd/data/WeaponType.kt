/*
 * Gives each Weapon one category: simple or martial, melee or ranged.
 */
package com.galderen.ai.dnd.data

enum class WeaponType {
    SIMPLE_MELEE, SIMPLE_RANGED, MARTIAL_MELEE, MARTIAL_RANGED
}

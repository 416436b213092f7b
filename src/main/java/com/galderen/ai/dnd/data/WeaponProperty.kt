/*
 * Lists the flags a Weapon can hold in its properties list.
 */
package com.galderen.ai.dnd.data

enum class WeaponProperty {
    AMMUNITION, FINESSE, HEAVY, LIGHT, LOADING, RANGE, REACH, THROWN, TWO_HANDED, VERSATILE, SPECIAL
}

/*
 * Holds one weapon entry typed by the two enums; range, versatileDamage and special default to
 * null when not given.
 */
package com.galderen.ai.dnd.data

data class Weapon(
    val id: String,
    val name: String,
    val nameEn: String,
    val cost: String,
    val damage: String,
    val weight: String,
    val properties: List<WeaponProperty>,
    val range: String? = null,
    val versatileDamage: String? = null,
    val special: String? = null,
    val type: WeaponType
)

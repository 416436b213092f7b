/*
 * Carries optional NPC hp, tempHp, mp, sp and condition values, each defaulting to null.
 */
package com.galderen.ai.dnd.narrative

data class NpcStateDelta(
    val hp: Int? = null,
    val tempHp: Int? = null,
    val mp: Int? = null,
    val sp: Int? = null,
    val conditions: List<String>? = null
)

/*
 * Describes a check awaiting resolution: type, ability, DC, ordering, advantage flags and optional
 * target.
 */
package com.galderen.ai.dnd.service

data class PendingCheck(
    val type: String,
    val ability: String,
    val dc: Int,
    val description: String,
    val order: Int = 0,
    val advantage: Boolean = false,
    val disadvantage: Boolean = false,
    val targetName: String? = null
)

/*
 * Holds the outcome of a damage roll, including individual dice and critical flag.
 */
package com.galderen.ai.dnd.service

data class DamageResult(
    val formula: String,
    val rolls: List<Int>,
    val modifier: Int,
    val total: Int,
    val isCritical: Boolean,
)

/*
 * Pairs a d20 check result with critical, fumble and hit flags.
 */
package com.galderen.ai.dnd.service

data class AttackRollResult(
    val checkResult: D20CheckResult,
    val isCritical: Boolean,
    val isFumble: Boolean,
    val hits: Boolean
)

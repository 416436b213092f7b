/*
 * Closed set of three roll modes: normal, advantage and disadvantage.
 */
package com.galderen.ai.data.local.entity

enum class RollCondition {
    NORMAL,
    ADVANTAGE,
    DISADVANTAGE
}

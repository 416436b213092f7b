/*
 * Carries a percent value paired with a progress message.
 */
package com.galderen.ai.dnd.service

data class InitProgress(
    val percent: Int,
    val message: String,
)

/*
 * Pairs an action and item name with a quantity defaulting to one.
 */
package com.galderen.ai.dnd.narrative

data class ItemAnnotation(
    val action: String,
    val name: String,
    val quantity: Int = 1
)

/*
 * Holds one parsed 物品反馈 tag: action text, item name, quantity and note.
 */
package com.galderen.ai.dnd.ai

data class ItemFeedbackData(
    val action: String,
    val itemName: String,
    val quantity: Int,
    val note: String
)

/*
 * Names one item change by action and quantity, optionally flagged as coin.
 */
package com.galderen.ai.dnd.narrative

data class ExtractedItemChange(
    val name: String,
    val action: String,
    val quantity: Int,
    val isCoin: Boolean = false,
    val coinType: String? = null
)

/*
 * Models adding or removing named items by quantity, or coins by type and amount.
 */
package com.galderen.ai.dnd.narrative

/**
 * Sealed, so a when covering all four cases needs no else.
 */
sealed class ItemChange {
    data class Add(val name: String, val quantity: Int) : ItemChange()
    data class Remove(val name: String, val quantity: Int) : ItemChange()
    data class AddCoin(val type: String, val amount: Int) : ItemChange()
    data class RemoveCoin(val type: String, val amount: Int) : ItemChange()
}

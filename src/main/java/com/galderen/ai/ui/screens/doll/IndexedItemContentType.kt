package com.galderen.ai.ui.screens.doll

/**
 * Every row reports a null content type, so all rows share one type.
 */
class IndexedItemContentType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // Items have no content type
        return null
    }
}

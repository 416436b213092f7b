package com.galderen.ai.ui.components.dialogs

import com.galderen.ai.ui.components.SaveSlotData

class IndexedItemType(
    private val items: List<SaveSlotData>
) : Function1<Int, Any?> {
    // Every item shares the same (null) content type.
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, even though the result is null.
        items[index]
        return null
    }
}

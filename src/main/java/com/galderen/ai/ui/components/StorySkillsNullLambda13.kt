package com.galderen.ai.ui.components

/**
 * Тип содержимого по умолчанию для LazyListScope.items: всегда null.
 */
object StorySkillsNullLambda13 : (Any?) -> Nothing? {
    override fun invoke(
        p1: Any?,
    ): Nothing? {
        // Null for every item, so all items count as one compatible content type.
        return null
    }
}

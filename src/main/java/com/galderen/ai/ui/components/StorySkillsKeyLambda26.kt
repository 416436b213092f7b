package com.galderen.ai.ui.components

/**
 * Ключ элемента по индексу: вызывает [key] для элемента списка [items].
 */
class StorySkillsKeyLambda26(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws outside items' range; each returned key must be unique within the list.
        return key(items[index])
    }
}

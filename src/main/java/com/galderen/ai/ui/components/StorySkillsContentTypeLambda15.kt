package com.galderen.ai.ui.components

/**
 * Тип содержимого по индексу: вызывает [contentType] для элемента списка [items].
 */
class StorySkillsContentTypeLambda15(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items whose contentType results are equal can reuse each other's compositions.
        return contentType(items[index])
    }
}

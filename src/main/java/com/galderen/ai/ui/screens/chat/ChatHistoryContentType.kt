/*
 * Turns a per-item content-type function into an index-based one over a fixed list.
 */
package com.galderen.ai.ui.screens.chat

internal class ChatHistoryContentType<out T : Any> : Function1<Int, Any?> {
    private final var contentType: T.() -> Any?
    private final var items: List<T>

    constructor(contentType: Function1<T, Any?>, items: List<T>) : super() {
        this.contentType = contentType
        this.items = items
    }

    override fun invoke(p1: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return contentType.invoke(items.get(p1))
    }
}

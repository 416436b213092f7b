/*
 * Turns a per-item key function into an index-based one: the key for index i is key(items[i]).
 */
package com.galderen.ai.ui.screens.chat

internal class ChatHistoryItemKey<out T : Any> : Function1<Int, Any> {
    private final var key: T.() -> Any
    private final var items: List<T>

    constructor(key: Function1<T, Any>, items: List<T>) : super() {
        this.key = key
        this.items = items
    }

    override fun invoke(p1: Int): Any {
        return key.invoke(items.get(p1))
    }
}

package com.galderen.ai.service.floating

/**
 * Keeps the listeners that are told when the floating window closes.
 */
object FloatingWindowStateManager {

    /**
     * Registered close listeners
     */
    private val closeListeners = mutableListOf<() -> Unit>()

    /**
     * Registers a close listener
     *
     * @param listener listener to add; ignored if it is already registered
     */
    fun registerCloseListener(listener: () -> Unit) {
        // Lambdas are compared with equals, so only the same instance counts as a duplicate. A new
        // lambda with the same body is added again.
        if (!closeListeners.contains(listener)) {
            closeListeners.add(listener)
        }
    }

    /**
     * Unregisters a close listener
     *
     * @param listener listener to remove
     */
    fun unregisterCloseListener(listener: () -> Unit) {
        // Needs the instance that was registered. An equal-looking new lambda removes nothing.
        closeListeners.remove(listener)
    }

    /**
     * Invokes every registered close listener
     */
    fun notifyFloatingWindowClosed() {
        closeListeners.forEach { it.invoke() }
    }

    /**
     * Removes all listeners
     */
    fun clearListeners() {
        closeListeners.clear()
    }
}

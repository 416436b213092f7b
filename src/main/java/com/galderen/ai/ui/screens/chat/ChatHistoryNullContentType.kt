/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.galderen.ai.ui.screens.chat

internal object ChatHistoryNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}

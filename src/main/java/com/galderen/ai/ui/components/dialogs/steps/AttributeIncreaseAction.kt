/*
 * Binds onIncrease to one attribute name, yielding a no-argument click action.
 */
package com.galderen.ai.ui.components.dialogs.steps

internal fun buildIncreaseAction(onIncrease: (String) -> Unit, attr: String): () -> Unit = { onIncrease(attr) }

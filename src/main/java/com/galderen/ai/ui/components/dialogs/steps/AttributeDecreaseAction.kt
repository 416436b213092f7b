/*
 * Binds onDecrease to one attribute name, yielding a no-argument click action.
 */
package com.galderen.ai.ui.components.dialogs.steps

internal fun buildDecreaseAction(onDecrease: (String) -> Unit, attr: String): () -> Unit = { onDecrease(attr) }

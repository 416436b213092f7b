/*
 * Wraps the increase callback with a fixed attribute key, giving a no-argument lambda.
 */
package com.galderen.ai.ui.components.dialogs

internal fun AttributeRowIncrease(onIncrease: (String) -> Unit, attributeKey: String): () -> Unit =
    { onIncrease(attributeKey) }

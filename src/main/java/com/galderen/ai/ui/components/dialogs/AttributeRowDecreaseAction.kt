/*
 * Wraps the decrease callback with a fixed attribute key, giving a no-argument lambda.
 */
package com.galderen.ai.ui.components.dialogs

internal fun AttributeRowDecrease(onDecrease: (String) -> Unit, attributeKey: String): () -> Unit =
    { onDecrease(attributeKey) }

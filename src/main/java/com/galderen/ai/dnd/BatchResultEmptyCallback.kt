/*
 * A no-argument callback that does nothing when invoked.
 */
package com.galderen.ai.dnd

internal val emptyCb: () -> Unit = { }

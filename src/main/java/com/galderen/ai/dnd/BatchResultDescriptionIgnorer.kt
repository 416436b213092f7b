/*
 * A lambda taking a batch result and text that does nothing.
 */
package com.galderen.ai.dnd

import com.galderen.ai.dnd.service.BatchCheckResult

internal val skipDescription: (BatchCheckResult, String) -> Unit = { _, _ -> }

/*
 * Maps a pending check to its description, which followUp joins into prompt text.
 */
package com.galderen.ai.dnd

import com.galderen.ai.dnd.service.PendingCheck

internal val descriptionSelector: (PendingCheck) -> String = { it.description }

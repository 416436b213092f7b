/*
 * Holds a trait's name and description, with optional automatic grants and choice request.
 */
package com.galderen.ai.dnd.data

data class RacialTrait(
    val name: String,
    val description: String,
    val autoGrants: List<AutoGrant> = emptyList(),
    val choiceRequest: ChoiceRequest? = null
)

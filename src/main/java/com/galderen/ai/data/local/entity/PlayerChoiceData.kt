/*
 * Immutable record of one choice: the options offered in a scene, the option taken, and optional
 * consequences JSON.
 */
package com.galderen.ai.data.local.entity

data class PlayerChoiceData(
    val id: String,
    val timestamp: Long,
    val scene: String,
    val options: List<String>,
    val chosenOption: String,
    val choiceType: ChoiceType,
    val consequencesJson: String?
)

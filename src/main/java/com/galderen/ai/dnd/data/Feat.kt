/*
 * Holds one feat's names, description, benefits, prerequisite text and optional choice request.
 */
package com.galderen.ai.dnd.data

data class Feat(
    val id: String,
    val name: String,
    val nameEn: String,
    val description: String,
    val benefits: List<String>,
    val prerequisites: String,
    val choiceRequest: ChoiceRequest? = null,
)

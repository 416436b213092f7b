package com.galderen.ai.dnd.data

/**
 * D&D 5e background
 */
data class Background(
    val id: String,                          // Unique identifier
    val name: String,                        // Display name
    val nameEn: String,                      // English name
    val description: String,                 // Background description
    val skillProficiencies: List<String>,    // Skill IDs
    val toolProficiencies: List<String>,     // Tool IDs
    val languages: Int,                      // Number of languages
    val equipment: List<String>,             // Starting equipment
    val feature: BackgroundFeature,          // Characteristic feature
    val personalityTraits: List<String>,     // Personality traits
    val ideals: List<String>,                // Ideals
    val bonds: List<String>,                 // Bonds
    val flaws: List<String>,                 // Flaws
    // Choice requests for interactive background selection
    val choiceRequests: List<ChoiceRequest> = emptyList()
)

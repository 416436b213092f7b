/*
 * Holds the mutable state of a step-by-step story setup: the chosen story or seed, the hero's
 * race, class, name and six ability scores, an optional doll character with its own scores, and
 * the story goal and title. Ability scores start at 10 with a 27-point budget. The increase and
 * decrease methods move a score one step at a time and charge or refund points by a cost table.
 * The doll has a parallel set of methods that work against its own budget. reset puts every field
 * back to its declared default so the object can be reused.
 */
package com.galderen.ai.dnd.state

import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.dnd.data.StorySeed

/**
 * Every field is a var, so callers edit the object in place; as a data class, its equals, hashCode
 * and copy use the current values of all these constructor fields.
 */
data class StoryCreationState(
    // === STORY SEED ===
    var currentStep: CreationStep = CreationStep.NONE,
    var selectedStoryId: String? = null,
    var existingStories: List<DndStory> = emptyList(),
    var selectedSeed: StorySeed? = null,
    var availableSeeds: List<StorySeed> = emptyList(),
    
    // === HERO ===
    var selectedRace: String = "",
    var selectedClass: String = "",
    var selectedBackground: String = "",
    var characterName: String = "",
                                            var characterGender: String = "", // Пол персонажа
    
    // === D&D ATTRIBUTES (Point Buy System) ===
    var strength: Int = 10,
    var dexterity: Int = 10,
    var constitution: Int = 10,
    var intelligence: Int = 10,
    var wisdom: Int = 10,
    var charisma: Int = 10,
    var remainingPoints: Int = 27,
    
    // === CHARACTER OBJECT ===
    var playerCharacter: DndCharacter? = null,
    
    // === DOLL CHARACTER ===
    var dollRole: DollRole = DollRole.SPECTATOR,
    var dollCharacter: DndCharacter? = null,
    var dollCharacterRace: String = "",
    var dollCharacterClass: String = "",
    var dollCharacterName: String = "",
    var dollStrength: Int = 10,
    var dollDexterity: Int = 10,
    var dollConstitution: Int = 10,
    var dollIntelligence: Int = 10,
    var dollWisdom: Int = 10,
    var dollCharisma: Int = 10,
    var dollRemainingPoints: Int = 27,
    
    // === STORY CONTEXT ===
    var storyGoal: String = "",
    var storyGoalType: GoalType = GoalType.CUSTOM,
    var storyTitle: String = "",
    var storyDescription: String = ""
) {
    /**
     * These values must match the constructor defaults; a default changed in one place and not the
     * other would give a reset state that differs from a new instance.
     */
    fun reset() {
        currentStep = CreationStep.NONE
        selectedStoryId = null
        existingStories = emptyList()
        selectedSeed = null
        availableSeeds = emptyList()
        selectedRace = ""
        selectedClass = ""
        selectedBackground = ""
        characterName = ""
        characterGender = ""
        strength = 10
        dexterity = 10
        constitution = 10
        intelligence = 10
        wisdom = 10
        charisma = 10
        remainingPoints = 27
        playerCharacter = null
        dollRole = DollRole.SPECTATOR
        dollCharacter = null
        dollCharacterRace = ""
        dollCharacterClass = ""
        dollCharacterName = ""
        dollStrength = 10
        dollDexterity = 10
        dollConstitution = 10
        dollIntelligence = 10
        dollWisdom = 10
        dollCharisma = 10
        dollRemainingPoints = 27
        storyGoal = ""
        storyGoalType = GoalType.CUSTOM
        storyTitle = ""
        storyDescription = ""
    }
    
    /**
     * Sums only the hero's six scores, not the doll's; at the defaults this gives 60.
     */
    fun getTotalAttributes(): Int {
        return strength + dexterity + constitution + intelligence + wisdom + charisma
    }
    
    /**
     * The result is rounded down: 8 gives -1, 9 gives -1, 15 gives 2.
     */
    fun getModifier(value: Int): Int {
        // Kotlin's / truncates toward zero, so (9 - 10) / 2 would give 0; floorDiv gives the -1
        // shown above.
        return Math.floorDiv(value - 10, 2)
    }
    
    fun increaseAttribute(attribute: String): Boolean {
        val value = getAttributeValue(attribute)
        // The cost is priced by the current score: a step from 8 through 13 costs 1, and a step
        // from 14 or 15 costs 2. At 16 or above, or below 8, the method refuses. For example,
        // raising 10 to 15 costs 1+1+1+2+2 = 7, which leaves 20 points.
        val cost = when {
            value in 8..13 -> 1
            value in 14..15 -> 2
            else -> return false
        }
        // If the budget is too small, the method returns false and leaves both the score and the
        // points unchanged.
        if (remainingPoints >= cost) {
            setAttributeValue(attribute, value + 1)
            remainingPoints -= cost
            return true
        }
        return false
    }
    
    fun decreaseAttribute(attribute: String): Boolean {
        val value = getAttributeValue(attribute)
        // 8 is the floor; at 8 or below nothing changes.
        if (value <= 8) return false
        
        val newValue = value - 1
        // The refund is priced by the new value so that it matches what increase charged for that
        // step: 15 to 14 refunds 2, and 14 to 13 refunds 1. Lowering from 17 or more gives a
        // newValue of 16 or more, so the method returns false.
        val cost = when {
            newValue in 8..13 -> 1
            newValue in 14..15 -> 2
            else -> return false
        }
        setAttributeValue(attribute, newValue)
        remainingPoints += cost
        return true
    }
    
    private fun getAttributeValue(attribute: String): Int {
        // Names other than the six listed read as 10.
        return when (attribute) {
            "strength" -> strength
            "dexterity" -> dexterity
            "constitution" -> constitution
            "intelligence" -> intelligence
            "wisdom" -> wisdom
            "charisma" -> charisma
            else -> 10
        }
    }
    
    private fun setAttributeValue(attribute: String, value: Int) {
        // Unknown names fall through with no effect.
        when (attribute) {
            "strength" -> strength = value
            "dexterity" -> dexterity = value
            "constitution" -> constitution = value
            "intelligence" -> intelligence = value
            "wisdom" -> wisdom = value
            "charisma" -> charisma = value
        }
    }
    
    // Doll character attribute methods
    fun getDollAttributeValue(attribute: String): Int {
        return when (attribute) {
            "strength" -> dollStrength
            "dexterity" -> dollDexterity
            "constitution" -> dollConstitution
            "intelligence" -> dollIntelligence
            "wisdom" -> dollWisdom
            "charisma" -> dollCharisma
            else -> 10
        }
    }
    
    /**
     * Writes the value directly, with no range check and no change to dollRemainingPoints.
     */
    fun setDollAttributeValue(attribute: String, value: Int) {
        when (attribute) {
            "strength" -> dollStrength = value
            "dexterity" -> dollDexterity = value
            "constitution" -> dollConstitution = value
            "intelligence" -> dollIntelligence = value
            "wisdom" -> dollWisdom = value
            "charisma" -> dollCharisma = value
        }
    }
    
    /**
     * Uses the same cost table as increaseAttribute, but charges dollRemainingPoints and never
     * touches the hero's budget.
     */
    fun increaseDollAttribute(attribute: String): Boolean {
        val value = getDollAttributeValue(attribute)
        val cost = when {
            value in 8..13 -> 1
            value in 14..15 -> 2
            else -> return false
        }
        if (dollRemainingPoints >= cost) {
            setDollAttributeValue(attribute, value + 1)
            dollRemainingPoints -= cost
            return true
        }
        return false
    }
    
    fun decreaseDollAttribute(attribute: String): Boolean {
        val value = getDollAttributeValue(attribute)
        // Same floor of 8 and the same new-value pricing as decreaseAttribute.
        if (value <= 8) return false
        
        val newValue = value - 1
        val cost = when {
            newValue in 8..13 -> 1
            newValue in 14..15 -> 2
            else -> return false
        }
        setDollAttributeValue(attribute, newValue)
        dollRemainingPoints += cost
        return true
    }
    
    /**
     * Restores only the doll's scores and budget; the doll's role, race, class, name and character
     * object are kept.
     */
    fun resetDollAttributes() {
        dollStrength = 10
        dollDexterity = 10
        dollConstitution = 10
        dollIntelligence = 10
        dollWisdom = 10
        dollCharisma = 10
        dollRemainingPoints = 27
    }
}

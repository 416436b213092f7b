package com.galderen.ai.ui.components

/**
 * Summary data of a saved slot.
 *
 * @property storyId Identifier of the story.
 * @property title Story title.
 * @property characterName Player character name.
 * @property characterRace Player character race.
 * @property characterClass Player character class.
 * @property characterLevel Player character level.
 * @property currentHp Current player hit points.
 * @property maxHp Maximum player hit points.
 * @property lastPlayedAt Time of last play.
 */
data class SaveSlotData(
    val storyId: String,
    val title: String,
    val characterName: String,
    val characterRace: String,
    val characterClass: String,
    val characterLevel: Int,
    val currentHp: Int,
    val maxHp: Int,
    val lastPlayedAt: Long
)

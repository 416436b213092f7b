package com.galderen.ai.dnd

import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.DollRole
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.data.repository.DndCharacterRepository
import com.galderen.ai.data.repository.DndStoryRepository
import com.galderen.ai.data.repository.DollRepository
import com.galderen.ai.dnd.ai.DndAiService
import com.galderen.ai.dnd.narrative.NpcAvatarService
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class DndChatHandler @Inject constructor(
    private val storyRepository: DndStoryRepository,
    private val characterRepository: DndCharacterRepository,
    private val dollRepository: DollRepository,
    private val npcAvatarService: NpcAvatarService
) {
    private val _currentStory = MutableStateFlow<DndStory?>(null)
    private val _playerCharacter = MutableStateFlow<DndCharacter?>(null)
    private val _playerNpcAvatarUrl = MutableStateFlow<String?>(null)
    private val _dollNpcAvatarUrl = MutableStateFlow<String?>(null)
    /**
     * Starts at the first declared step.
     */
    private val _creationStep = MutableStateFlow(CharacterCreationStep.values().first())
    private val _dollCharacterName = MutableStateFlow<String?>(null)
    private val _dollCharacter = MutableStateFlow<DndCharacter?>(null)
    private val creationState = CharacterCreationState()

    /**
     * 快速开始流程：自动执行全部步骤
     */
    private suspend fun quickStartToConfirmation(dollId: String): List<Message> {
        val messages = mutableListOf<Message>()

        creationState.setParsedStoryPreference(
            DndAiService.ParsedPreferenceResult(
                "史诗奇幻",
                "成为传奇英雄",
                "冒险与挑战",
                listOf("魔法", "怪物", "宝藏", "地下城"),
                "经典英雄冒险",
                true,
                ""
            )
        )

        val character = generateRandomCharacter()
        // Returns before anything is stored or the step changes. The story preference set above
        // stays in creationState.
        if (character == null) {
            messages.add(createNarrationMessage(dollId, "创建角色时出错，请重试。", MessageSubtype.SYSTEM_INFO))
            return messages
        }
        // Mirrors the manual creation choices so later steps read creationState the same way. A
        // null background falls back to a fixed default.
        creationState.setCharacterName(character.name)
        creationState.setSelectedRace(character.race)
        creationState.setSelectedClass(character.characterClass)
        creationState.setSelectedBackground(character.background ?: "平民英雄")
        creationState.setCreationMethod("random")
        _playerCharacter.value = character
        creationState.setDollRole("partner")

        val dollCharacter = generateRandomDollCharacter()
        creationState.setDollCharacterRace(dollCharacter.race)
        creationState.setDollCharacterClass(dollCharacter.characterClass)
        creationState.setDollCharacterName(dollCharacter.name)
        _dollCharacterName.value = dollCharacter.name

        creationState.setStoryGoal(
            StoryGoal("探索世界", listOf("获得财富", "提升实力"), emptyList())
        )

        val story = DndStory(
            null,
            dollId,
            "",
            DollRole.PARTNER.value,
            "${character.name}的故事",
            null,
            "序章：冒险的开始",
            "{}",
            null,
            """{"chapter":"序章","title":"冒险的开始","summary":"英雄踏上冒险之旅"}""",
            0L,
            null,
            creationState.storyGoal.primaryGoal,
            "custom",
            false
        )
        // The story is stored first so both characters can be saved with its id.
        storyRepository.createStory(story)
        _currentStory.value = story

        val characterWithStoryId = character.copy(storyId = story.id).also { characterRepository.createCharacter(it) }
        val dollCharacterWithStoryId = dollCharacter.copy(storyId = story.id).also { characterRepository.createCharacter(it) }
        _dollCharacter.value = dollCharacterWithStoryId

        // Auto-assign NPC avatar for player character
        val playerNpcAvatar = characterWithStoryId.avatarUrl ?: npcAvatarService.getOrAssignAvatar(
            characterWithStoryId.name,
            buildNpcDescriptionForAvatar(
                race = characterWithStoryId.race,
                gender = creationState.selectedGender,
                title = characterWithStoryId.characterClass
            ),
            characterWithStoryId.race
        )
        // Only a null avatarUrl triggers assignment here. A blank one is kept, unlike the doll
        // branch below, which treats blank as absent.
        _playerNpcAvatarUrl.value = playerNpcAvatar

        // Auto-assign NPC avatar for doll character — prefer the character's own avatar, then the doll's avatar
        val dollEntity = dollRepository.getDollByIdSync(story.dollId)
        // Blank values count as absent at each level, so an empty avatar string falls through to
        // the next source.
        val dollNpcAvatar = if (!dollCharacterWithStoryId.avatarUrl.isNullOrBlank()) {
            dollCharacterWithStoryId.avatarUrl
        } else if (dollEntity?.avatar?.isNotBlank() == true) {
            dollEntity.avatar
        } else {
            npcAvatarService.getOrAssignAvatar(
                dollCharacterWithStoryId.name,
                buildNpcDescriptionForAvatar(
                    race = dollCharacterWithStoryId.race,
                    gender = creationState.selectedGender,
                    title = dollCharacterWithStoryId.characterClass
                ),
                dollCharacterWithStoryId.race
            )
        }
        // Both avatar descriptions use creationState.selectedGender, which this method never sets,
        // so player and partner share whatever value is already there.
        _dollNpcAvatarUrl.value = dollNpcAvatar

        messages.add(createNarrationMessage(dollId, buildString {
            appendLine("🚀 快速开始！")
            appendLine()
            appendLine("📌 你的角色: ${character.name} (${character.race} ${character.characterClass})")
            appendLine("🐗 你的伙伴: ${dollCharacter.name} (${dollCharacter.race} ${dollCharacter.characterClass})")
            appendLine()
            appendLine("已为你创建角色和伙伴，准备开始冒险！")
        }, MessageSubtype.SYSTEM_INFO))

        // Nothing is emitted here; all messages are returned together at the end, so this pause
        // delays the whole result rather than spacing the messages apart.
        delay(500)
        // Jumps straight to CONFIRM_START and skips every step in between, because all creation
        // choices were already filled in above.
        _creationStep.value = CharacterCreationStep.CONFIRM_START
        messages.add(createFinalConfirmationMessage(dollId, character))

        return messages
    }

}

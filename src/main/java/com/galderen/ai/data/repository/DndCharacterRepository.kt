/*
 * Routes all character reads and writes to a database chosen for the signed-in user. Each public
 * method first calls getCharacterDao, which reads the current auth session, gets that user's
 * database from UserDatabaseManager and returns its character DAO. The call is then passed on as
 * is, except that updates stamp a new time and list reads return a snapshot. The session is looked
 * up again on every call, so if the user changes between calls, later calls go to the other user's
 * database.
 */
package com.galderen.ai.data.repository

import com.galderen.ai.data.local.database.DndCharacterDao
import com.galderen.ai.data.local.database.UserDatabaseManager
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.entity.DndCharacter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * DnD Character Repository
 * Uses user-specific database for data isolation
 */
@Singleton
class DndCharacterRepository @Inject constructor(
    private val userDatabaseManager: UserDatabaseManager,
    private val userPreferences: UserPreferences
) {
    
    /**
     * Nothing is cached here, so every repository call pays for one session read and one database
     * lookup.
     */
    private suspend fun getCharacterDao(): DndCharacterDao {
        // first() suspends until the session flow emits, then takes that single value and stops
        // collecting.
        val authSession = userPreferences.authSession.first()
        // The user id is turned into a string and used as the key for the database.
        val database = userDatabaseManager.getDatabase(authSession.userId.toString())
        return database.dndCharacterDao()
    }
    
    suspend fun createCharacter(character: DndCharacter) {
        getCharacterDao().insertCharacter(character)
    }
    
    suspend fun createCharacters(characters: List<DndCharacter>) {
        getCharacterDao().insertCharacters(characters)
    }
    
    suspend fun updateCharacter(character: DndCharacter) {
        // copy stamps updatedAt with the current epoch milliseconds, so any updatedAt the caller
        // set is replaced. The caller's object is left unchanged.
        getCharacterDao().updateCharacter(character.copy(updatedAt = System.currentTimeMillis()))
    }
    
    suspend fun deleteCharacter(characterId: String) {
        getCharacterDao().deleteCharacter(characterId)
    }
    
    suspend fun deleteCharactersByStory(storyId: String) {
        getCharacterDao().deleteCharactersByStoryId(storyId)
    }
    
    suspend fun getCharacterById(characterId: String): DndCharacter? {
        return getCharacterDao().getCharacterById(characterId)
    }
    
    suspend fun getCharactersByStory(storyId: String): List<DndCharacter> {
        // The DAO returns a flow, and first() returns only its current list, so later database
        // changes do not reach this caller.
        return getCharacterDao().getCharactersByStoryId(storyId).first()
    }
    
    suspend fun getPlayerCharacter(storyId: String): DndCharacter? {
        return getCharacterDao().getPlayerCharacter(storyId)
    }
    
    suspend fun getNPCsByStory(storyId: String): List<DndCharacter> {
        // Like getCharactersByStory, this returns a one-time list instead of a live stream.
        return getCharacterDao().getNPCsByStoryId(storyId).first()
    }
    
    suspend fun getCharacterByName(storyId: String, name: String): DndCharacter? {
        return getCharacterDao().getCharacterByName(storyId, name)
    }
    
    suspend fun getCharactersAtLocation(storyId: String, location: String): List<DndCharacter> {
        return getCharacterDao().getCharactersAtLocation(storyId, location)
    }
    
    /**
     * Changes one field by character id without loading the whole entity first.
     */
    suspend fun updateHP(characterId: String, hp: Int) {
        getCharacterDao().updateHP(characterId, hp)
    }
    
    suspend fun updateLocation(characterId: String, location: String) {
        getCharacterDao().updateLocation(characterId, location)
    }
    
    suspend fun updateStatus(characterId: String, status: String) {
        getCharacterDao().updateStatus(characterId, status)
    }
    
    suspend fun updateLevel(characterId: String, level: Int) {
        getCharacterDao().updateLevel(characterId, level)
    }
    
    suspend fun updateNPCMemory(characterId: String, memory: String) {
        getCharacterDao().updateNPCMemory(characterId, memory)
    }
    
    /**
     * The equipment, inventory and spell data arrive as JSON strings the caller has already built,
     * and they are passed on without being parsed or checked.
     */
    suspend fun updateEquipment(characterId: String, equipmentJson: String) {
        getCharacterDao().updateEquipment(characterId, equipmentJson)
    }
    
    suspend fun updateInventory(characterId: String, inventoryJson: String) {
        getCharacterDao().updateInventory(characterId, inventoryJson)
    }
    
    suspend fun updateSpellcasting(characterId: String, spellDataJson: String) {
        getCharacterDao().updateSpellcasting(characterId, spellDataJson)
    }
    
    suspend fun getCharacterCountByStory(storyId: String): Int {
        return getCharacterDao().getCharacterCountByStory(storyId)
    }
    
    suspend fun getNPCCountByStory(storyId: String): Int {
        return getCharacterDao().getNPCCountByStory(storyId)
    }
}

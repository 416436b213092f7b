package com.galderen.ai.ui.viewmodels

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.model.AvailableModel
import com.galderen.ai.data.repository.DndCharacterRepository
import com.galderen.ai.data.repository.ModelRepository
import com.galderen.ai.ui.components.InventoryItem
import com.galderen.ai.ui.components.parseInventoryItems
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

class ChatViewModel(application: Application) : ViewModel() {

    private val context: Context = application.applicationContext
    private val characterRepository = DndCharacterRepository(context)
    private val modelRepository: ModelRepository

    private val _availableModels = MutableStateFlow<List<AvailableModel>>(emptyList())

    private val userVipLevel: StateFlow<Int>

    /**
     * Increments the first entry whose name matches exactly, or appends a new entry with quantity
     * 1, and returns a copy of the character without saving it.
     */
    private fun addItemToInventory(character: DndCharacter, itemName: String): DndCharacter {
        val gson = com.google.gson.Gson()

        val inventoryList = parseInventoryItems(character.inventoryJson).toMutableList()

        val existingIndex = inventoryList.indexOfFirst { it.name == itemName }
        if (existingIndex >= 0) {
            val existing = inventoryList[existingIndex]
            inventoryList[existingIndex] = existing.copy(quantity = existing.quantity + 1)
        } else {
            inventoryList.add(InventoryItem(itemName, 1))
        }

        // The inventory is written back as a JSON array of objects with "name" and "quantity"
        // keys.
        val updatedJson = gson.toJson(inventoryList.map { item ->
            mapOf("name" to item.name, "quantity" to item.quantity)
        })

        return character.copy(inventoryJson = updatedJson)
    }

    /**
     * Tries three sources in order: a forced backend fetch, the repository's non-forced result,
     * then the local file. The first success wins, even if its list is empty.
     */
    private fun loadAvailableModels() {
        viewModelScope.launch {
            try {
                val backendResult = modelRepository.getAvailableModels(forceRefresh = true)
                if (backendResult.isSuccess) {
                    val models = backendResult.getOrThrow()
                    _availableModels.value = models
                    return@launch
                }
                backendResult.exceptionOrNull()?.let {
                    Log.e("ChatViewModel", "Failed to load available models from backend, trying cache", it)
                }

                val cachedResult = modelRepository.getAvailableModels(forceRefresh = false)
                if (cachedResult.isSuccess) {
                    val models = cachedResult.getOrThrow()
                    _availableModels.value = models
                    return@launch
                }
                cachedResult.exceptionOrNull()?.let {
                    Log.e("ChatViewModel", "Cache also failed", it)
                }

                // Last resort: the model list saved to the app's files directory
                val models = try {
                    val cachedFile = java.io.File(context.filesDir, "available_models.json")
                    if (cachedFile.exists()) {
                        val modelsJson = cachedFile.readText()
                        // Fields in the file that AvailableModel does not declare are ignored
                        // instead of failing the decode.
                        val json = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }
                        json.decodeFromString<List<AvailableModel>>(modelsJson)
                    } else {
                        emptyList()
                    }
                } catch (e: Exception) {
                    Log.e("ChatViewModel", "Error reading local cache file", e)
                    emptyList()
                }

                // An empty or unreadable file leaves whatever list is already held.
                if (models.isNotEmpty()) {
                    _availableModels.value = models
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Error loading available models", e)
            }
        }
    }

    /**
     * On failure the current list is kept. The failure toast only appears when the result carries
     * an exception.
     */
    fun refreshAvailableModels() {
        viewModelScope.launch {
            try {
                showToast("正在刷新模型列表...")
                val result = modelRepository.getAvailableModels(forceRefresh = true)
                if (result.isSuccess) {
                    val models = result.getOrThrow()
                    _availableModels.value = models
                    showToast("模型列表已更新")
                } else {
                    result.exceptionOrNull()?.let {
                        Log.e("ChatViewModel", "Failed to refresh available models", it)
                        showToast("刷新失败，请稍后重试")
                    }
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Error refreshing available models", e)
                showToast("刷新失败")
            }
        }
    }

    /**
     * A model is shown when its minVipLevel is at most the user's level. For example, level 1 sees
     * models needing 0 or 1 but not 2.
     */
    fun getAvailableModelsForCurrentUser(): List<AvailableModel> {
        val vipLevel = userVipLevel.value
        return _availableModels.value.filter { model ->
            model.minVipLevel <= vipLevel
        }
    }

    fun equipItem(character: DndCharacter, slotKey: String, itemName: String?) {
        viewModelScope.launch {
            try {
                val gson = com.google.gson.Gson()
                val type = object : com.google.gson.reflect.TypeToken<MutableMap<String, String?>>() {}.type

                // A missing, empty or unparsable equipment JSON starts from an empty map, so no
                // previous item is returned to the inventory.
                val equipment: MutableMap<String, String?> = try {
                    if (character.equipmentJson.isNullOrEmpty()) {
                        mutableMapOf()
                    } else {
                        gson.fromJson(character.equipmentJson, type) ?: mutableMapOf()
                    }
                } catch (e: Exception) {
                    mutableMapOf()
                }

                // The item previously in the slot goes back to the inventory; a null item name empties the slot
                val previousItem = equipment[slotKey]
                equipment[slotKey] = itemName
                var updated = character.copy(equipmentJson = gson.toJson(equipment))
                // The old item is added back before the new one is removed, so re-equipping the
                // same item leaves its count unchanged. A new item not found in the inventory is
                // still equipped.
                if (!previousItem.isNullOrEmpty()) {
                    updated = addItemToInventory(updated, previousItem)
                }
                if (!itemName.isNullOrEmpty()) {
                    updated = removeItemFromInventory(updated, itemName)
                }
                characterRepository.updateCharacter(updated)
            } catch (e: Exception) {
                Log.e("ChatViewModel", "装备物品失败", e)
                showToast("装备物品失败")
            }
        }
    }

    fun useInventoryItem(itemName: String) {
        viewModelScope.launch {
            try {
                // Does nothing when there is no player character.
                val currentChar = playerCharacter.value ?: return@launch
                val updated = removeItemFromInventory(currentChar, itemName)
                characterRepository.updateCharacter(updated)
                showToast("使用了 $itemName")
            } catch (e: Exception) {
                Log.e("ChatViewModel", "使用物品失败", e)
                showToast("使用物品失败")
            }
        }
    }

    fun discardInventoryItem(itemName: String, quantity: Int) {
        viewModelScope.launch {
            try {
                val currentChar = playerCharacter.value ?: return@launch
                val updated = removeItemFromInventory(currentChar, itemName, quantity)
                characterRepository.updateCharacter(updated)
                showToast("丢弃了 $itemName x$quantity")
            } catch (e: Exception) {
                Log.e("ChatViewModel", "丢弃物品失败", e)
                showToast("丢弃物品失败")
            }
        }
    }

    /**
     * Only the first entry with a matching name is affected. Removing at least the held amount
     * drops the entry, so holding 3 and discarding 5 removes it. An unknown name leaves the list
     * unchanged.
     */
    private fun removeItemFromInventory(character: DndCharacter, itemName: String, quantity: Int = 1): DndCharacter {
        val gson = com.google.gson.Gson()

        val inventoryList = parseInventoryItems(character.inventoryJson).toMutableList()

        val existingIndex = inventoryList.indexOfFirst { it.name == itemName }
        if (existingIndex >= 0) {
            val existing = inventoryList[existingIndex]
            val newQuantity = existing.quantity - quantity
            if (newQuantity > 0) {
                inventoryList[existingIndex] = existing.copy(quantity = newQuantity)
            } else {
                inventoryList.removeAt(existingIndex)
            }
        }

        val updatedJson = gson.toJson(inventoryList.map { item ->
            mapOf("name" to item.name, "quantity" to item.quantity)
        })

        return character.copy(inventoryJson = updatedJson)
    }

    enum class DocumentRequestType {
        WORD,
        EXCEL
    }

    companion object
}

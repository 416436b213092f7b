/*
 * Saves and loads D&D game state as JSON files in two app-private folders, one for auto saves and
 * one for all other save types. saveGame reads a story, its characters and its goals from the
 * repositories, wraps them with metadata in CompleteSaveData, writes the file, trims older saves
 * of the same kind and stores the story JSON back through the story repository. loadGame and the
 * lookups that call it parse a file with the same Gson instance and write its contents back to the
 * database. Listing methods scan both folders and build SaveSlot summaries, and they skip files
 * that cannot be read or parsed. Two state flows publish the last full slot list and the slot most
 * recently loaded.
 */
package com.galderen.ai.dnd.save

import android.content.Context
import com.google.gson.Gson
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.PlayerGoal
import com.galderen.ai.data.repository.DndCharacterRepository
import com.galderen.ai.data.repository.DndStoryRepository
import com.galderen.ai.data.repository.PlayerGoalRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 存档服务
 * 支持D&D模组的存档和载入功能
 */
@Singleton
class SaveLoadService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val storyRepository: DndStoryRepository,
    private val characterRepository: DndCharacterRepository,
    private val goalRepository: PlayerGoalRepository
) {

    /**
     * One Gson instance serialises every save file and parses it again, so writing and reading use
     * the same field mapping.
     */
    private val gson = Gson()

    // 存档槽状态
    private val _saveSlots = MutableStateFlow<List<SaveSlot>>(emptyList())
    /**
     * Only getAllSaveSlots assigns this list; the per-story lookups and deleteSave leave it
     * unchanged.
     */
    val saveSlots: StateFlow<List<SaveSlot>> = _saveSlots.asStateFlow()

    // 当前存档槽
    private val _currentSaveSlot = MutableStateFlow<SaveSlot?>(null)
    /**
     * Only set after loadGame has parsed a file and restored its data without throwing.
     */
    val currentSaveSlot: StateFlow<SaveSlot?> = _currentSaveSlot.asStateFlow()

    companion object {
        // Limits apply per story. With one auto save kept, each new auto save removes the older
        // ones for the same story.
        private const val MAX_MANUAL_SAVES = 20
        private const val MAX_AUTO_SAVES = 1
        private const val AUTO_SAVE_PREFIX = "autosave_"
        private const val MANUAL_SAVE_PREFIX = "manualsave_"
    }

    /**
     * Created on first access with mkdirs, so the later listFiles calls normally find an existing
     * folder instead of returning null.
     */
    private val autoSaveDir: File by lazy { File(context.filesDir, "dnd_autosaves").apply { mkdirs() } }
    private val manualSaveDir: File by lazy { File(context.filesDir, "dnd_manualsaves").apply { mkdirs() } }

    /**
     * 保存游戏状态
     * @param storyId 故事ID
     * @param saveType 存档类型
     * @param customTitle 自定义存档名
     * @return 存档路径
     */
    suspend fun saveGame(
        storyId: String,
        saveType: SaveType = SaveType.AUTO,
        customTitle: String? = null
    ): Result<String> {
        // Every exception, including the one from resolveSaveFile, becomes Result.failure instead
        // of propagating to the caller.
        return try {
            val story = storyRepository.getStoryById(storyId)
                ?: return Result.failure(Exception("故事不存在"))

            // Location and summary come from the first character with isPlayer set. For a player
            // named Aria at level 3 the summary is "Aria Lv.3"; with no player both stay null.
            val characters = characterRepository.getCharactersByStory(storyId)
            val goals = goalRepository.getGoalsByStoryId(storyId)

            // 构建存档数据
            val saveData = CompleteSaveData(
                story = story,
                characters = characters,
                goals = goals,
                metadata = SaveMetadata(
                    saveTime = System.currentTimeMillis(),
                    playTime = story.gameTimeSeconds,
                    saveType = saveType,
                    chapter = story.currentChapter,
                    location = characters.firstOrNull { it.isPlayer }?.currentLocation,
                    characterSummary = characters.firstOrNull { it.isPlayer }?.let { "${it.name} Lv.${it.level}" },
                    previewText = generatePreviewText(story, characters.firstOrNull { it.isPlayer })
                )
            )

            val json = gson.toJson(saveData)

            // 确定文件名和路径
            val fileName = generateSaveFileName(storyId, saveType)

            // Only AUTO goes to the auto folder; QUICK and CHECKPOINT share the manual folder and
            // are told apart by their file prefix.
            val saveDir = when (saveType) {
                SaveType.AUTO -> autoSaveDir
                SaveType.MANUAL -> manualSaveDir
                SaveType.QUICK -> manualSaveDir
                SaveType.CHECKPOINT -> manualSaveDir
            }

            // writeText replaces an existing file, so two saves of one type for one story within
            // the same second keep only the later one.
            val saveFile = resolveSaveFile(saveDir, fileName)
            saveFile.writeText(json)

            // 限制存档数量
            if (saveType == SaveType.AUTO) {
                // Cleanup runs after the new file is written, so the newest save is counted and
                // survives as the most recently modified file.
                cleanupOldAutoSaves(storyId)
            } else {
                cleanupOldManualSaves(storyId)
            }

            // 同时更新故事的状态JSON
            val storyJson = gson.toJson(story)
            // Besides the file, the story row gets its own JSON, built from the story as it was
            // read at the start of this call.
            storyRepository.updateStoryState(storyId, storyJson)

            Result.success(saveFile.absolutePath)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 快速存档
     */
    suspend fun quickSave(storyId: String): Result<String> {
        // The title is passed through, but saveGame does not use customTitle when it builds the
        // file or the metadata.
        return saveGame(storyId, SaveType.QUICK, "快速存档")
    }

    /**
     * 自动存档
     */
    suspend fun autoSave(storyId: String): Result<String> {
        return saveGame(storyId, SaveType.AUTO)
    }

    /**
     * 手动存档
     */
    suspend fun manualSave(storyId: String, title: String): Result<String> {
        return saveGame(storyId, SaveType.MANUAL, title)
    }

    /**
     * 载入存档
     * @param saveFilePath 存档文件路径
     */
    suspend fun loadGame(saveFilePath: String): Result<CompleteSaveData> {
        return try {
            val saveFile = File(saveFilePath)
            // A missing file fails here without touching the database or currentSaveSlot.
            if (!saveFile.exists()) {
                return Result.failure(Exception("存档文件不存在"))
            }

            val json = saveFile.readText()
            val saveData = gson.fromJson(json, CompleteSaveData::class.java)

            // 恢复故事状态
            restoreSaveData(saveData)

            // 更新当前存档槽
            _currentSaveSlot.value = createSaveSlotFromData(saveData, saveFilePath)

            Result.success(saveData)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 载入最新的存档
     */
    suspend fun loadLatestSave(storyId: String): Result<CompleteSaveData> {
        val saves = getSaveSlotsForStory(storyId)
        // The choice uses the saveTime stored in each file's metadata, not the file's modification
        // time.
        val latestSave = saves.maxByOrNull { it.saveTime }
            ?: return Result.failure(Exception("没有找到存档"))

        // An exception thrown inside loadGame comes back as a failure, but one thrown while
        // listing slots is not caught here.
        return loadGame(latestSave.filePath ?: return Result.failure(Exception("存档路径无效")))
    }

    /**
     * 恢复存档数据到数据库
     */
    private suspend fun restoreSaveData(saveData: CompleteSaveData) {
        // The story is written first, then each character and each goal in file order. An
        // exception partway through leaves the earlier writes in place, and loadGame reports it as
        // a failure.
        storyRepository.createStory(saveData.story)

        saveData.characters.forEach { character ->
            characterRepository.createCharacter(character)
        }

        saveData.goals.forEach { goal ->
            goalRepository.createGoal(goal)
        }
    }

    /**
     * 获取指定故事的所有存档
     */
    suspend fun getSaveSlotsForStory(storyId: String): List<SaveSlot> {
        // Files are matched by whether their name contains storyId, which the file naming in
        // generateSaveFileName puts between the prefix and the timestamp.
        val saves = mutableListOf<SaveSlot>()

        // 扫描自动存档目录
        autoSaveDir.listFiles { file -> file.name.contains(storyId) }?.forEach { file ->
            loadSaveSlotFromFile(file)?.let { saves.add(it) }
        }

        // 扫描手动存档目录
        manualSaveDir.listFiles { file -> file.name.contains(storyId) }?.forEach { file ->
            loadSaveSlotFromFile(file)?.let { saves.add(it) }
        }

        // The newest save comes first. Unreadable files were already dropped by
        // loadSaveSlotFromFile.
        return saves.sortedByDescending { it.saveTime }
    }

    /**
     * 获取所有存档槽
     */
    suspend fun getAllSaveSlots(): List<SaveSlot> {
        val saves = mutableListOf<SaveSlot>()

        autoSaveDir.listFiles()?.forEach { file ->
            loadSaveSlotFromFile(file)?.let { saves.add(it) }
        }

        manualSaveDir.listFiles()?.forEach { file ->
            loadSaveSlotFromFile(file)?.let { saves.add(it) }
        }

        // This method updates saveSlots, so observers see the full list only after it is called.
        _saveSlots.value = saves.sortedByDescending { it.saveTime }
        return _saveSlots.value
    }

    /**
     * 删除存档
     */
    suspend fun deleteSave(saveSlot: SaveSlot): Result<Unit> {
        // The Boolean from File.delete is ignored, so a file that could not be removed still
        // yields success.
        return try {
            saveSlot.filePath?.let { path ->
                File(path).delete()
            }
            // 刷新列表
            getSaveSlotsForStory(saveSlot.storyId)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 删除故事的所有存档
     */
    suspend fun deleteAllSavesForStory(storyId: String) {
        val saves = getSaveSlotsForStory(storyId)
        // Each deletion has its own Result, and those results are discarded here.
        saves.forEach { deleteSave(it) }
    }

    /**
     * 生成存档文件名
     */
    private fun generateSaveFileName(storyId: String, saveType: SaveType): String {
        val prefix = when (saveType) {
            SaveType.AUTO -> AUTO_SAVE_PREFIX
            SaveType.MANUAL -> MANUAL_SAVE_PREFIX
            SaveType.QUICK -> "quicksave_"
            SaveType.CHECKPOINT -> "checkpoint_"
        }
        // The name is prefix, story id and a timestamp with second resolution, and the .json
        // suffix is added after it.
        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        return "${prefix}${storyId}_${dateFormat.format(Date())}.json"
    }

    /**
     * 在存档目录内解析存档文件
     */
    private fun resolveSaveFile(dir: File, fileName: String): File {
        val file = File(dir, fileName)
        // Comparing canonical paths rejects a story id with path separators or ".." that would
        // place the file outside dir or in a subfolder. The exception is caught by the caller's
        // try.
        if (file.canonicalFile.parentFile != dir.canonicalFile) {
            throw IllegalArgumentException("存档文件名无效")
        }
        return file
    }

    /**
     * 清理旧的自动存档
     */
    private fun cleanupOldAutoSaves(storyId: String) {
        val files = autoSaveDir.listFiles { file ->
            file.name.contains(storyId) && file.name.startsWith(AUTO_SAVE_PREFIX)
        }?.sortedBy { it.lastModified() }

        // Files are sorted oldest first. With 3 matching auto saves and a limit of 1, take(2)
        // deletes the two oldest.
        if (files != null && files.size > MAX_AUTO_SAVES) {
            files.take(files.size - MAX_AUTO_SAVES).forEach { it.delete() }
        }
    }

    /**
     * 清理旧的手动存档
     */
    private fun cleanupOldManualSaves(storyId: String) {
        // Only files with the manual prefix are counted, so quick and checkpoint files in the same
        // folder are never removed here. With 22 manual saves, the 2 oldest are deleted.
        val files = manualSaveDir.listFiles { file ->
            file.name.contains(storyId) && file.name.startsWith(MANUAL_SAVE_PREFIX)
        }?.sortedBy { it.lastModified() }

        if (files != null && files.size > MAX_MANUAL_SAVES) {
            files.take(files.size - MAX_MANUAL_SAVES).forEach { it.delete() }
        }
    }

    /**
     * 生成预览文本
     */
    private fun generatePreviewText(story: DndStory, playerCharacter: DndCharacter?): String {
        val sb = StringBuilder()
        // With display time T and a player Aria in the Tavern the result is "T | Aria @ Tavern".
        // Without a player it is just T.
        sb.append("${story.displayTime}")
        if (playerCharacter != null) {
            sb.append(" | ${playerCharacter.name}")
            if (!playerCharacter.currentLocation.isNullOrEmpty()) {
                sb.append(" @ ${playerCharacter.currentLocation}")
            }
        }
        return sb.toString()
    }

    /**
     * 从文件加载存档槽信息
     */
    private fun loadSaveSlotFromFile(file: File): SaveSlot? {
        // The whole file is parsed just to build a summary. Any read or parse error returns null,
        // which callers treat as no slot.
        return try {
            val json = file.readText()
            val saveData = gson.fromJson(json, CompleteSaveData::class.java)
            createSaveSlotFromData(saveData, file.absolutePath)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 从存档数据创建存档槽
     */
    private fun createSaveSlotFromData(saveData: CompleteSaveData, filePath: String): SaveSlot {
        // id and storyId both take the story's id, so every slot of one story has the same id, and
        // only filePath tells the slots apart.
        return SaveSlot(
            id = saveData.story.id,
            storyId = saveData.story.id,
            dollId = saveData.story.dollId,
            title = saveData.story.title,
            saveTime = saveData.metadata.saveTime,
            saveType = saveData.metadata.saveType,
            previewText = saveData.metadata.previewText,
            characterSummary = saveData.metadata.characterSummary,
            isAutoSave = saveData.metadata.saveType == SaveType.AUTO,
            filePath = filePath
        )
    }

    /**
     * 导出存档
     */
    suspend fun exportSave(
        saveSlot: SaveSlot,
        exportPath: String
    ): Result<String> {
        return try {
            // copyTo overwrites an existing destination file. It is a byte copy, so the exported
            // file is identical to the save.
            val sourceFile = saveSlot.filePath ?: return Result.failure(Exception("源存档路径无效"))
            val destFile = File(exportPath)

            File(sourceFile).copyTo(destFile, overwrite = true)

            Result.success(destFile.absolutePath)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 导入存档
     */
    suspend fun importSave(importPath: String): Result<SaveSlot> {
        return try {
            val importFile = File(importPath)
            if (!importFile.exists()) {
                return Result.failure(Exception("导入文件不存在"))
            }

            val json = importFile.readText()
            // The file is parsed before copying, so unreadable JSON fails the import without
            // leaving a copy behind.
            val saveData = gson.fromJson(json, CompleteSaveData::class.java)

            // 生成新的存档文件路径
            val fileName = generateSaveFileName(saveData.story.id, SaveType.MANUAL)
            // The import is named and stored as a manual save, but its slot takes saveType from
            // the file's own metadata. No cleanup runs, so it can push the count past the manual
            // limit.
            val destFile = resolveSaveFile(manualSaveDir, fileName)

            importFile.copyTo(destFile, overwrite = true)

            val saveSlot = createSaveSlotFromData(saveData, destFile.absolutePath)
            Result.success(saveSlot)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取存档详情
     */
    suspend fun getSaveDetails(saveSlot: SaveSlot): Result<CompleteSaveData> {
        // This goes through loadGame, so reading the details also writes the save back to the
        // database and changes currentSaveSlot.
        val filePath = saveSlot.filePath ?: return Result.failure(Exception("存档路径无效"))
        return loadGame(filePath)
    }

    /**
     * 检查是否有存档
     */
    suspend fun hasSaves(storyId: String): Boolean {
        return getSaveSlotsForStory(storyId).isNotEmpty()
    }

    /**
     * 获取最后存档时间
     */
    suspend fun getLastSaveTime(storyId: String): Long? {
        val saves = getSaveSlotsForStory(storyId)
        return saves.maxByOrNull { it.saveTime }?.saveTime
    }

    /**
     * 完整存档数据
     */
    data class CompleteSaveData(
        val story: DndStory,
        val characters: List<DndCharacter>,
        val goals: List<PlayerGoal>,
        val metadata: SaveMetadata
    )

    /**
     * 存档元数据
     */
    data class SaveMetadata(
        val version: Int = 1,
        val saveTime: Long = System.currentTimeMillis(),
        val playTime: Long = 0L,
        val saveType: SaveType,
        val chapter: String?,
        val location: String?,
        val characterSummary: String?,
        val previewText: String?
    )

    /**
     * 存档槽
     */
    data class SaveSlot(
        val id: String,
        val storyId: String,
        val dollId: String,
        val title: String,
        val saveTime: Long,
        val saveType: SaveType,
        val previewText: String?,
        val characterSummary: String?,
        val isAutoSave: Boolean,
        val filePath: String?
    )

    /**
     * 存档类型
     */
    enum class SaveType {
        /**
         * Only AUTO maps to the auto folder and to isAutoSave = true; the other three are written
         * to the manual folder.
         */
        AUTO,           // 自动存档
        MANUAL,         // 手动存档
        QUICK,          // 快速存档
        CHECKPOINT      // 关键节点存档
    }
}

/*
 * Drives the multi-step form for creating and editing a doll, holding every field as Compose
 * snapshot state that the screen reads directly and changes through this view model's methods.
 * Membership limits come from the VIP level and doll count collected in init, and they feed
 * canCreateDoll and canCreateCustomVoice, which saveDoll and createCustomVoice check before doing
 * any work. Voice lists, sample playback through MediaPlayer, microphone recording through
 * MediaRecorder and VRM model import each keep their own private handles, which stopVoiceSample,
 * clearRecordedCustomVoice and onCleared release. saveDoll merges the form over the loaded
 * original doll, or over a fresh Doll when creating, and then inserts or updates it through
 * DollRepository.
 */
package com.galderen.ai.ui.viewmodels

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.emotions.SemanticEmotionGraph
import com.galderen.ai.data.local.datastore.ModelDisplayNameDataStore
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.local.entity.ActionType
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.model.Voice
import com.galderen.ai.data.repository.DollRepository
import com.galderen.ai.data.repository.TaskRepository
import com.galderen.ai.data.repository.TtsRepository
import com.galderen.ai.data.repository.VrmFileInfo
import com.galderen.ai.data.repository.VrmFileRepository
import com.galderen.ai.data.repository.VrmValidationResult
import com.galderen.ai.util.Constants
import com.galderen.ai.util.ImageCompressor
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.time.LocalDate
import java.time.MonthDay
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 创作 / 编辑人偶：分步填写基本信息、人设、声音和形象（3D模型）
 *
 * 表单字段是 Compose 状态，界面直接读取；创建时按会员等级限制人偶数量和自制声音数量。
 */
@HiltViewModel
class CreateDollViewModel @Inject constructor(
    internal val dollRepository: DollRepository,
    private val ttsRepository: TtsRepository,
    private val userPreferences: UserPreferences,
    private val userProfilePreferences: UserProfilePreferences,
    private val taskRepository: TaskRepository,
    private val vrmFileRepository: VrmFileRepository,
    @ApplicationContext private val context: Context
) : ViewModel() {

    companion object {
        private const val TAG = "CreateDollViewModel"

        /**
         * Step indices run contiguously from 0 to 3; goToStep clamps every move into this range,
         * and STEP_TITLES lists one title per index in the same order.
         */
        const val STEP_BASIC = 0
        const val STEP_PERSONA = 1
        const val STEP_VOICE = 2
        const val STEP_MODEL = 3
        val STEP_TITLES = listOf("基本信息", "人设", "声音", "形象")

        // 会员权益表：普通用户 1 个人偶、不可自制声音；Lv1~Lv6 依次放宽
        private val DOLL_LIMITS = listOf(1, 3, 5, 10, 20, 50, 100)
        /**
         * Indexed by VIP level; level 0 allows no cloned voices, which createCustomVoice reports
         * with its own message.
         */
        private val CUSTOM_VOICE_LIMITS = listOf(0, 1, 1, 1, 3, 5, 10)

        /**
         * The level is clamped before indexing, so a negative level reads entry 0 and any level
         * above 6 reads the last entry; for example, level 9 allows 100 dolls and 10 custom
         * voices.
         */
        fun maxDollsForVipLevel(vipLevel: Int): Int =
            DOLL_LIMITS[vipLevel.coerceIn(0, DOLL_LIMITS.lastIndex)]

        fun maxCustomVoicesForVipLevel(vipLevel: Int): Int =
            CUSTOM_VOICE_LIMITS[vipLevel.coerceIn(0, CUSTOM_VOICE_LIMITS.lastIndex)]

        /** 内置3D模型：模型ID -> 显示名称（与悬浮窗使用的模型ID一致） */
        val BUILTIN_MODELS: Map<String, String> = linkedMapOf(
            "model_1" to "黑长直",
            "model_2" to "丧宅",
            "model_3" to "小黄毛",
            "model_4" to "冷酷",
            "model_5" to "天然",
            "model_6" to "黑皮小鬼",
            "model_7" to "眼镜",
            "model_8" to "成熟",
            "model_9" to "白色秘书"
        )

        /** 可一键填入的性格标签（决定人偶的初始情绪） */
        val PERSONALITY_TAGS = listOf("活泼", "温柔", "傲娇", "腹黑", "元气", "内向", "害羞", "天然呆")

        /**
         * The first entry is the default gender for a new doll.
         */
        val GENDERS = listOf("女", "男", "其他")

        /**
         * updateNickname rejects, rather than truncates, any value longer than this.
         */
        const val MAX_NICKNAME_LENGTH = 10

        /**
         * Spoken with the selected voice ID whenever playVoiceSample has to synthesize a sample.
         */
        private const val VOICE_SAMPLE_TEXT = "你好呀，很高兴认识你，以后请多多关照。"
    }

    // ==================== 步骤 ====================

    var currentStep by mutableStateOf(STEP_BASIC)
        private set

    /** 编辑时为人偶ID，创建时为 null */
    var editingDollId by mutableStateOf<String?>(null)
        private set

    /**
     * The doll as last loaded or saved; when it is null, saveDoll creates a new doll, and
     * otherwise it copies over this one, so fields the form does not edit are kept.
     */
    private var originalDoll: Doll? = null

    var isLoadingDoll by mutableStateOf(false)
        private set

    var isSaving by mutableStateOf(false)
        private set

    /**
     * Set by validation, load and save failures; cleared by clearError or by a passing
     * validateBasicInfo.
     */
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /** 一次性提示（Toast），界面显示后调用 clearToastMessage */
    var toastMessage by mutableStateOf<String?>(null)
        private set

    // ==================== 基本信息与人设 ====================

    var name by mutableStateOf("")
        private set
    var gender by mutableStateOf(GENDERS.first())
        private set
    var age by mutableStateOf("")
        private set
    var birthday by mutableStateOf("")
        private set
    var nickname by mutableStateOf("")
        private set
    var avatar by mutableStateOf("")
        private set
    /**
     * The picker Uri string kept beside the compressed copy stored in avatar, and saved with the
     * doll.
     */
    private var avatarSourcePath: String? = null
    var personality by mutableStateOf("")
        private set
    var background by mutableStateOf("")
        private set
    var likes by mutableStateOf("")
        private set
    var dislikes by mutableStateOf("")
        private set
    var otherInfo by mutableStateOf("")
        private set

    // ==================== 声音 ====================

    var voiceId by mutableStateOf(Constants.CACHED_CHINESE_VOICES.first().voiceId)
        private set
    var voiceName by mutableStateOf<String?>(Constants.CACHED_CHINESE_VOICES.first().name)
        private set

    var predefinedVoices by mutableStateOf<List<Voice>>(Constants.CACHED_CHINESE_VOICES)
        private set
    var userVoices by mutableStateOf<List<Voice>>(emptyList())
        private set
    var sharedVoices by mutableStateOf<List<Voice>>(emptyList())
        private set
    var isLoadingVoices by mutableStateOf(false)
        private set
    var voiceSearchQuery by mutableStateOf("")
        private set

    /** 正在试听的声音（voiceId 或 URL） */
    var previewingVoice by mutableStateOf<String?>(null)
        private set
    private var mediaPlayer: MediaPlayer? = null
    /**
     * At most one preview is active: playVoiceSample stops the previous job and player before
     * starting a new one.
     */
    private var previewJob: Job? = null
    /**
     * Maps a voice ID to its synthesized audio URL, so replaying the same voice skips another TTS
     * request for the lifetime of this view model.
     */
    private val sampleUrlCache = mutableMapOf<String, String>()

    var isCreatingCustomVoice by mutableStateOf(false)
        private set
    var customVoiceError by mutableStateOf<String?>(null)
        private set
    var customVoiceMessage by mutableStateOf<String?>(null)
        private set
    var deletingVoiceId by mutableStateOf<String?>(null)
        private set

    var isRecordingCustomVoice by mutableStateOf(false)
        private set
    var hasRecordedCustomVoice by mutableStateOf(false)
        private set
    var recordedCustomVoiceDurationMs by mutableStateOf(0L)
        private set
    /**
     * The recorder, output file and start time stay set from startCustomVoiceRecording until
     * recording stops or is cleared; the start time yields recordedCustomVoiceDurationMs.
     */
    private var mediaRecorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var recordingStartedAt = 0L

    // ==================== 形象（3D模型） ====================

    var model3D by mutableStateOf("")
        private set
    /**
     * Holds either builtin or upload; the select methods clear the VRM fields below for builtin
     * and fill them for upload.
     */
    var model3DType by mutableStateOf("builtin")
        private set
    var vrmFilePath by mutableStateOf<String?>(null)
        private set
    private var vrmFileSize: Long? = null
    private var vrmUploadTime: Long? = null
    private var vrmSourcePath: String? = null

    var uploadedModels by mutableStateOf<List<VrmFileInfo>>(emptyList())
        private set
    var modelDisplayNames by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var isImportingModel by mutableStateOf(false)
        private set
    var modelError by mutableStateOf<String?>(null)
        private set

    /** 导入的模型与已有模型同名时等待用户确认是否覆盖 */
    var pendingOverwriteFileName by mutableStateOf<String?>(null)
        private set
    /**
     * Paired with pendingOverwriteFileName: importVrmModel sets both together and confirmOverwrite
     * clears both together.
     */
    private var pendingOverwriteUri: Uri? = null

    // ==================== 会员限制 ====================

    // 由 setCurrentDollCount / setUserVipLevel 写入（属性 setter 会与这两个函数同名）
    private var currentDollCountState by mutableStateOf(0)
    private var userVipLevelState by mutableStateOf(0)
    val currentDollCount: Int get() = currentDollCountState
    val userVipLevel: Int get() = userVipLevelState

    /**
     * For example, level 2 allows 5 dolls; with currentDollCount at 5, canCreateDoll is false
     * unless an existing doll is being edited.
     */
    val maxDollCount: Int get() = maxDollsForVipLevel(userVipLevel)
    val customVoiceLimit: Int get() = maxCustomVoicesForVipLevel(userVipLevel)

    /** 编辑已有人偶不受数量限制 */
    val canCreateDoll: Boolean get() = editingDollId != null || currentDollCount < maxDollCount
    /**
     * Counts only voices the user owns; level 4 allows 3, so a fourth clone is refused while
     * userVoices holds 3 entries.
     */
    val canCreateCustomVoice: Boolean get() = userVoices.size < customVoiceLimit

    /**
     * Starts the limit sources and the first loads of voices and imported models; these run
     * concurrently, so the form can show before any of them finishes.
     */
    init {
        viewModelScope.launch {
            VipLevelFlow(userProfilePreferences.userProfile).collect(VipLevelCollector(this@CreateDollViewModel))
        }
        viewModelScope.launch {
            dollRepository.getDollCount().collect(CurrentDollCountCollector(this@CreateDollViewModel))
        }
        // 先与云端同步，人偶数量限制才包含其他设备上创建的人偶
        viewModelScope.launch { syncDollsWithCloudQuietly() }
        loadVoices()
        loadUploadedModels()
    }

    fun setCurrentDollCount(count: Int) {
        currentDollCountState = count
    }

    fun setUserVipLevel(level: Int) {
        userVipLevelState = level
    }

    // ==================== 编辑 ====================

    /**
     * 编辑已有人偶：读出人偶填入表单，并跳到指定步骤。同一人偶只加载一次。
     */
    fun loadDoll(dollId: String, initialStep: Int) {
        // A repeat call with the same ID does nothing; a different ID reloads the record and
        // overwrites the form.
        if (editingDollId == dollId) return
        editingDollId = dollId
        // initialStep is clamped, so an out-of-range value such as 7 opens the model step.
        currentStep = initialStep.coerceIn(STEP_BASIC, STEP_MODEL)
        isLoadingDoll = true
        viewModelScope.launch {
            try {
                val doll = dollRepository.getDollByIdSync(dollId)
                // For a missing doll the form keeps its current values and originalDoll stays
                // null.
                if (doll == null) {
                    errorMessage = "人偶不存在或已被删除"
                    return@launch
                }
                // Set before the fields, so saveDoll copies over this record and keeps its ID and
                // every field the form does not edit.
                originalDoll = doll
                name = doll.name
                gender = doll.gender
                age = doll.age
                birthday = doll.birthday
                // A null nickname becomes an empty field; saveDoll turns an empty field back into
                // null.
                nickname = doll.nickname ?: ""
                avatar = doll.avatar
                avatarSourcePath = doll.avatarSourcePath
                personality = doll.personality
                background = doll.background
                likes = doll.likes
                dislikes = doll.dislikes
                otherInfo = doll.otherInfo
                voiceId = doll.voice
                voiceName = doll.voiceName
                model3D = doll.model3D
                model3DType = doll.model3DType
                vrmFilePath = doll.vrmFilePath
                vrmFileSize = doll.vrmFileSize
                vrmUploadTime = doll.vrmUploadTime
                vrmSourcePath = doll.vrmSourcePath
            } catch (e: Exception) {
                Log.e(TAG, "加载人偶失败", e)
                errorMessage = "加载人偶失败：${e.message}"
            } finally {
                isLoadingDoll = false
            }
        }
    }

    // ==================== 步骤切换 ====================

    fun goToStep(step: Int) {
        currentStep = step.coerceIn(STEP_BASIC, STEP_MODEL)
    }

    /** 名字为空时停在基本信息页 */
    fun nextStep() {
        // Only leaving STEP_BASIC is checked, against both the name and the birthday format; later
        // steps advance without checks, and goToStep caps the move at STEP_MODEL.
        if (currentStep == STEP_BASIC && !validateBasicInfo()) return
        goToStep(currentStep + 1)
    }

    fun previousStep() {
        // At STEP_BASIC the clamp keeps the step at 0.
        goToStep(currentStep - 1)
    }

    /**
     * Checks run in order and stop at the first failure, so errorMessage shows one problem at a
     * time; success clears any earlier message.
     */
    private fun validateBasicInfo(): Boolean {
        if (name.isBlank()) {
            errorMessage = "请输入人偶的名字"
            return false
        }
        if (!isValidBirthday(birthday)) {
            errorMessage = "生日格式应为“月-日”，如 3-15"
            return false
        }
        errorMessage = null
        return true
    }

    /** 生日为空或“月-日”（闰日也算有效） */
    fun isValidBirthday(value: String): Boolean {
        // Parsing against 2024, a leap year, lets 2-29 pass, while 2-30 or 13-1 make LocalDate.of
        // throw and return false; 03-05 parses fine, and 3-15-1 fails the two-part check.
        val text = value.trim()
        if (text.isEmpty()) return true
        val parts = text.split("-")
        if (parts.size != 2) return false
        val month = parts[0].toIntOrNull() ?: return false
        val day = parts[1].toIntOrNull() ?: return false
        return try {
            LocalDate.of(2024, month, day)
            true
        } catch (_: Exception) {
            false
        }
    }

    // ==================== 表单字段 ====================

    fun updateName(value: String) {
        name = value
    }

    fun updateGender(value: String) {
        gender = value
    }

    /** 年龄只收数字 */
    fun updateAge(value: String) {
        // Non-digits are dropped and at most three digits kept, so abc123456 is stored as 123.
        age = value.filter { it.isDigit() }.take(3)
    }

    fun updateBirthday(value: String) {
        birthday = value
    }

    fun updateNickname(value: String) {
        // An over-long value is ignored completely and the field keeps its previous text; the
        // length counts UTF-16 chars.
        if (value.length <= MAX_NICKNAME_LENGTH) {
            nickname = value
        }
    }

    fun updatePersonality(value: String) {
        personality = value
    }

    fun updateBackground(value: String) {
        background = value
    }

    fun updateLikes(value: String) {
        likes = value
    }

    fun updateDislikes(value: String) {
        dislikes = value
    }

    fun updateOtherInfo(value: String) {
        otherInfo = value
    }

    fun clearError() {
        errorMessage = null
    }

    fun clearToastMessage() {
        toastMessage = null
    }

    /**
     * 头像：压缩后保存到应用目录，原始 Uri 留作文件丢失后的恢复来源
     */
    fun updateAvatar(uri: Uri) {
        // Compression and the file write run on the IO dispatcher, and the state fields change
        // only after the file exists, so a failure leaves the previous avatar in place.
        viewModelScope.launch {
            try {
                val saved = withContext(Dispatchers.IO) {
                    val bytes = ImageCompressor.compress(context, uri)
                    // Falls back to internal storage when the external files dir is unavailable;
                    // the timestamped name makes each pick write a new file instead of replacing
                    // the old one.
                    val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "avatars").apply { mkdirs() }
                    File(dir, "avatar_${System.currentTimeMillis()}.jpg").apply { writeBytes(bytes) }
                }
                avatar = saved.absolutePath
                avatarSourcePath = uri.toString()
            } catch (e: Exception) {
                Log.e(TAG, "保存头像失败", e)
                toastMessage = "头像保存失败，请重新选择"
            }
        }
    }

    // ==================== 声音 ====================

    /**
     * 读取官方声音、自己的克隆声音和他人共享的声音。官方列表为空时用内置的中文音色。
     */
    fun loadVoices() {
        viewModelScope.launch { refreshVoices() }
    }

    /**
     * On failure the existing lists and name are kept and the error is only logged;
     * isLoadingVoices resets in every case.
     */
    private suspend fun refreshVoices() {
        isLoadingVoices = true
        try {
            val voices = ttsRepository.getVoices()
            val official = voices.filter { it.category == "premade" }
            // An empty premade list falls back to the cached voices, so this method never leaves
            // predefinedVoices empty.
            predefinedVoices = official.ifEmpty { Constants.CACHED_CHINESE_VOICES }
            userVoices = voices.filter { it.isOwner == true }
            // isOwner != true also matches null, so cloned voices with unknown ownership count as
            // shared.
            sharedVoices = voices.filter { it.category == "cloned" && it.isOwner != true }
            // 所选声音在列表中时，名称以列表为准
            (userVoices + predefinedVoices + sharedVoices).firstOrNull { it.voiceId == voiceId }
                ?.let { voiceName = it.name }
        } catch (e: Exception) {
            Log.e(TAG, "加载声音列表失败", e)
        } finally {
            isLoadingVoices = false
        }
    }

    fun updateVoiceSearchQuery(query: String) {
        voiceSearchQuery = query
    }

    /**
     * A blank query matches every voice; otherwise the match is a case-insensitive substring of
     * the name or description, and a null description never matches.
     */
    private fun matchesSearch(voice: Voice): Boolean {
        val query = voiceSearchQuery.trim()
        if (query.isEmpty()) return true
        return voice.name.contains(query, ignoreCase = true) ||
            (voice.description?.contains(query, ignoreCase = true) == true)
    }

    /**
     * Recomputed on each read from the current query and lists, so reading these in composition
     * tracks both.
     */
    val filteredPredefinedVoices: List<Voice> get() = predefinedVoices.filter(::matchesSearch)
    val filteredUserVoices: List<Voice> get() = userVoices.filter(::matchesSearch)
    val filteredSharedVoices: List<Voice> get() = sharedVoices.filter(::matchesSearch)

    /** 选择声音，同时记下名称（自制声音的ID无法从内置表查到名称） */
    fun updateVoiceId(id: String) {
        voiceId = id
        // Looks in the loaded lists first, in user, official, shared order, then in the cached
        // table; an ID found nowhere leaves voiceName null.
        voiceName = (userVoices + predefinedVoices + sharedVoices).firstOrNull { it.voiceId == id }?.name
            ?: Constants.CACHED_CHINESE_VOICES.firstOrNull { it.voiceId == id }?.name
    }

    /**
     * 试听。参数为 http(s) 地址时直接播放；否则视为声音ID，先用该声音合成一句试听语音。
     */
    fun playVoiceSample(url: String) {
        // Stopping first keeps a single MediaPlayer; the new job is stored so a later stop can
        // cancel a synthesis still in progress.
        stopVoiceSample()
        previewJob = viewModelScope.launch {
            previewingVoice = url
            // A value starting with http or https plays as given; anything else is a voice ID,
            // looked up in sampleUrlCache and synthesized and cached on a miss.
            val playUrl = if (url.startsWith("http://") || url.startsWith("https://")) {
                url
            } else {
                sampleUrlCache[url] ?: ttsRepository.generateTts(VOICE_SAMPLE_TEXT, url)
                    .getOrElse { e ->
                        Log.e(TAG, "试听合成失败: ${e.message}")
                        toastMessage = "试听失败，请稍后再试"
                        previewingVoice = null
                        // Ends the job, so no player is created after a failed synthesis.
                        return@launch
                    }
                    .audioUrl
                    .also { sampleUrlCache[url] = it }
            }
            try {
                val player = MediaPlayer()
                // Stored before setup, so stopVoiceSample can release the player even if a later
                // setup call throws.
                mediaPlayer = player
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                player.setDataSource(playUrl)
                // Playback starts only once asynchronous preparation finishes; completion and
                // errors both route through stopVoiceSample, so previewingVoice resets.
                player.setOnPreparedListener { it.start() }
                player.setOnCompletionListener { stopVoiceSample() }
                player.setOnErrorListener { _, what, extra ->
                    Log.e(TAG, "试听播放失败: what=$what, extra=$extra")
                    stopVoiceSample()
                    // Returning true marks the error as handled, so MediaPlayer does not also
                    // invoke the completion listener.
                    true
                }
                player.prepareAsync()
            } catch (e: Exception) {
                Log.e(TAG, "试听播放失败", e)
                toastMessage = "试听失败，请稍后再试"
                stopVoiceSample()
            }
        }
    }

    fun stopVoiceSample() {
        // Cancelling the job keeps a pending synthesis from creating a player after this call.
        previewJob?.cancel()
        previewJob = null
        mediaPlayer?.let { player ->
            try {
                player.stop()
            } catch (_: IllegalStateException) {
                // 尚未准备好时 stop 会抛出，直接释放即可
            }
            player.release()
        }
        mediaPlayer = null
        previewingVoice = null
    }

    // ==================== 自制声音 ====================

    fun clearCustomVoiceFeedback() {
        customVoiceError = null
        customVoiceMessage = null
    }

    /**
     * 用上传的 MP3 或录音克隆一个声音，成功后直接选用它
     */
    fun createCustomVoice(name: String, file: File, description: String, isShared: Boolean) {
        // Checks run in order: a create already in progress, the VIP quota, then a blank name;
        // each failure sets customVoiceError and starts nothing.
        if (isCreatingCustomVoice) return
        if (!canCreateCustomVoice) {
            customVoiceError = if (customVoiceLimit == 0) {
                "普通用户不可自制声音，开通会员即可创建"
            } else {
                "当前等级最多可自制${customVoiceLimit}个声音"
            }
            return
        }
        if (name.isBlank()) {
            customVoiceError = "请输入声音名称"
            return
        }
        isCreatingCustomVoice = true
        viewModelScope.launch {
            try {
                val result = ttsRepository.createCustomVoice(name, file, description, isShared)
                // Reloads first so userVoices includes the new clone and canCreateCustomVoice
                // counts it, then selects it by the returned ID and name.
                refreshVoices()
                voiceId = result.voiceId
                voiceName = result.voiceName
                customVoiceMessage = "声音「${result.voiceName}」已创建并选用"
                // Discards any local recording and resets the recording state; the uploaded file
                // argument is deleted only when it is that recording.
                clearRecordedCustomVoice()
            } catch (e: Exception) {
                Log.e(TAG, "创建声音失败", e)
                customVoiceError = e.message ?: "创建声音失败"
            } finally {
                isCreatingCustomVoice = false
            }
        }
    }

    fun deleteCustomVoice(voice: Voice) {
        // deletingVoiceId also acts as a lock, allowing one delete at a time.
        if (deletingVoiceId != null) return
        deletingVoiceId = voice.voiceId
        viewModelScope.launch {
            try {
                ttsRepository.deleteCustomVoice(voice.voiceId)
                    .onSuccess {
                        // The lists are filtered locally rather than refetched, and both are
                        // filtered because the voice may sit in either one.
                        userVoices = userVoices.filter { it.voiceId != voice.voiceId }
                        sharedVoices = sharedVoices.filter { it.voiceId != voice.voiceId }
                        // 删掉的正是当前所选声音时，退回默认声音
                        if (voiceId == voice.voiceId) {
                            // predefinedVoices.first() relies on the list being non-empty, which
                            // its initial value and refreshVoices both keep.
                            val fallback = predefinedVoices.first()
                            voiceId = fallback.voiceId
                            voiceName = fallback.name
                        }
                        customVoiceMessage = "已删除声音「${voice.name}」"
                    }
                    .onFailure { e ->
                        customVoiceError = e.message ?: "删除声音失败"
                    }
            } finally {
                deletingVoiceId = null
            }
        }
    }

    /**
     * Any earlier recording, including its file, is discarded before a new timestamped .m4a file
     * in dir is opened.
     */
    fun startCustomVoiceRecording(dir: File) {
        if (isRecordingCustomVoice) return
        clearRecordedCustomVoice()
        val file = File(dir, "custom_voice_${System.currentTimeMillis()}.m4a")
        try {
            // API 31 and up take a Context in the MediaRecorder constructor; older versions use
            // the deprecated no-argument constructor.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            mediaRecorder = recorder
            // The calls follow the order MediaRecorder requires: source, output format, encoder
            // and its settings, output file, then prepare and start; another order throws
            // IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioSamplingRate(44100)
            recorder.setAudioEncodingBitRate(128000)
            recorder.setOutputFile(file.absolutePath)
            recorder.prepare()
            recorder.start()
            mediaRecorder = recorder
            recordingFile = file
            recordingStartedAt = System.currentTimeMillis()
            isRecordingCustomVoice = true
            customVoiceError = null
        } catch (e: Exception) {
            Log.e(TAG, "开始录音失败", e)
            // On any failure the partial file is deleted and the recorder released, leaving
            // isRecordingCustomVoice false.
            file.delete()
            mediaRecorder?.release()
            mediaRecorder = null
            customVoiceError = "无法开始录音，请检查麦克风权限"
        }
    }

    fun stopCustomVoiceRecording() {
        // With no active recorder there is nothing to stop.
        val recorder = mediaRecorder ?: return
        try {
            recorder.stop()
            // The duration is wall-clock time from start to stop; started at 1000 ms and stopped
            // at 6500 ms gives 5500 ms.
            recordedCustomVoiceDurationMs = System.currentTimeMillis() - recordingStartedAt
            hasRecordedCustomVoice = recordingFile?.exists() == true
        } catch (e: RuntimeException) {
            // 录音过短时 stop 会失败，文件无有效内容
            Log.w(TAG, "结束录音失败: ${e.message}")
            recordingFile?.delete()
            recordingFile = null
            hasRecordedCustomVoice = false
            customVoiceError = "录音时间太短，请重新录制"
        } finally {
            // Release runs on both success and failure, so the microphone is freed either way.
            recorder.release()
            mediaRecorder = null
            isRecordingCustomVoice = false
        }
    }

    fun clearRecordedCustomVoice() {
        // Also stops a recording still in progress; stop errors are ignored because the file is
        // deleted right after.
        mediaRecorder?.let { recorder ->
            try {
                recorder.stop()
            } catch (_: RuntimeException) {
            }
            recorder.release()
        }
        mediaRecorder = null
        isRecordingCustomVoice = false
        recordingFile?.delete()
        recordingFile = null
        hasRecordedCustomVoice = false
        recordedCustomVoiceDurationMs = 0L
    }

    /**
     * Non-null from the start of a recording until it is cleared or fails to stop;
     * hasRecordedCustomVoice tells whether it holds a finished recording.
     */
    fun getRecordedCustomVoiceFile(): File? = recordingFile

    // ==================== 形象（3D模型） ====================

    fun loadUploadedModels() {
        // Both reads share one try, so if the model list loads but the names fail, the names keep
        // their old value.
        viewModelScope.launch {
            try {
                uploadedModels = vrmFileRepository.getAllVrmFiles()
                modelDisplayNames = ModelDisplayNameDataStore.getInstance(context).getAllDisplayNames()
            } catch (e: Exception) {
                Log.e(TAG, "读取已导入模型失败", e)
            }
        }
    }

    /** 模型显示名：改过名的用新名字，否则用去掉扩展名的文件名 */
    fun getModelDisplayName(modelId: String): String =
        modelDisplayNames[modelId] ?: BUILTIN_MODELS[modelId] ?: modelId.removeSuffix(".vrm")

    fun selectBuiltinModel(modelId: String) {
        // Clears every VRM field, so a builtin choice does not save leftover upload data.
        model3D = modelId
        model3DType = "builtin"
        vrmFilePath = null
        vrmFileSize = null
        vrmUploadTime = null
        vrmSourcePath = null
    }

    fun selectUploadedModel(info: VrmFileInfo) {
        // 重新选中同一个文件时保留原来的来源 Uri（用于文件丢失后恢复）
        val sameFile = vrmFilePath == info.filePath
        model3D = info.fileName
        model3DType = "upload"
        vrmFilePath = info.filePath
        vrmFileSize = info.fileSize
        vrmUploadTime = info.uploadTime
        // Reselecting the same path with a null info.sourceUri keeps the old vrmSourcePath;
        // picking a different file with no sourceUri clears it.
        vrmSourcePath = info.sourceUri ?: vrmSourcePath.takeIf { sameFile }
    }

    /** 暂不设置形象 */
    fun clearModel() {
        // Reuses selectBuiltinModel with an empty ID, so the VRM fields are cleared as well.
        selectBuiltinModel("")
    }

    /**
     * 导入 VRM 模型：先校验，同名模型已存在时请用户确认是否覆盖
     */
    fun importVrmModel(uri: Uri) {
        // isImportingModel blocks a second import while validation or saving is running.
        if (isImportingModel) return
        modelError = null
        isImportingModel = true
        viewModelScope.launch {
            try {
                when (val result = vrmFileRepository.validateVrmFile(uri)) {
                    is VrmValidationResult.Error -> modelError = result.message
                    is VrmValidationResult.Success -> {
                        // When the repository cannot read a file name, a timestamped name is used
                        // instead.
                        val fileName = vrmFileRepository.getFileName(uri) ?: "model_${System.currentTimeMillis()}.vrm"
                        if (vrmFileRepository.vrmFileExists(fileName)) {
                            // Stops here without saving; the import resumes only when
                            // confirmOverwrite is called with true, and the finally block resets
                            // isImportingModel in the meantime.
                            pendingOverwriteUri = uri
                            pendingOverwriteFileName = fileName
                        } else {
                            saveVrm(uri, fileName, overwrite = false)
                        }
                    }
                }
            } finally {
                isImportingModel = false
            }
        }
    }

    /**
     * 回答覆盖提示：true 用新文件替换同名模型，false 放弃这次导入
     */
    fun confirmOverwrite(overwrite: Boolean) {
        // The pending pair is read and cleared first, so the prompt closes whatever the answer and
        // a second call finds nothing to do.
        val uri = pendingOverwriteUri
        val fileName = pendingOverwriteFileName
        pendingOverwriteUri = null
        pendingOverwriteFileName = null
        if (!overwrite || uri == null || fileName == null) return
        isImportingModel = true
        viewModelScope.launch {
            try {
                saveVrm(uri, fileName, overwrite = true)
            } finally {
                isImportingModel = false
            }
        }
    }

    private suspend fun saveVrm(uri: Uri, fileName: String, overwrite: Boolean) {
        // overwrite is passed straight to the repository; a null result means the save failed, and
        // the current selection is left unchanged.
        val info = vrmFileRepository.saveVrmFile(uri, fileName, overwrite)
        if (info == null) {
            modelError = "模型保存失败，请重新选择"
            return
        }
        // Re-reads the whole list from the repository rather than appending info.
        uploadedModels = vrmFileRepository.getAllVrmFiles()
        selectUploadedModel(info)
        // The toast uses the display name, so a model already renamed shows its custom name here.
        toastMessage = "模型「${getModelDisplayName(info.fileName)}」已导入"
    }

    /** 给导入的模型改显示名（按文件名保存） */
    fun renameModel(modelId: String, name: String) {
        viewModelScope.launch {
            try {
                // Names are keyed by modelId, which for imported models is the file name, since
                // selectUploadedModel sets model3D from info.fileName.
                val store = ModelDisplayNameDataStore.getInstance(context)
                store.setDisplayName(modelId, name)
                modelDisplayNames = store.getAllDisplayNames()
            } catch (e: Exception) {
                Log.e(TAG, "模型改名失败", e)
                toastMessage = "改名失败，请稍后再试"
            }
        }
    }

    // ==================== 保存 ====================

    /**
     * 保存人偶：创建时写入本地并同步云端、记录“创作人偶”任务；编辑时更新原人偶。
     * 成功后以人偶ID回调。
     */
    fun saveDoll(onSaved: (String) -> Unit) {
        // Checks run in order: a save already in progress, basic info (jumping back to the first
        // step on failure), then the doll quota, which editing always passes.
        if (isSaving) return
        if (!validateBasicInfo()) {
            currentStep = STEP_BASIC
            return
        }
        if (!canCreateDoll) {
            errorMessage = "当前等级最多可拥有${maxDollCount}个人偶，升级会员可创作更多"
            return
        }
        isSaving = true
        viewModelScope.launch {
            try {
                val base = originalDoll
                // A new doll gets its starting emotion from the trimmed personality; an edit keeps
                // the stored emotion and, through copy, its ID and every field the form does not
                // set.
                val doll = (base ?: Doll(
                    emotion = SemanticEmotionGraph.getInitialEmotionByPersonality(personality.trim())
                )).copy(
                    name = name.trim(),
                    gender = gender,
                    age = age.trim(),
                    birthday = birthday.trim(),
                    nickname = nickname.trim().ifEmpty { null },
                    avatar = avatar,
                    avatarSourcePath = avatarSourcePath,
                    personality = personality.trim(),
                    background = background.trim(),
                    likes = likes.trim(),
                    dislikes = dislikes.trim(),
                    otherInfo = otherInfo.trim(),
                    voice = voiceId,
                    voiceName = voiceName,
                    model3D = model3D,
                    model3DType = model3DType,
                    vrmFilePath = vrmFilePath,
                    vrmFileSize = vrmFileSize,
                    vrmUploadTime = vrmUploadTime,
                    vrmSourcePath = vrmSourcePath,
                    lastBirthdayYear = if (base == null || base.age != age.trim() || base.birthday != birthday.trim()) {
                        // Recomputed for a new doll or when the trimmed age or birthday changed;
                        // otherwise the stored year stays, so saving again does not shift when the
                        // doll next ages.
                        lastBirthdayYearFor(birthday, base?.lastBirthdayYear ?: 0)
                    } else {
                        base.lastBirthdayYear
                    }
                )
                // base decides between insert and update, and only an insert records the creation
                // task.
                if (base == null) {
                    dollRepository.insertDoll(doll)
                    recordDollCreated(doll)
                } else {
                    dollRepository.updateDoll(doll)
                }
                // Keeping the saved doll makes a second save in this session an update rather than
                // another insert.
                originalDoll = doll
                onSaved(doll.id)
            } catch (e: Exception) {
                Log.e(TAG, "保存人偶失败", e)
                errorMessage = "保存失败：${e.message}"
            } finally {
                isSaving = false
            }
        }
    }

    /**
     * 填写的年龄就是现在的年龄：今年的生日已过（或就是今天）时记为今年，
     * 否则记为去年，这样到生日那天才长一岁。生日为空或无效时沿用 fallback。
     */
    private fun lastBirthdayYearFor(birthday: String, fallback: Int): Int {
        // With today at 6-1 of year Y, a birthday of 3-15 has passed and gives Y, 12-25 is still
        // ahead and gives Y-1, and on 3-15 itself isBefore is false, so the result is Y.
        val parts = birthday.trim().split("-")
        if (parts.size != 2) return fallback
        val today = LocalDate.now()
        val date = try {
            // MonthDay accepts 2-29, and atYear moves it to 2-28 in a non-leap year, so a leap-day
            // birthday counts from 2-28 in those years.
            MonthDay.of(parts[0].trim().toInt(), parts[1].trim().toInt()).atYear(today.year)
        } catch (_: Exception) {
            return fallback
        }
        return if (today.isBefore(date)) today.year - 1 else today.year
    }

    private suspend fun recordDollCreated(doll: Doll) {
        try {
            val userId = userPreferences.authSession.first().userId
            // A userId of -1 skips recording.
            if (userId == -1) return
            taskRepository.recordAction(userId, ActionType.CREATE_DOLL, mapOf("dollId" to doll.id))
            // The count is read after the insert, so it includes the new doll.
            taskRepository.checkCollectorAchievement(userId, dollRepository.getDollCountSync())
        } catch (e: Exception) {
            // Failures are only logged, so a task-recording error does not fail a save that
            // already succeeded.
            Log.w(TAG, "记录创作人偶任务失败: ${e.message}")
        }
    }

    override fun onCleared() {
        // Releases the preview player and any active recorder when the view model goes away.
        stopVoiceSample()
        mediaRecorder?.release()
        mediaRecorder = null
        super.onCleared()
    }
}

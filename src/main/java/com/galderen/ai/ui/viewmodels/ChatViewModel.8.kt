package com.galderen.ai.ui.viewmodels

import android.util.Base64
import android.util.Log
import androidx.lifecycle.ViewModel
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.model.AuthSession
import com.galderen.ai.data.remote.api.PetDialogManager
import com.galderen.ai.data.remote.api.PetTurnOutput
import com.galderen.ai.data.repository.MessageRepository
import java.io.File

/**
 * dollId is the key for DB lookups, while the registry lookup uses doll.id.
 */
class ChatViewModel(
    private val messageRepository: MessageRepository,
    private val petDialogManager: PetDialogManager,
    internal val dollId: String
) : ViewModel() {

    // 长回答确认对话框：暂存待发送的原始消息，用户确认后重试
    private var pendingLongResponseMessage: String? = null

    /**
     * 处理 request_image：当 AI 请求查看图片时，
     * 从 registry 或 DB 加载图片，发起多图视觉请求并发布回复。
     */
    private suspend fun handleRequestImages(
        output: PetTurnOutput,
        doll: Doll,
        session: AuthSession,
        userText: String
    ): Boolean {
        val requestedIds = output.requestImageIds
        // With no requested ids, neither the registry nor the DB is touched.
        if (requestedIds.isEmpty()) return false

        Log.d("ChatViewModel", "AI requested images: $requestedIds")

        // 从 registry 中加载每张图片
        val images = mutableListOf<String>()
        for (imgId in requestedIds) {
            val imageBase64 = petDialogManager.getImageBase64(doll.id, imgId)
            if (imageBase64 != null) {
                images.add(imageBase64)
                Log.d("ChatViewModel", "Resolved image $imgId from registry")
            } else {
                Log.w("ChatViewModel", "Image $imgId not found in registry")
            }
        }

        // 如果没解析到图片，尝试从 DB 取最近有图片的消息
        if (images.isEmpty()) {
            try {
                // At most 5 messages are checked. Messages without a local path, or whose file is
                // gone, are skipped.
                val recentMsgs = messageRepository.getRecentImageMessages(dollId, 5)
                for (msg in recentMsgs) {
                    val imgPath = msg.localFilePath ?: continue
                    val imgFile = File(imgPath)
                    if (imgFile.exists()) {
                        val bytes = imgFile.readBytes()
                        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                        images.add(base64)
                        Log.d("ChatViewModel", "Loaded recent image as fallback")
                        // Only the first listed message whose file still exists is sent. Later
                        // entries are never read.
                        break // 只取最近一张
                    }
                }
            } catch (e: Exception) {
                Log.w("ChatViewModel", "Failed to load recent image fallback", e)
            }
        }

        if (images.isEmpty()) {
            Log.w("ChatViewModel", "No images resolved for request_image, keeping original response")
            return false
        }

        // 调用视觉模型处理多图并发布回复
        try {
            Log.d("ChatViewModel", "Sending follow-up with ${images.size} images to vision model")
            val runtimeModel = resolveApiModel()
            val finalOutput = petDialogManager.runMultiImageTurn(
                doll, userText, images, runtimeModel, session.username, session.password, resolvePreferredModel()
            )
            postAssistantMessage(finalOutput.response)
            processMessageQueue(finalOutput)
            handleMemoryActionSync(dollId, finalOutput.memoryAction)
            // 最终输出也可能再次请求图片
            handleRequestImages(finalOutput, doll, session, userText)
            return true
        } catch (e: Exception) {
            Log.w("ChatViewModel", "request_image follow-up failed, keeping original response", e)
            return false
        }
    }

    /** 确认发送长回答 */
    fun confirmLongResponse() {
        val pendingText = pendingLongResponseMessage ?: return
        // The pending text is cleared before sending, so a repeated confirm finds null and sends
        // nothing.
        pendingLongResponseMessage = null
        sendMessage(pendingText, isConfirmedLongResponse = true)
    }

    /** 取消发送长回答 */
    fun cancelLongResponse() {
        // Cancelling drops the stored text and also consumes the confirm event.
        pendingLongResponseMessage = null
        consumeLongResponseConfirmEvent()
    }

    /** 判断消息是否为 DND 创建流程的命令/输入 */
    private fun isDndCreationCommand(content: String): Boolean {
        // Some values must match exactly, while others match by prefix. Any text starting with a
        // prefix such as "name:", "inc_" or "adjust_" counts as a command.
        return content == "confirm_dnd" || content == "cancel_dnd" ||
            content == "new_story" || content == "quick_start" ||
            content == "back_to_save_slot" || content.startsWith("load_save_") ||
            content == "refresh_seeds" || content.startsWith("select_seed_") ||
            content.startsWith("select_race_group:") || content.startsWith("confirm_race_") ||
            content.startsWith("view_race_") || content == "random_race" ||
            content == "refresh_races" || content.startsWith("select_subrace:") ||
            content == "confirm_subrace" || content == "skip_subrace" ||
            content.startsWith("confirm_class_") || content.startsWith("view_class_") ||
            content == "random_class" || content == "refresh_classes" ||
            content.startsWith("select_subclass:") || content == "confirm_subclass" ||
            content == "skip_subclass" ||
            content.startsWith("confirm_bg_") || content.startsWith("view_bg_") ||
            content == "random_bg" || content == "refresh_bgs" ||
            content.startsWith("select_feat:") || content == "confirm_feat" ||
            content == "skip_feat" || content == "next_step" ||
            content.startsWith("random_name:") || content.startsWith("name:") ||
            content.startsWith("inc_") || content.startsWith("dec_") ||
            content.startsWith("adjust_") || content == "quick_create" ||
            content == "confirm_character" || content == "role_partner" ||
            content == "role_observer" || content == "role_dm" ||
            content == "role_villain" || content == "doll_confirm" ||
            content == "doll_reroll" || content == "doll_design" || content == "doll_random" ||
            content == "confirm_doll" || content == "refresh_doll" || content == "doll_preview_back" ||
            content.startsWith("increase_doll_") || content.startsWith("decrease_doll_") ||
            content == "confirm_doll_preview" ||
            content.startsWith("doll_race_") ||
            content == "doll_random_race" ||
            content == "skip_goal" || content == "set_custom_goal" ||
            content == "power" || content == "empire" || content == "love" ||
            content == "confirm_start" || content == "cancel_start" ||
            content == "prev_step" || content == "go_back" || content == "retry" ||
            content == "save_and_exit" || content == "discard_and_exit" || content == "cancel_exit" ||
            content == "confirm_exit_creation" ||
            content == "select_fantasy" || content == "select_mystery" ||
            content == "select_wuxia" || content == "select_scifi"
    }

    fun handleDndModeMessage(content: String) {
        handleDndModeMessageInternal(content)
    }
}

package com.galderen.ai.data.repository

import com.galderen.ai.data.local.entity.Message
import kotlinx.coroutines.flow.Flow

/**
 * Message Repository 接口
 */
interface MessageRepository {
    /**
     * 获取指定 Doll 的消息列表
     */
    fun getMessagesByDollId(dollId: String): Flow<List<Message>>

    /**
     * 获取指定 Doll 的最近 N 条消息
     */
    suspend fun getRecentMessagesByDollId(
        dollId: String,
        limit: Int
    ): List<Message>

    /**
     * 获取最近 N 条带图片的消息
     */
    suspend fun getRecentImageMessages(
        dollId: String,
        limit: Int = 10
    ): List<Message>

    /**
     * 获取指定 Doll 的所有消息数量
     */
    suspend fun getMessageCountByDollId(dollId: String): Int

    /**
     * 获取所有会话中每个会话的最后一条消息
     */
    suspend fun getLastMessagesForAllSessions(): Flow<List<Message>>

    /**
     * 获取指定 Doll 的最后一条消息
     */
    suspend fun getLastMessageByDollId(dollId: String): Message?

    /**
     * 获取指定 Doll 中最后一条未确认的老婆 DOLL 消息（包含 actions）
     */
    suspend fun getLastUnconfirmedDollMessageWithActions(dollId: String): Message?

    /**
     * 插入新消息
     */
    suspend fun insertMessage(message: Message)

    /**
     * 删除指定 ID 的消息
     */
    suspend fun deleteMessageById(messageId: String)

    /**
     * 删除指定 Doll 下的所有消息
     */
    suspend fun deleteMessagesByDollId(dollId: String)

    /**
     * 根据 ID 获取消息
     */
    suspend fun getMessageById(messageId: String): Message?

    /**
     * 搜索指定 Doll 下内容包含关键字的消息
     * @param dollId Doll ID
     * @param keyword 搜索关键字
     * @return 匹配的消息列表
     */
    suspend fun searchMessages(
        dollId: String,
        keyword: String
    ): Flow<List<Message>>

    /**
     * 根据时间范围获取消息
     * @param dollId Doll ID
     * @param startTime 开始时间戳
     * @param endTime 结束时间戳
     * @return 该时间范围内的消息列表
     */
    suspend fun getMessagesByDateRange(
        dollId: String,
        startTime: Long,
        endTime: Long
    ): Flow<List<Message>>

    /**
     * 删除指定 ID 的消息
     * @param messageIds 要删除的消息 ID列表
     */
    suspend fun deleteMessagesByIds(messageIds: List<String>)

    /**
     * 标记消息为已确认，并保存用户的选择
     * @param messageId 消息ID
     * @param selection 用户的选择
     */
    suspend fun confirmMessage(
        messageId: String,
        selection: String
    )
}

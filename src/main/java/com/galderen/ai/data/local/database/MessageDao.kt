package com.galderen.ai.data.local.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galderen.ai.data.local.entity.Message
import kotlinx.coroutines.flow.Flow

/**
 * 消息表的数据访问对象（DAO）
 *
 * 功能说明：
 * - 提供对 Messages 表的增、删、查、更新操作
 * - 支持按 dollId（角色ID）分组查询，形成"会话"概念
 * - 使用 Flow 实现响应式查询，数据变化时自动更新
 */
@Dao
interface MessageDao {

    /**
     * 插入一条新消息
     *
     * 唯一约束：
     * - 如果 messageId 已存在，会替换已有记录（REPLACE 策略）
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: Message)

    /**
     * 根据台灯ID查询该台灯的所有消息（按时间倒序）
     *
     * 功能说明：
     * - 返回指定台灯的所有聊天记录
     * - 消息按 timestamp 降序排列（最新的在前）
     * - 使用 Flow 返回，数据变化时自动通知更新
     *
     * @param dollId 台灯ID
     * @return Flow<List<Message>> 消息列表的响应式流，最新消息在前
     */
    @Query("SELECT * FROM messages WHERE dollId = :dollId ORDER BY timestamp DESC")
    fun getMessagesByDollId(dollId: String): Flow<List<Message>>

    /**
     * 获取所有有消息记录的 dollId 列表
     */
    @Query("SELECT DISTINCT dollId FROM messages")
    fun getDollIdsWithMessages(): Flow<List<String>>

    /**
     * 查询最近 N 条消息（按时间升序排列）
     *
     * 功能说明：
     * - 取最新的 limit 条消息
     * - 结果按 timestamp 升序排列（旧的在前，新的在后）
     *
     * @param dollId 台灯ID
     * @param limit 查询条数
     * @return List<Message> 最近的消息列表
     */
    @Query("SELECT * FROM (SELECT * FROM messages WHERE dollId = :dollId ORDER BY timestamp DESC LIMIT :limit) ORDER BY timestamp ASC")
    suspend fun getRecentMessagesByDollId(dollId: String, limit: Int): List<Message>

    /**
     * 获取指定台灯的最后一条消息（一次性查询，非响应式）
     */
    @Query("SELECT * FROM messages WHERE dollId = :dollId ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLastMessageByDollId(dollId: String): Message?

    @Query("SELECT * FROM messages WHERE id = :messageId LIMIT 1")
    suspend fun getMessageById(messageId: String): Message?

    /**
     * 获取最近的图片消息
     *
     * 功能说明：
     * - 用于获取最近的 IMAGE 类型消息，按时间倒序
     *
     * @param dollId 台灯ID
     * @param limit 查询条数（默认 10 条）
     * @return List<Message> 最近的图片消息列表
     */
    @Query("SELECT * FROM messages WHERE dollId = :dollId AND messageType = 'IMAGE' ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getRecentImageMessages(dollId: String, limit: Int = 10): List<Message>

    /**
     * 根据台灯ID删除该台灯的所有消息
     *
     * 注意：
     * - 这是一个破坏性操作
     *
     * @param dollId 台灯ID
     */
    @Query("DELETE FROM messages WHERE dollId = :dollId")
    suspend fun deleteMessagesByDollId(dollId: String)

    /**
     * 获取指定台灯的消息总数
     *
     * @param dollId 台灯ID
     * @return 消息总数
     */
    @Query("SELECT COUNT(*) FROM messages WHERE dollId = :dollId")
    suspend fun getMessageCountByDollId(dollId: String): Int

    /**
     * 获取所有会话的消息总数
     *
     * @return 消息总数
     */
    @Query("SELECT COUNT(*) FROM messages")
    suspend fun getMessageCountSync(): Int

    /**
     * 根据消息内容关键词搜索（模糊查询）
     *
     * 功能说明：
     * - 在指定台灯的消息中搜索包含关键词的消息
     * - 使用 LIKE 操作符进行模糊匹配（%keyword%）
     * - 按时间降序返回搜索结果
     *
     * @param dollId 台灯ID
     * @param keyword 搜索关键词
     * @return Flow<List<Message>> 匹配的消息列表
     */
    @Query("SELECT * FROM messages WHERE dollId = :dollId AND content LIKE '%' || :keyword || '%' ORDER BY timestamp DESC")
    fun searchMessages(dollId: String, keyword: String): Flow<List<Message>>

    /**
     * 删除单条消息
     */
    @Query("DELETE FROM messages WHERE id = :messageId")
    suspend fun deleteMessageById(messageId: String)

    /**
     * 删除指定消息
     */
    @Query("DELETE FROM messages WHERE id IN (:messageIds)")
    suspend fun deleteMessagesByIds(messageIds: List<String>)

    /**
     * 获取指定时间范围内的消息
     *
     * @param dollId 台灯ID
     * @param startTime 起始时间戳
     * @param endTime 结束时间戳
     * @return 消息列表
     */
    @Query("SELECT * FROM messages WHERE dollId = :dollId AND timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp ASC")
    fun getMessagesByDateRange(dollId: String, startTime: Long, endTime: Long): Flow<List<Message>>

    /**
     * 获取所有会话的最后一条消息
     */
    @Query("""
        SELECT m1.* FROM messages m1
        INNER JOIN (
            SELECT dollId, MAX(timestamp) as maxTimestamp
            FROM messages
            GROUP BY dollId
        ) m2 ON m1.dollId = m2.dollId AND m1.timestamp = m2.maxTimestamp
    """)
    /**
     * Each row is a session's newest message. Sessions whose newest messages share the same
     * timestamp get one row per tied message, so the list can hold more rows than there are
     * dollIds. The list has no ORDER BY, so its order follows SQLite and is not sorted by time.
     * Because the Flow is tied to the messages table, any insert, update or delete re-runs the
     * join and emits the whole list again.
     */
    fun getLastMessagesForAllSessions(): Flow<List<Message>>

    /**
     * 查找最后一条带操作且未确认的 AI 消息
     */
    @Query("SELECT * FROM messages WHERE dollId = :dollId AND isUser = 0 AND actionsJson IS NOT NULL AND isConfirmed = 0 ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLastUnconfirmedDollMessageWithActions(dollId: String): Message?

    /**
     * 确认操作后的消息
     */
    @Query("UPDATE messages SET isConfirmed = 1, confirmedSelection = :selection, confirmedAt = :timestamp WHERE id = :messageId")
    suspend fun confirmMessage(messageId: String, selection: String, timestamp: Long = System.currentTimeMillis())
}

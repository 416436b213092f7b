/*
 * Tracks each doll's current emotion label and stores it through the repository. When a chat
 * resumes, checkAndUpdateEmotion checks whether at least two whole hours have passed since the
 * last emotion update. If so, it draws a new emotion from the semantic graph and records it in the
 * in-memory idleEmotionState map for a set number of rounds. While that entry has rounds left,
 * updateEmotionFromResponse returns the stored idle emotion and ignores any tags in the reply.
 * Once the rounds run out, it takes the last bracketed tag in the reply and registers it in the
 * graph.
 */
package com.galderen.ai.service

import android.util.Log
import com.galderen.ai.data.emotions.SemanticEmotionGraph
import com.galderen.ai.data.repository.DollRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 情绪服务
 * 管理玩偶情绪状态、动态情绪生成、情绪持续机制、情绪提取
 */
@Singleton
class EmotionService @Inject constructor(
    private val dollRepository: DollRepository
) {
    companion object {
        private const val TAG = "EmotionService"
        // 闲置超过2小时触发情绪更新
        const val IDLE_THRESHOLD_HOURS = 2
        // 长时间未回复的阈值
        const val LONG_IDLE_THRESHOLD_HOURS = 4
        // 闲置情绪持续轮数
        const val EMOTION_PERSIST_ROUNDS = 2
    }
    
    /**
     * 闲置情绪状态
     */
    data class IdleEmotionState(
        val emotion: String,
        var remainingRounds: Int
    )
    
    /**
     * Keyed by doll id and held only in memory, so pending persistence rounds are lost when the
     * service instance goes away. Entries are added by checkAndUpdateEmotion, and
     * updateEmotionFromResponse counts them down and removes them.
     */
    private val idleEmotionState = mutableMapOf<String, IdleEmotionState>()
    
    /**
     * 从AI回复中提取主导情绪标签
     * 规则：单标签取该标签；多标签取最后一个标签；无标签取默认 relaxed
     */
    fun extractPrimaryEmotion(response: String): String {
        /**
         * Only brackets that hold lowercase letters and underscores match. For example, "Hi
         * [happy] ok [sad]" yields ["happy","sad"], and the result is "sad".
         */
        val emotionTags = Regex("""\[([a-z_]+)\]""").findAll(response)
            .map { it.groupValues[1].lowercase() }
            .toList()
        
        return when {
            emotionTags.isEmpty() -> "relaxed"
            emotionTags.size == 1 -> emotionTags[0]
            else -> emotionTags.last()
        }
    }
    
    /**
     * 情绪衰减检查（核心方法）
     * 当用户长时间未回复时触发，随机生成新情绪
     * @param dollId 玩偶ID
     * @return 更新后的情绪标签
     */
    suspend fun checkAndUpdateEmotion(dollId: String): String = withContext(Dispatchers.IO) {
        // For an unknown doll this returns "relaxed" and writes nothing and sets no persistence
        // state.
        val doll = dollRepository.getDollByIdSync(dollId) ?: return@withContext "relaxed"
        
        val now = System.currentTimeMillis()
        val lastUpdateTime = doll.emotionLastUpdateTime
        // Integer division floors the hours. For example, 7,199,999 ms gives 1, which is below the
        // threshold, and 7,200,000 ms gives 2.
        val idleTimeHours = (now - lastUpdateTime) / (1000 * 60 * 60)
        
        Log.d(TAG, "Checking emotion for doll $dollId: current=${doll.emotion}, lastUpdate=$lastUpdateTime, hoursPassed=$idleTimeHours, threshold=$IDLE_THRESHOLD_HOURS")
        
        // 闲置超过2小时才更新
        if (idleTimeHours < IDLE_THRESHOLD_HOURS) {
            Log.d(TAG, "Idle threshold not reached ($idleTimeHours < $IDLE_THRESHOLD_HOURS), keeping current emotion: ${doll.emotion}")
            return@withContext doll.emotion
        }

        Log.d(TAG, "Idle threshold reached, generating new emotion from ${doll.emotion}")
        // 根据语义图谱动态生成新情绪
        val newEmotion = generateEmotionAfterIdle(doll.emotion, idleTimeHours.toInt())
        
        // Resetting the timestamp to now means the next idle check measures from this update, so
        // one long gap triggers only one regeneration.
        dollRepository.updateEmotion(dollId, newEmotion, now)
        
        // 设置情绪持续2轮对话的状态
        idleEmotionState[dollId] = IdleEmotionState(
            emotion = newEmotion,
            remainingRounds = EMOTION_PERSIST_ROUNDS
        )
        
        Log.d(TAG, "Emotion updated from ${doll.emotion} to $newEmotion after $idleTimeHours hours idle")
        newEmotion
    }
    
    /**
     * 基于语义图谱动态生成复杂情绪（核心方法）
     * 使用概率公式：P(新情绪) = 1/距离 × 时间权重
     * @param lastEmotion 上轮情绪
     * @param idleHours 闲置时长（小时）
     * @return 新情绪标签
     */
    fun generateEmotionAfterIdle(lastEmotion: String, idleHours: Int): String {
        val allEmotions = SemanticEmotionGraph.getAllEmotions().keys.toList()
        
        if (allEmotions.isEmpty()) {
            return "relaxed"
        }
        
        // 计算每个情绪的生成概率：P = 1/距离 × 时间权重
        val probabilities = allEmotions.map { targetEmotion ->
            val distance = SemanticEmotionGraph.getDistance(lastEmotion, targetEmotion)
            
            // 时间权重：闲置越久越容易突变
            val timeWeight = when {
                // 长时间未回复，更容易产生思念/担心
                idleHours >= LONG_IDLE_THRESHOLD_HOURS &&
                    targetEmotion in listOf("missing_you", "lonely", "worried") -> 2.0f
                // 正常闲置，偏向平和/开心情绪
                idleHours >= IDLE_THRESHOLD_HOURS &&
                    targetEmotion in listOf("relaxed", "happy") -> 1.5f
                else -> 1.0f
            }
            
            // Adding 0.1 keeps a zero distance finite. Distance 0 gives 10, and distance 1 gives
            // about 0.91. With idleHours 5, "lonely" at distance 1 scores about 1.82. The branches
            // of the when are checked in order, so "relaxed" still gets 1.5 after four hours,
            // because it also satisfies the second branch.
            val probability = (1.0f / (distance + 0.1f)) * timeWeight
            targetEmotion to probability
        }
        
        // 按概率加权随机选择
        return weightedRandomSelect(probabilities)
    }
    
    /**
     * 对话后更新情绪（带持续机制）
     * @param dollId 玩偶ID
     * @param response AI回复
     * @return 最终情绪标签
     */
    suspend fun updateEmotionFromResponse(dollId: String, response: String): String = withContext(Dispatchers.IO) {
        // 检查是否在闲置情绪持续期间
        val idleState = idleEmotionState[dollId]
        // With EMOTION_PERSIST_ROUNDS at 2, the first two replies after an idle update both return
        // the idle emotion. The second reply drops remainingRounds to 0 and removes the entry.
        if (idleState != null && idleState.remainingRounds > 0) {
            // 闲置情绪持续中，延续闲置情绪
            idleState.remainingRounds--
            Log.d(TAG, "闲置情绪持续: doll=$dollId, emotion=${idleState.emotion}, remainingRounds=${idleState.remainingRounds}")
            
            // 更新情绪时间戳
            dollRepository.updateEmotion(dollId, idleState.emotion, System.currentTimeMillis())
            
            // 清理状态
            if (idleState.remainingRounds <= 0) {
                idleEmotionState.remove(dollId)
                Log.d(TAG, "闲置情绪持续结束: doll=$dollId")
            }
            
            return@withContext idleState.emotion
        }
        
        // 提取AI回复中的新情绪
        val newEmotion = extractPrimaryEmotion(response)
        
        // 自动扩展概念：不在图谱中的新情绪
        if (SemanticEmotionGraph.getEmotion(newEmotion) == null) {
            // Tags that are not yet in the graph are added as new entries before their use count
            // is raised, so the graph grows with whatever labels appear in replies.
            SemanticEmotionGraph.addEmotion(newEmotion)
        }
        
        // 增加使用次数
        SemanticEmotionGraph.incrementUseCount(newEmotion)
        
        // 清理低频一般情绪
        SemanticEmotionGraph.cleanupGeneralEmotions()
        
        // 更新情绪状态
        dollRepository.updateEmotion(dollId, newEmotion, System.currentTimeMillis())
        
        newEmotion
    }
    
    /**
     * 获取情绪显示信息
     * @param emotion 情绪标签
     * @return (图标, 显示名称)
     */
    fun getEmotionDisplayInfo(emotion: String): Pair<String, String> {
        val icon = SemanticEmotionGraph.getIcon(emotion)
        val displayName = SemanticEmotionGraph.getDisplayName(emotion)
        return Pair(icon, displayName)
    }
    
    /**
     * 获取初始情绪
     * @param personality 性格
     * @return 初始情绪
     */
    fun getInitialEmotion(personality: String): String {
        return SemanticEmotionGraph.getInitialEmotionByPersonality(personality)
    }
    
    /**
     * 清洗情绪标签
     * @param response AI回复
     * @return 清洗后的纯文本
     */
    fun cleanEmotionTags(response: String): String {
        // Removes the same tag pattern that extractPrimaryEmotion reads. Trimming removes
        // whitespace only at the ends, so spaces left where a tag sat inside the text remain.
        return response.replace(Regex("""\[([a-z_]+)\]"""), "").trim()
    }
    
    /**
     * 加权随机选择
     * @param probabilities 概率列表
     * @return 选中的情绪
     */
    private fun weightedRandomSelect(probabilities: List<Pair<String, Float>>): String {
        // The sum is taken in Double and then narrowed to Float. An empty list sums to 0 and falls
        // through to "relaxed".
        val totalProbability = probabilities.sumOf { it.second.toDouble() }.toFloat()
        
        if (totalProbability <= 0) {
            return "relaxed"
        }
        
        // The draw falls in [0, total), and the loop returns the first entry whose running sum
        // reaches it. For example, with [a=1, b=3] the total is 4, and a draw of 2.5 passes a at 1
        // and stops at b at 4.
        val random = Random.nextFloat() * totalProbability
        var cumulative = 0.0f
        
        for ((emotion, probability) in probabilities) {
            cumulative += probability
            if (random <= cumulative) {
                return emotion
            }
        }
        
        // This is reached only if Float rounding leaves the draw above the final running sum, in
        // which case the last entry is returned.
        return probabilities.lastOrNull()?.first ?: "relaxed"
    }
}

/*
 * Keeps the player's goals for one story at a time and turns free-text action descriptions into
 * goal progress. `initializeStory` must run first: it sets the shared `currentStoryId`, seeds a
 * main goal with sub-goals if the story has none, and loads them into `currentGoals`.
 * `updateProgressFromAction` then scores each active goal by keyword matching, writes new progress
 * through the repository, publishes progress events and calls `completeGoal` once a goal reaches
 * 100. `getGoalContextForPrompt` renders the main goal and a few others as text, and
 * `clearStoryGoals` deletes everything and unsets the story.
 */
package com.galderen.ai.dnd.goal

import com.google.gson.Gson
import com.galderen.ai.data.local.entity.GoalCategory
import com.galderen.ai.data.local.entity.GoalCompletionEvent
import com.galderen.ai.data.local.entity.GoalProgressEvent
import com.galderen.ai.data.local.entity.PlayerGoal
import com.galderen.ai.data.repository.PlayerGoalRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One shared instance, so every caller sees the same current story and the same event flows.
 */
@Singleton
class GoalSystem @Inject constructor(
    private val goalRepository: PlayerGoalRepository
) {
    
    private val gson = Gson()
    
    private val _currentGoals = MutableStateFlow<List<PlayerGoal>>(emptyList())
    val currentGoals: StateFlow<List<PlayerGoal>> = _currentGoals.asStateFlow()
    
    /**
     * Holds only the latest progress event, so a collector that is slow may miss an event that was
     * replaced before it read the flow.
     */
    private val _progressEvents = MutableStateFlow<GoalProgressEvent?>(null)
    val progressEvents: StateFlow<GoalProgressEvent?> = _progressEvents.asStateFlow()
    
    private val _completionEvents = MutableStateFlow<GoalCompletionEvent?>(null)
    val completionEvents: StateFlow<GoalCompletionEvent?> = _completionEvents.asStateFlow()
    
    /**
     * An empty value means no story is active. The methods `refreshGoals`, `getMainGoal` and
     * `clearStoryGoals` do nothing while it is empty.
     */
    private var currentStoryId: String = ""
    
    /**
     * A main goal and its sub-goals are created only when the story has no main goal yet. Calling
     * this again for the same story keeps the existing goals and ignores the category and
     * description passed in.
     */
    suspend fun initializeStory(storyId: String, goalCategory: GoalCategory, customDescription: String = "") {
        currentStoryId = storyId
        
        val existingMainGoal = goalRepository.getMainGoal(storyId)
        if (existingMainGoal == null) {
            // An empty `customDescription` falls back to the built-in text for the category.
            val goal = goalRepository.createMainGoal(
                storyId,
                goalCategory,
                customDescription.ifEmpty { getDefaultGoalDescription(goalCategory) }
            )
            goalRepository.createSubGoalsForMainGoal(storyId, goal.id, goalCategory)
        }
        
        refreshGoals()
    }
    
    suspend fun refreshGoals() {
        if (currentStoryId.isNotEmpty()) {
            val goals = goalRepository.getGoalsByStoryId(currentStoryId)
            _currentGoals.value = goals
        }
    }
    
    /**
     * Returns true if at least one goal's percentage or numeric counter changed during this call.
     */
    suspend fun updateProgressFromAction(actionDescription: String): Boolean {
        var progressUpdated = false
        
        // The active goals are read once, and the loop works on this list even after
        // `completeGoal` has run for one of them.
        val goals = goalRepository.getActiveGoals(currentStoryId)
        
        goals.forEach { goal ->
            val progressDelta = analyzeActionForGoal(actionDescription, goal)
            if (progressDelta > 0) {
                val oldProgress = goal.progress
                // Progress is clamped to 0..100. For example, progress 95 plus a delta of 10 gives
                // 100, which is saved and then completes the goal. A goal already at 100 stays at
                // 100, so nothing is written for it.
                val newProgress = (goal.progress + progressDelta).coerceIn(0, 100)
                if (newProgress > oldProgress) {
                    goalRepository.updateProgress(goal.id, newProgress)
                    
                    _progressEvents.value = GoalProgressEvent(
                        goalId = goal.id,
                        goalTitle = goal.title,
                        oldProgress = oldProgress,
                        newProgress = newProgress,
                        message = generateProgressMessage(goal, newProgress)
                    )
                    progressUpdated = true
                    
                    // `completeGoal` reloads the goal, marks it done, publishes a completion event
                    // and refreshes the list.
                    if (newProgress >= 100) {
                        completeGoal(goal.id)
                    }
                }
            }
            
            // The numeric counter only applies to goals with a target above 1, and it is checked
            // whether or not the percentage changed.
            if (goal.targetValue > 1) {
                val numericalProgress = checkNumericalProgress(actionDescription, goal)
                if (numericalProgress > 0) {
                    goalRepository.incrementCurrentValue(goal.id, numericalProgress)
                    progressUpdated = true
                }
            }
        }
        
        // A single refresh runs after all goals are processed, rather than one per update.
        if (progressUpdated) {
            refreshGoals()
        }
        
        return progressUpdated
    }
    
    /**
     * Returns a percentage delta for one goal. The branches are checked in order and the first
     * match wins, so an action matching several rows scores only the first. For example, a POWER
     * action naming both training and battle gets 5, not 10.
     */
    private fun analyzeActionForGoal(action: String, goal: PlayerGoal): Int {
        val actionLower = action.lowercase()
        
        return when (goal.goalCategory) {
            GoalCategory.POWER -> when {
                actionLower.contains("训练") || actionLower.contains("锻炼") -> 5
                actionLower.contains("战斗") || actionLower.contains("击败") -> 10
                actionLower.contains("学习") || actionLower.contains("掌握") -> 8
                actionLower.contains("升级") || actionLower.contains("提升") -> 15
                else -> 0
            }
            GoalCategory.EMPIRE -> when {
                actionLower.contains("金币") || actionLower.contains("财富") -> 8
                actionLower.contains("结盟") || actionLower.contains("联盟") -> 15
                actionLower.contains("征服") || actionLower.contains("占领") -> 20
                actionLower.contains("建设") || actionLower.contains("发展") -> 10
                else -> 0
            }
            GoalCategory.LOVE -> when {
                actionLower.contains("交谈") || actionLower.contains("聊天") -> 5
                actionLower.contains("礼物") || actionLower.contains("帮助") -> 10
                actionLower.contains("表白") || actionLower.contains("求婚") -> 25
                actionLower.contains("约会") || actionLower.contains("陪伴") -> 15
                else -> 0
            }
            GoalCategory.WEALTH -> when {
                actionLower.contains("金币") || actionLower.contains("财富") -> 10
                actionLower.contains("宝物") || actionLower.contains("宝藏") -> 15
                actionLower.contains("交易") || actionLower.contains("经商") -> 8
                actionLower.contains("抢劫") || actionLower.contains("偷窃") -> 5
                else -> 0
            }
            GoalCategory.KNOWLEDGE -> when {
                actionLower.contains("阅读") || actionLower.contains("研究") -> 10
                actionLower.contains("发现") || actionLower.contains("探索") -> 15
                actionLower.contains("学习") || actionLower.contains("理解") -> 8
                actionLower.contains("揭秘") || actionLower.contains("解开") -> 20
                else -> 0
            }
            GoalCategory.REVENGE -> when {
                actionLower.contains("追踪") || actionLower.contains("调查") -> 10
                actionLower.contains("削弱") || actionLower.contains("破坏") -> 15
                actionLower.contains("复仇") || actionLower.contains("报复") -> 25
                actionLower.contains("敌人") || actionLower.contains("对手") -> 5
                else -> 0
            }
            GoalCategory.REDEMPTION -> when {
                actionLower.contains("帮助") || actionLower.contains("救助") -> 10
                actionLower.contains("忏悔") || actionLower.contains("赎罪") -> 15
                actionLower.contains("善行") || actionLower.contains("做好事") -> 8
                actionLower.contains("原谅") || actionLower.contains("和解") -> 20
                else -> 0
            }
            GoalCategory.EXPLORATION -> when {
                actionLower.contains("探索") || actionLower.contains("发现") -> 10
                actionLower.contains("地图") || actionLower.contains("标记") -> 5
                actionLower.contains("新地点") || actionLower.contains("新区域") -> 15
                actionLower.contains("奇观") || actionLower.contains("遗迹") -> 20
                else -> 0
            }
            GoalCategory.CUSTOM -> {
                // Keywords are stored as a JSON array; unparsable data counts as no keywords
                val keywordList = try {
                    gson.fromJson(goal.keywords, List::class.java) as List<String>
                } catch (e: Exception) {
                    emptyList()
                }
                var delta = 0
                // Each stored keyword found in the lowercased action adds 10. For example, two
                // matching keywords give 20.
                keywordList.forEach { keyword ->
                    if (actionLower.contains(keyword.lowercase())) {
                        delta += 10
                    }
                }
                delta
            }
        }
    }
    
    /**
     * Returns how much to add to the goal's counter. Only POWER and EMPIRE goals can return a
     * non-zero value.
     */
    private fun checkNumericalProgress(action: String, goal: PlayerGoal): Int {
        val actionLower = action.lowercase()
        
        when (goal.goalCategory) {
            GoalCategory.POWER -> {
                if (actionLower.contains("击败") || actionLower.contains("杀死")) return 1
            }
            GoalCategory.EMPIRE -> {
                if (actionLower.contains("获得金币") || actionLower.contains("赚取")) {
                    // Uses the first number in the action and integer-divides it by 1000. For
                    // example, 2500 gives 2, while 800 gives 0, so no increment is made.
                    return extractNumberFromAction(action) / 1000
                }
                // Reached only when the coin condition above did not match.
                if (actionLower.contains("结盟")) return 1
            }
            else -> {}
        }
        
        return 0
    }
    
    /**
     * Takes the first run of digits in the text. A value too large for an Int, or text with no
     * digits at all, yields 0.
     */
    private fun extractNumberFromAction(action: String): Int {
        val numberRegex = Regex("(\\d+)")
        val match = numberRegex.find(action)
        return match?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }
    
    /**
     * Returns silently if the goal is not found. Otherwise the completion event is published only
     * after the repository has marked the goal complete.
     */
    suspend fun completeGoal(goalId: String) {
        val goal = goalRepository.getGoalById(goalId) ?: return
        
        goalRepository.completeGoal(goalId)
        
        _completionEvents.value = GoalCompletionEvent(
            goalId = goal.id,
            goalTitle = goal.title,
            goalType = goal.goalType,
            goalCategory = goal.goalCategory,
            completionMessage = generateCompletionMessage(goal),
            reward = goal.rewardDescription
        )
        
        // Refreshes so that `currentGoals` shows the completed state.
        refreshGoals()
    }
    
    suspend fun getMainGoal(): PlayerGoal? {
        return if (currentStoryId.isNotEmpty()) {
            goalRepository.getMainGoal(currentStoryId)
        } else null
    }
    
    /**
     * Returns an empty string when there is no active story or no main goal. Otherwise it lists
     * the main goal's title, description and progress, then up to three other active goals.
     */
    suspend fun getGoalContextForPrompt(): String {
        val mainGoal = getMainGoal() ?: return ""
        val currentGoals = goalRepository.getActiveGoals(currentStoryId)
        
        // The main goal is excluded by id, so it is not listed twice.
        val relevantGoals = currentGoals.filter { it.id != mainGoal.id }.take(3)
        
        return buildString {
            appendLine("【玩家目标】")
            appendLine("主线目标：${mainGoal.title}")
            appendLine("描述：${mainGoal.description}")
            appendLine("进度：${mainGoal.progress}%")
            
            if (relevantGoals.isNotEmpty()) {
                appendLine()
                appendLine("相关目标：")
                relevantGoals.forEach { goal ->
                    appendLine("- ${goal.title} (${goal.progress}%)")
                }
            }
            
            appendLine()
            // A closing instruction is always appended, even when no related goals exist.
            appendLine("在叙事中应体现玩家对这些目标的追求，并根据行动适当推进目标进度。")
        }
    }
    
    /**
     * Thresholds are checked from high to low. For example, 60% selects the 50 branch and 10%
     * falls through to the default message.
     */
    private fun generateProgressMessage(goal: PlayerGoal, newProgress: Int): String {
        return when {
            newProgress >= 100 -> "🎉 目标达成！${goal.title}"
            newProgress >= 75 -> "📈 接近完成！${goal.title}进度达到${newProgress}%"
            newProgress >= 50 -> "⭐ 进展良好！${goal.title}已完成一半"
            newProgress >= 25 -> "🌱 稳步前进！${goal.title}进度${newProgress}%"
            else -> "💪 开始努力！${goal.title}"
        }
    }
    
    /**
     * Adds a fixed category line under the goal title. The `when` covers every category, so a new
     * enum value will not compile until it is added here.
     */
    private fun generateCompletionMessage(goal: PlayerGoal): String {
        val category = when (goal.goalCategory) {
            GoalCategory.POWER -> "你的力量已经让世人瞩目！"
            GoalCategory.EMPIRE -> "你的统治已经开始！"
            GoalCategory.LOVE -> "你找到了命中注定的爱情！"
            GoalCategory.WEALTH -> "你已经富可敌国！"
            GoalCategory.KNOWLEDGE -> "你已经掌握了古老的秘密！"
            GoalCategory.REVENGE -> "你的复仇已经完成！"
            GoalCategory.REDEMPTION -> "你的灵魂已经得到救赎！"
            GoalCategory.EXPLORATION -> "你已经走遍了这片大陆！"
            GoalCategory.CUSTOM -> "你的目标已经实现！"
        }
        
        return "✨ 恭喜完成「${goal.title}」！\n$category"
    }
    
    /**
     * Supplies the main goal's description when `initializeStory` receives none.
     */
    private fun getDefaultGoalDescription(category: GoalCategory): String {
        return when (category) {
            GoalCategory.POWER -> "不断训练和挑战，成为这片大陆上最强大的存在"
            GoalCategory.EMPIRE -> "建立属于自己的势力，统治一方领土"
            GoalCategory.LOVE -> "寻找真爱，与心上人共度一生"
            GoalCategory.WEALTH -> "积累巨额财富，成为最富有的冒险者"
            GoalCategory.KNOWLEDGE -> "探索世界的秘密，解开古老的谜题"
            GoalCategory.REVENGE -> "追踪仇人，完成复仇"
            GoalCategory.REDEMPTION -> "弥补过去的错误，获得灵魂的救赎"
            GoalCategory.EXPLORATION -> "走遍这片大陆的每一个角落，发现所有的奇迹"
            GoalCategory.CUSTOM -> "实现自己设定的独特目标"
        }
    }
    
    /**
     * Deletes the story's goals and resets the story id, so later refreshes and main-goal lookups
     * do nothing until `initializeStory` runs again. The event flows keep their last values.
     */
    suspend fun clearStoryGoals() {
        if (currentStoryId.isNotEmpty()) {
            goalRepository.deleteGoalsByStoryId(currentStoryId)
            _currentGoals.value = emptyList()
            currentStoryId = ""
        }
    }
}

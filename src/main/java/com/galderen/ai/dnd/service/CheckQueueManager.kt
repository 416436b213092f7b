/*
 * Holds pending checks in one shared, unsynchronized list that is singleton-scoped through
 * injection, so checks added anywhere accumulate until clear() empties it; reads return a new list
 * sorted by order.
 */
package com.galderen.ai.dnd.service

import javax.inject.Inject
import javax.inject.Singleton

/**
 * 检定队列管理器
 * 用于在同一轮队列中累积指令检定
 */
@Singleton
class CheckQueueManager @Inject constructor() {
    // 检定队列
    private val checkQueue = mutableListOf<PendingCheck>()

    fun addCheck(check: PendingCheck) {
        checkQueue.add(check)
    }

    fun addChecks(checks: List<PendingCheck>) {
        checkQueue.addAll(checks)
    }

    /**
     * sortedBy is stable, so checks with equal order keep their insertion order.
     */
    fun getAllChecks(): List<PendingCheck> {
        // 按order排序
        return checkQueue.sortedBy { it.order }
    }

    fun clear() {
        checkQueue.clear()
    }

    fun size(): Int = checkQueue.size

    fun isEmpty(): Boolean = checkQueue.isEmpty()

    fun isNotEmpty(): Boolean = checkQueue.isNotEmpty()
}

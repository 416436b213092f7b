/*
 * Lets code outside Hilt's constructor injection pull ten dependencies from the application-wide
 * SingletonComponent. Each accessor returns that component's binding for its type, so no separate
 * graph is built. Every listed type must already be bound somewhere in SingletonComponent, or Hilt
 * fails at compile time.
 */
package com.galderen.ai.di

import com.galderen.ai.data.local.datastore.FloatingWindowSettings
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.remote.api.PetDialogManager
import com.galderen.ai.data.repository.DollRepository
import com.galderen.ai.data.repository.MessageRepository
import com.galderen.ai.data.repository.ModelRepository
import com.galderen.ai.data.repository.TaskRepository
import com.galderen.ai.data.repository.TtsRepository
import com.galderen.ai.service.IntimacyService

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hilt EntryPoint（入口）接口 - 用于在 Service 中获取依赖
 *
 * 通过此接口手动获取 Hilt 注入的依赖。
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface FloatingWindowServiceEntryPoint {
    /**
     * The accessors are independent and may be called in any order; none needs another to have run
     * first.
     */
    fun messageRepository(): MessageRepository
    fun modelRepository(): ModelRepository
    fun userPreferences(): UserPreferences
    fun userProfilePreferences(): UserProfilePreferences
    fun taskRepository(): TaskRepository
    fun petDialogManager(): PetDialogManager
    fun floatingWindowSettings(): FloatingWindowSettings
    fun ttsRepository(): TtsRepository
    fun dollRepository(): DollRepository
    fun intimacyService(): IntimacyService
}

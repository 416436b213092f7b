/*
 * Keeps one user profile in memory in a StateFlow, seeded with a default profile, and exposes it
 * to collectors as a read-only Flow. Each update method builds a modified copy of the current
 * value and assigns it, so every change reaches observers as a new emission. Nothing is saved, so
 * changes last only as long as this singleton.
 */
package com.galderen.ai.data.repository

import com.galderen.ai.data.model.UserProfile
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class UserRepository @Inject constructor() {

    private val _userProfile = MutableStateFlow(
        UserProfile(
            "1",
            "用户",
            "",
            "这个人很懒，什么都没有留下~",
            vCoin = 0f,
            level = 1,
            experience = 0
        )
    )
    val userProfile: Flow<UserProfile> = _userProfile.asStateFlow()

    suspend fun updateUserProfile(profile: UserProfile) {
        _userProfile.value = profile
    }

    suspend fun updateNickname(nickname: String) {
        _userProfile.value = _userProfile.value.copy(nickname = nickname)
    }

    suspend fun updateSignature(signature: String) {
        _userProfile.value = _userProfile.value.copy(signature = signature)
    }

    suspend fun updateAvatar(avatar: String) {
        _userProfile.value = _userProfile.value.copy(avatar = avatar)
    }

    suspend fun addVCoin(amount: Int) {
        val current = _userProfile.value
        // vCoin is a Float, so the Int amount is widened before adding; a negative amount lowers
        // the balance.
        _userProfile.value = current.copy(vCoin = current.vCoin + amount)
    }

    suspend fun addExperience(exp: Int) {
        val current = _userProfile.value
        val newExp = current.experience + exp
        // Level comes from total experience at 100 points per level, starting at 1. For example,
        // 250 experience gives 250 / 100 + 1 = 3.
        val newLevel = (newExp / 100) + 1
        _userProfile.value = current.copy(experience = newExp, level = newLevel)
    }
}

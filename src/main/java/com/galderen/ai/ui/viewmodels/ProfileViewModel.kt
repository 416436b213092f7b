/*
 * Backs the profile screen. It mirrors the profile, settings and auth session stores as
 * StateFlows, and keeps its own credit, loading and claimable-task flags. Each auth-session
 * emission refreshes credits, then the claimable-task flag, then the membership level, one after
 * another. Edits and toggles are written straight to the preference stores in coroutines. Logout
 * stops the floating window, signs out, switches the database user and then calls the caller's
 * callback.
 */
package com.galderen.ai.ui.viewmodels

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.database.UserDatabaseManager
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.local.entity.TaskStatus
import com.galderen.ai.data.model.AuthSession
import com.galderen.ai.data.model.UserProfile
import com.galderen.ai.data.model.UserSettings
import com.galderen.ai.data.repository.AuthRepository
import com.galderen.ai.data.repository.MembershipRepository
import com.galderen.ai.data.repository.TaskRepository
import com.galderen.ai.service.floating.FloatingWindowService
import com.galderen.ai.util.MembershipUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val application: Application,
    private val userProfilePreferences: UserProfilePreferences,
    private val userPreferences: UserPreferences,
    private val authRepository: AuthRepository,
    private val taskRepository: TaskRepository,
    private val membershipRepository: MembershipRepository,
    private val userDatabaseManager: UserDatabaseManager
) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the store collection alive for 5 seconds after the last
     * collector leaves, so a quick resubscribe reuses it. UserProfile() is shown until the first
     * stored value arrives.
     */
    val userProfile: StateFlow<UserProfile> = userProfilePreferences.userProfile
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = UserProfile()
        )

    /**
     * Null means settings have not been read yet, not that they are empty.
     */
    val settings: StateFlow<UserSettings?> = userPreferences.settings
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = null
        )

    val authSession: StateFlow<AuthSession> = userPreferences.authSession
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = AuthSession()
        )

    /**
     * Null when nobody is signed in or when both credit calls fail.
     */
    private val _userCredits = MutableStateFlow<Float?>(null)
    val userCredits: StateFlow<Float?> = _userCredits.asStateFlow()

    private val _isCreditsLoading = MutableStateFlow(false)
    val isCreditsLoading: StateFlow<Boolean> = _isCreditsLoading.asStateFlow()

    private val _hasClaimableTasks = MutableStateFlow(false)
    val hasClaimableTasks: StateFlow<Boolean> = _hasClaimableTasks.asStateFlow()

    /**
     * combine emits only after both sources have produced a value, so the UI sees Loading until
     * then. The cast widens Success so that stateIn accepts Loading as the initial value.
     */
    val uiState: StateFlow<ProfileUiState> = combine(
        userProfilePreferences.userProfile,
        userPreferences.settings
    ) { profile, settings ->
        ProfileUiState.Success(profile, settings) as ProfileUiState
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        ProfileUiState.Loading
    )

    init {
        viewModelScope.launch {
            // collectLatest cancels an unfinished refresh when a newer session arrives, so stale
            // results from an old account are not written after the switch.
            userPreferences.authSession.collectLatest { session ->
                refreshCreditsInternal(session)
                checkClaimableTasks(session)
                refreshMembershipInfo(session)
            }
        }
        // Check for expired limited VCoin on startup
        viewModelScope.launch {
            // Runs in its own coroutine, alongside the session collector, with no ordering between
            // the two.
            userProfilePreferences.checkAndClearExpiredLimitedVCoin()
        }
    }

    /**
     * Refresh membership info from API and update local vipLevel
     */
    private suspend fun refreshMembershipInfo(session: AuthSession) {
        // Uses the same sign-in test as the credit refresh: both username and password must be
        // non-blank.
        if (session.username.isBlank() || session.password.isBlank()) return
        try {
            // Without a stored token the call is skipped and the old vipLevel is kept.
            val authToken = userPreferences.getAuthToken() ?: return
            val membershipResult = membershipRepository.getMembershipInfo("Bearer $authToken")
            // A failed result is dropped, so local data changes only on success.
            membershipResult.getOrNull()?.let { membershipData ->
                // Update vipLevel in UserProfile
                userProfilePreferences.updateVipLevel(membershipData.level)
                // Also update MembershipUtils
                try {
                    // This write has its own try, so a failure here still leaves the profile's
                    // vipLevel already updated.
                    MembershipUtils.saveVipLevel(application, membershipData.level)
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {
            // Silently ignore
        }
    }

    private suspend fun checkClaimableTasks(session: AuthSession) {
        // A userId of zero or below counts as no user and clears the flag.
        if (session.userId <= 0) {
            _hasClaimableTasks.value = false
            return
        }
        try {
            val tasks = taskRepository.getUserTasks(session.userId)
        
            
            // A task counts as claimable when its status is COMPLETED.
            val claimableTasks = tasks.filter { it.status == TaskStatus.COMPLETED }

            
            _hasClaimableTasks.value = claimableTasks.isNotEmpty()
        } catch (e: Exception) {
            // Any failure hides the indicator rather than showing a stale one.
            _hasClaimableTasks.value = false
        }
    }

    fun refreshClaimableTasks() {
        viewModelScope.launch {
            // first() reads the current session once instead of subscribing.
            val session = userPreferences.authSession.first()
            checkClaimableTasks(session)
        }
    }

    fun refreshCredits() {
        viewModelScope.launch {
            val session = userPreferences.authSession.first()
            refreshCreditsInternal(session)
        }
    }

    fun updateNickname(nickname: String) {
        viewModelScope.launch {
            userProfilePreferences.updateNickname(nickname)
        }
    }

    fun updateSignature(signature: String) {
        viewModelScope.launch {
            userProfilePreferences.updateSignature(signature)
        }
    }

    fun updateAvatar(avatar: String) {
        viewModelScope.launch {
            userProfilePreferences.updateAvatar(avatar)
        }
    }

    fun updateGender(gender: String) {
        viewModelScope.launch {
            userProfilePreferences.updateGender(gender)
        }
    }

    /**
     * Adds to the locally stored VCoin only; no repository is called.
     */
    fun rechargeVCoin(amount: Int) {
        viewModelScope.launch {
            userProfilePreferences.addVCoin(amount)
        }
    }

    fun updateDarkMode(enabled: Boolean) {
        viewModelScope.launch {
            userPreferences.updateDarkMode(enabled)
        }
    }

    fun updateFloatingPet(enabled: Boolean) {
        viewModelScope.launch {
            userPreferences.updateFloatingPet(enabled)
        }
    }

    fun logout(onComplete: () -> Unit = {}) {
        viewModelScope.launch {
            // Read before logout so userId still belongs to the account being signed out.
            val session = userPreferences.authSession.first()
            val userId = session.userId
            
            // 停止悬浮窗服务
            FloatingWindowService.stopService(application)
            
            authRepository.logout()
            
            // 登出后切换数据库用户
            if (userId != -1) {
                userDatabaseManager.switchUser(userId.toString(), "")
            }
            // Runs only after logout and the database switch finish, and never if the scope is
            // cancelled first.
            onComplete()
        }
    }

    /**
     * Tries the detailed credits call first and falls back to the basic one.
     */
    private suspend fun refreshCreditsInternal(session: AuthSession) {
        if (session.username.isBlank() || session.password.isBlank()) {
            _isCreditsLoading.value = false
            _userCredits.value = null
            return
        }
        // Set before the network call and cleared on every return path below.
        _isCreditsLoading.value = true
        // Try to get full credits info including limited credits and expiry time
        val detailResult = authRepository.getUserCreditsDetail()
        // On success, both permanent and limited credits with their expiry go to local storage.
        // For example, credits 120 and limited 30 set userCredits to 120, store 120 as VCoin and
        // store 30 with its expiry.
        if (detailResult.getOrNull() != null) {
            val detail = detailResult.getOrNull()!!
            _userCredits.value = detail.credits
            // Update both permanent and limited credits in local storage
            userProfilePreferences.updateVCoin(detail.credits)
            userProfilePreferences.updateLimitedVCoin(detail.limitedCredits, detail.limitedCreditsExpiry)
            _isCreditsLoading.value = false
            return
        }
        // Fallback to basic credits API if detail API fails
        val result = authRepository.getUserCredits()
        // The fallback carries no limited credits, so only permanent VCoin is stored. On failure
        // userCredits becomes null and local VCoin is left unchanged.
        _userCredits.value = result.getOrNull()
        // Update local VCoin if we got credits
        result.getOrNull()?.let { vcoin ->
            userProfilePreferences.updateVCoin(vcoin)
        }
        _isCreditsLoading.value = false
    }
}

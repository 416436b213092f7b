/*
 * Runs the login screen: it keeps the form in one StateFlow, fills it from the saved auth session,
 * and on login() sends the credentials through authApi. On HTTP success with business code 200 and
 * non-null data, it switches the per-user database, saves the session and nickname, records a
 * LOGIN action, syncs profile, membership and credits, and then emits loginSuccess. Any earlier
 * failure sets errorMessage and clears isLoading. The sync helpers catch their own exceptions, so
 * a failed sync never turns a successful login into an error.
 */
package com.galderen.ai.ui.viewmodels

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.database.UserDatabaseManager
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.local.entity.ActionType
import com.galderen.ai.data.remote.api.AuthApi
import com.galderen.ai.data.remote.api.MembershipApi
import com.galderen.ai.data.remote.api.NewLoginRequest
import com.galderen.ai.data.remote.api.UserProfileApi
import com.galderen.ai.data.repository.AuthRepository
import com.galderen.ai.data.repository.TaskRepository
import com.galderen.ai.ui.components.ErrorMessageMapper
import com.galderen.ai.util.MembershipUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 登录 ViewModel
 */
@HiltViewModel
class LoginViewModel @Inject constructor(
    private val application: Application,
    private val authRepository: AuthRepository,
    private val userPreferences: UserPreferences,
    private val taskRepository: TaskRepository,
    private val userProfilePreferences: UserProfilePreferences,
    private val userProfileApi: UserProfileApi,
    private val authApi: AuthApi,
    private val membershipApi: MembershipApi,
    private val userDatabaseManager: UserDatabaseManager
) : ViewModel() {

    /**
     * Single state object for the screen; every change goes through update with copy, which
     * atomically swaps the whole state so fields set by other writers are kept.
     */
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * One-shot navigation event; with the default replay of 0, an emission made while nothing
     * collects is not kept for later collectors.
     */
    private val _loginSuccess = MutableSharedFlow<Unit>()
    val loginSuccess: SharedFlow<Unit> = _loginSuccess.asSharedFlow()

    /**
     * Takes only the first value of the session flow, so saved credentials and the remember-me
     * flag are copied into the form once; later session changes do not refill it.
     */
    init {
        viewModelScope.launch {
            val authSession = userPreferences.authSession.first()
            _uiState.update {
                it.copy(
                    userName = authSession.username,
                    password = authSession.password,
                    rememberMe = authSession.rememberMe
                )
            }
        }
    }

    /**
     * Editing a field clears errorMessage so an old failure stops showing while the user corrects
     * input.
     */
    fun onUserNameChange(userName: String) {
        _uiState.update {
            it.copy(userName = userName, errorMessage = null)
        }
    }

    fun onPasswordChange(password: String) {
        _uiState.update {
            it.copy(password = password, errorMessage = null)
        }
    }

    /**
     * Unlike the text fields, toggling remember-me leaves any current errorMessage in place.
     */
    fun onRememberMeChange(rememberMe: Boolean) {
        _uiState.update { it.copy(rememberMe = rememberMe) }
    }

    /**
     * Works on a snapshot of the state taken before the coroutine starts; the username is trimmed
     * but the password is not, e.g. "  abc " becomes "abc" while " pw" is sent with its space.
     */
    fun login() {
        val state = _uiState.value
        val userName = state.userName.trim()
        val password = state.password
        val rememberMe = state.rememberMe

        // 简单验证
        if (userName.isBlank() || password.isBlank()) {
            // Blank input fails locally: no coroutine, no loading flag, no network call.
            _uiState.update { it.copy(errorMessage = "请输入手机号/邮箱和密码") }
            return
        }

        viewModelScope.launch {
            // The loading flag set here is cleared on every exit path below: missing data,
            // business error, HTTP error, exception or success.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            try {
                // 调用登录接口
                val response = authApi.newLogin(NewLoginRequest(userName, password))

                // Success needs three checks to pass: HTTP status, then body code 200, then
                // non-null data.
                if (response.isSuccessful) {
                    val loginResponse = response.body()
                    // A null body gives a null code, which is not 200, so it falls to the else
                    // branch with a null message and gets the fallback text.
                    if (loginResponse?.code == 200) {
                        val loginData = loginResponse.data
                        if (loginData == null) {
                            _uiState.update {
                                it.copy(isLoading = false, errorMessage = "登录失败：返回数据为空")
                            }
                            return@launch
                        }

                        // 登录成功后，根据 userId 切换到用户专属数据库
                        // 获取旧的 userId
                        val authSession = userPreferences.authSession.first()
                        // The session stores -1 when there is no previous user, so -1 maps to
                        // null, while e.g. 42 becomes "42"; the old id is read before the new
                        // session is saved over it.
                        val oldUserId = if (authSession.userId == -1) {
                            null  // 旧用户ID为 -1 时传 null
                        } else {
                            authSession.userId.toString()
                        }

                        val newUserId = loginData.userId.toString()

                        // 切换到用户专属数据库
                        userDatabaseManager.switchUser(oldUserId, newUserId)

                        // 保存用户信息到 UserPreferences
                        userPreferences.saveLoginInfoWithToken(
                            username = loginData.phone,
                            password = password,
                            loggedIn = true,
                            rememberMe = rememberMe,
                            userId = loginData.userId,
                            token = loginData.token,
                            tokenExpires = loginData.expires
                        )

                        // 保存昵称到 UserProfilePreferences
                        loginData.nickname?.let { nickname ->
                            if (nickname.isNotBlank()) {
                                // Only a non-blank nickname is stored, so an empty server value
                                // never erases a local one; syncUserProfile may overwrite it again
                                // shortly after.
                                userProfilePreferences.updateNickname(nickname)
                            }
                        }

                        // isLoading is cleared before the action record and the sync run, so the
                        // spinner stops while those calls are still pending and loginSuccess has
                        // not yet fired.
                        _uiState.update { it.copy(isLoading = false, errorMessage = null) }

                        // 记录用户登录行为
                        taskRepository.recordAction(
                            userId = loginData.userId,
                            actionType = ActionType.LOGIN
                        )

                        // 登录成功后，立即同步用户信息、会员信息和积分
                        syncUserProfile()

                        // Emitted only after syncUserProfile returns; that method catches its own
                        // exceptions, so a failed sync still reaches this line.
                        _loginSuccess.emit(Unit)
                    } else {
                        // 业务错误码，使用错误映射器
                        val errorMsg = ErrorMessageMapper.getFriendlyMessage(loginResponse?.message) ?: "登录失败"
                        // The mapper's result is used when non-null; otherwise the generic failure
                        // text is shown.
                        _uiState.update {
                            it.copy(isLoading = false, errorMessage = errorMsg)
                        }
                    }
                } else {
                    // The error body is read as JSON: a missing body becomes "{}", so optString
                    // returns its default, and a non-JSON body throws and falls to the catch
                    // below.
                    val errorBody = response.errorBody()?.string()
                    val errorMsg = try {
                        val json = JSONObject(errorBody ?: "{}")
                        ErrorMessageMapper.getFriendlyMessage(json.optString("message", "登录失败")) ?: "登录失败"
                    } catch (e: Exception) {
                        "登录失败"
                    }
                    _uiState.update {
                        it.copy(isLoading = false, errorMessage = errorMsg)
                    }
                }
            } catch (e: Exception) {
                // 异常，使用错误映射器
                _uiState.update {
                    // Covers network errors and also any exception thrown after the database
                    // switch or after the session is saved.
                    it.copy(
                        isLoading = false,
                        errorMessage = ErrorMessageMapper.getExceptionMessage(e)
                    )
                }
            }
        }
    }

    /**
     * 登录成功后同步用户信息和会员信息
     */
    private suspend fun syncUserProfile() {
        // Without a stored token nothing is synced; the header uses the Bearer scheme built from
        // the token just saved by login().
        try {
            val token = userPreferences.getAuthToken() ?: return
            val authorization = "Bearer $token"

            // 1. 同步用户个人信息
            val profileResponse = userProfileApi.getUserProfile(authorization)
            // A failed or empty profile response skips only this block; membership and credits
            // still sync below.
            if (profileResponse.isSuccessful) {
                val userProfile = profileResponse.body()
                if (userProfile != null) {
                    // 同步昵称
                    userProfile.nickname?.let { nickname ->
                        if (nickname.isNotBlank()) {
                            // Each profile field is written only when present and non-blank, so
                            // missing server values leave the local copies unchanged.
                            userProfilePreferences.updateNickname(nickname)
                        }
                    }
                    // 同步签名
                    userProfile.signature?.let { signature ->
                        if (signature.isNotBlank()) {
                            userProfilePreferences.updateSignature(signature)
                        }
                    }
                    // 同步生日
                    userProfile.birthday?.let { birthday ->
                        if (birthday.isNotBlank()) {
                            userProfilePreferences.updateBirthday(birthday)
                        }
                    }
                    // 同步头像
                    userProfile.avatarUrl?.let { avatar ->
                        if (avatar.isNotBlank()) {
                            userProfilePreferences.updateAvatar(avatar)
                        }
                    }
                    // 同步性别
                    userProfile.gender?.let { gender ->
                        if (gender.isNotBlank()) {
                            userProfilePreferences.updateGender(gender)
                        }
                    }
                }
            }

            // 2. 同步会员信息
            syncMembershipInfo(authorization)

            // 3. 同步用户积分信息（包括限期V币）
            syncUserCredits(authorization)
        } catch (_: Exception) {
            // 静默处理，不影响登录流程
        }
    }

    /**
     * 同步用户积分信息（包括限期V币）
     */
    private suspend fun syncUserCredits(authorization: String) {
        try {
            // 优先使用详细积分接口，包含限期V币信息
            val detailedResponse = authRepository.getUserCreditsDetail()
            // The detailed call writes both permanent and limited coins with expiry; if it fails,
            // the legacy call writes only the permanent amount, and if that fails too nothing is
            // written.
            if (detailedResponse.isSuccess) {
                val creditsResponse = detailedResponse.getOrThrow()
                // 同步永久 V 币
                userProfilePreferences.updateVCoin(creditsResponse.credits)
                // 同步限期 V 币（包括过期时间）
                userProfilePreferences.updateLimitedVCoin(
                    creditsResponse.limitedCredits,
                    creditsResponse.limitedCreditsExpiry
                )
            } else {
                // 降级使用原有接口
                val legacyResult = authRepository.getUserCredits()
                legacyResult.getOrNull()?.let { credits ->
                    userProfilePreferences.updateVCoin(credits)
                }
            }
        } catch (_: Exception) {
            // 静默处理积分同步失败
        }
    }

    /**
     * 同步会员信息
     */
    private suspend fun syncMembershipInfo(authorization: String) {
        try {
            val response = membershipApi.getMembershipInfo(authorization)
            // The level is written only when the body code is 200 and data is present, first to
            // MembershipUtils and then to UserProfilePreferences.
            if (response.code == 200 && response.data != null) {
                val membershipInfo = response.data
                // 保存 VIP 等级到全局配置
                saveVipLevelToPrefs(membershipInfo.level)
                // 同步到 UserProfilePreferences
                userProfilePreferences.updateVipLevel(membershipInfo.level)
            }
        } catch (_: Exception) {
            // 静默处理，不影响登录流程
        }
    }

    /**
     * 保存 VIP 等级到全局配置
     */
    private fun saveVipLevelToPrefs(vipLevel: Int) {
        // Passes the application rather than an activity, so no screen context is held.
        MembershipUtils.saveVipLevel(application, vipLevel)
    }
}

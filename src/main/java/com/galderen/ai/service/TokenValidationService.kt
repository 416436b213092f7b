/*
 * Runs a started, unbound service whose single coroutine loop on the IO dispatcher checks the
 * stored auth token every 30 seconds and, no more than once per ten minutes, asks the server
 * whether a newer app version exists. When the server rejects the token, it sends a logout
 * broadcast limited to this app and stops itself. When a newer version is reported, it sends a
 * broadcast limited to this app and, on Wi-Fi, starts a background download. Between passes the
 * loop keeps only the polling job and the last version-check time, and cancelling the scope in
 * onDestroy ends the loop.
 */
package com.galderen.ai.service

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.util.Log
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.remote.api.AuthApi
import com.galderen.ai.data.remote.api.VersionApi
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Token验证服务
 * 定期验证本地token是否有效，以及检查版本更新
 */
@AndroidEntryPoint(Service::class)
class TokenValidationService : Hilt_TokenValidationService() {
    
    @Inject
    lateinit var userPreferences: UserPreferences
    
    @Inject
    lateinit var authApi: AuthApi
    
    @Inject
    lateinit var versionApi: VersionApi
    
    /**
     * Starting at zero makes the version check run on the first loop pass instead of waiting ten
     * minutes.
     */
    private var lastVersionCheckTime = 0L
    
    private var pollingJob: Job? = null
    
    companion object {
        private const val TAG = "TokenValidationService"
        private const val TOKEN_CHECK_INTERVAL_MS = 30000L  // 定时：每30秒
        private const val VERSION_CHECK_INTERVAL_MS = 600000L // 每10分钟去主动访问后台
        const val ACTION_NEW_VERSION = "com.galderen.ai.ACTION_NEW_VERSION"
    }
    
    /**
     * SupervisorJob keeps a failing child from cancelling the whole scope, and both checks also
     * catch their own exceptions so the loop keeps running.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Token验证服务已创建")
    }
    
    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Token验证服务已启动")
        
        // A single loop runs in the shared scope; repeated start commands reuse it, and cancelling
        // the scope in onDestroy ends it.
        if (pollingJob?.isActive != true) {
            pollingJob = serviceScope.launch {
                while (isActive) {
                    // 同时检查 Token 和版本
                    checkTokenValidity()
                    checkVersionUpdate()
                    
                    // The wait comes after both checks, so a token check runs at start and then
                    // about every 30 seconds plus request time, and the version check passes its
                    // throttle roughly every 20th pass (20 × 30 s = 600 s).
                    delay(TOKEN_CHECK_INTERVAL_MS)
                }
            }
        }
        
        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // arrives with a null intent, which this method never reads, and launches a new loop.
        return START_STICKY
    }
    
    private suspend fun checkTokenValidity() {
        try {
            val token = userPreferences.getAuthToken()
            
            // A missing or blank token skips the request and does not count as an invalid token.
            if (token.isNullOrBlank()) {
                Log.d(TAG, "Token为空，跳过检查")
                return
            }
            
            // 调用验证接口
            val response = authApi.validateToken("Bearer $token")
            
            if (response.isSuccessful) {
                val body = response.body()
                
                // A 2xx reply still counts as invalid unless body.code is 200 and data.valid is
                // true, so a null body also triggers logout, with a null message.
                if (body?.code == 200 && body.data?.valid == true) {
                    Log.d(TAG, "Token验证通过")
                } else {
                    Log.w(TAG, "Token验证失败: ${body?.message}")
                    handleInvalidToken(body?.message)
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.w(TAG, "Token验证请求失败: ${response.code()}, $errorBody")
                
                // Of all HTTP errors, only 401 forces logout; other status codes and thrown
                // exceptions are logged and retried on the next pass.
                if (response.code() == 401) {
                    handleInvalidToken("您的账号已在其他设备登录，请重新登录")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Token验证出错: ${e.message}")
        }
    }
    
    private suspend fun checkVersionUpdate() {
        val now = System.currentTimeMillis()
        // Example: with a check at t = 0, a pass at t = 590000 ms returns here, and one at t =
        // 600000 ms goes on.
        if (now - lastVersionCheckTime < VERSION_CHECK_INTERVAL_MS) return
        
        try {
            val response = versionApi.checkVersion(getCurrentVersionCode())
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (body?.code == 200 && data != null && data.hasUpdate) {
                    Log.d(TAG, "发现新版本: ${data.latestVersion}")
                    
                    // 策略：如果是 Wi-Fi，直接启动后台下载
                    if (AppDownloadService.isWifiConnected(this)) {
                        AppDownloadService.startDownload(
                            this,
                            data.updateUrl,
                            data.latestVersion,
                            data.md5,
                            data.updateContent,
                            data.versionCode
                        )
                    }
                    
                    // 同时发送新版本广播
                    val intent = Intent(ACTION_NEW_VERSION).apply {
                        // Setting the package delivers the broadcast only to receivers inside this
                        // app.
                        `package` = packageName
                        putExtra("latestVersion", data.latestVersion)
                        putExtra("updateContent", data.updateContent)
                        putExtra("updateUrl", data.updateUrl)
                        putExtra("forceUpdate", data.forceUpdate)
                    }
                    sendBroadcast(intent)
                } else {
                    Log.d(TAG, "当前已是最新版本 (code=${body?.code}, hasUpdate=${data?.hasUpdate})")
                }
            } else {
                Log.w(TAG, "版本检查失败: ${response.code()}")
            }
            // The timestamp updates after any HTTP reply, error codes included, but not when an
            // exception is thrown, so a thrown failure retries on the next 30-second pass.
            lastVersionCheckTime = now
        } catch (e: Exception) {
            Log.e(TAG, "版本检查出错: ${e.message}")
        }
    }

    private fun getCurrentVersionCode(): Int {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // The long version code is narrowed to Int, and a missing package falls back to 1.
            packageInfo.longVersionCode.toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            1
        }
    }
    
    /**
     * 处理 Token 失效（因多端登录等被踢出）
     * 发送单点登出广播并停止服务
     */
    private fun handleInvalidToken(message: String?) {
        Log.w(TAG, "Token已失效，发送单点登出广播: $message")
        
        // 发送单点登出广播
        val intent = Intent("com.galderen.ai.ACTION_SSO_LOGOUT").apply {
            `package` = packageName
            putExtra("message", message ?: "您的账号已在其他设备登录，请重新登录")
        }
        sendBroadcast(intent)
        
        // Stopping leads the system to call onDestroy, whose scope cancellation ends the polling
        // loop.
        stopSelf()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
        Log.d(TAG, "Token验证服务已销毁")
    }
}

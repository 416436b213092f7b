/*
 * Builds the app's shared HTTP stack for Hilt: one singleton OkHttpClient with an in-memory cookie
 * store keyed by host, body logging on debuggable builds only, an interceptor that turns certain
 * 401 replies into a logout broadcast, and long timeouts. Two named Retrofit instances reuse that
 * client, one on the auth base URL and one on the ElevenLabs base URL, and every other API
 * interface is created from the auth one. The AI service is built directly on the same client, so
 * the cookies and the SSO check apply to all of these calls.
 */
package com.galderen.ai.di

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log

import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.remote.api.AIService
import com.galderen.ai.data.remote.api.AuthApi
import com.galderen.ai.data.remote.api.DocumentApi
import com.galderen.ai.data.remote.api.DollApi
import com.galderen.ai.data.remote.api.ElevenLabsApi
import com.galderen.ai.data.remote.api.MembershipApi
import com.galderen.ai.data.remote.api.NotificationApi
import com.galderen.ai.data.remote.api.OpenAIService
import com.galderen.ai.data.remote.api.PhoneChangeApi
import com.galderen.ai.data.remote.api.TaskApi
import com.galderen.ai.data.remote.api.UserProfileApi
import com.galderen.ai.data.remote.api.VersionApi
import com.galderen.ai.data.remote.api.VoiceApi
import com.galderen.ai.util.Constants

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import java.util.concurrent.TimeUnit

import javax.inject.Named
import javax.inject.Singleton

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * Cookies live only in this client's memory and are lost when the process ends; because the
     * client is a singleton, both Retrofit instances and the AI service share one store.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(
        @ApplicationContext context: Context
    ): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // FLAG_DEBUGGABLE is set only on debuggable builds, so full request and response
            // bodies are logged there and nothing is logged otherwise.
            level = if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                HttpLoggingInterceptor.Level.BODY
            } else {
                HttpLoggingInterceptor.Level.NONE
            }
        }

        // Cookie 存储（按 host 保存）
        val cookieJar = object : CookieJar {
            // Lookups use the exact host string, so a cookie saved for one host is not sent to its
            // subdomains or parent, and each cookie's own domain and path are never checked; both
            // methods are @Synchronized on this object, so concurrent calls cannot interleave on
            // the map.
            private val cookieStore = mutableMapOf<String, MutableList<Cookie>>()

            @Synchronized
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                val key = url.host
                val existingCookies = cookieStore[key] ?: mutableListOf()

                // 更新已存在的 cookie 或添加新的
                val cookieMap = existingCookies.associateBy { it.name }.toMutableMap()
                // Indexing by name makes an incoming cookie replace a stored one with the same
                // name; e.g. stored a=1,b=2 plus incoming b=3,c=4 gives a=1,b=3,c=4.
                cookies.forEach { cookie ->
                    cookieMap[cookie.name] = cookie
                }

                cookieStore[key] = cookieMap.values.toMutableList()
                Log.d("CookieJar", "Saved ${cookies.size} cookies for host: $key")
                cookies.forEach {
                    // Cookie values are masked, so only names and metadata reach the log.
                    Log.d("CookieJar", "  Cookie: ${it.name}=***, domain=${it.domain}, path=${it.path}")
                }
            }

            @Synchronized
            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                val key = url.host
                // A host with nothing saved gets an empty list.
                val cookies = cookieStore[key] ?: return emptyList()
                val now = System.currentTimeMillis()
                // 过滤过期 cookie
                val validCookies = cookies.filter { it.expiresAt > now }.toMutableList()
                // The store is rewritten only when at least one cookie has expired; OkHttp gives
                // session cookies a far-future expiresAt, so they pass this filter.
                if (validCookies.size != cookies.size) {
                    cookieStore[key] = validCookies
                }
                Log.d("CookieJar", "Loading ${validCookies.size} cookies for host: $key")
                validCookies.forEach {
                    Log.d("CookieJar", "  Cookie: ${it.name}=***")
                }
                return validCookies
            }
        }

        // 全局 SSO 登出拦截器：401 且提示需重新登录时发送登出广播
        val ssoInterceptor = Interceptor { chain ->
            val response = chain.proceed(chain.request())
            // Only 401 responses are inspected; all other responses pass through untouched.
            if (response.code == 401) {
                // peekBody copies the body into a buffer, so the caller can still read the
                // original; Long.MAX_VALUE means the whole body is copied, whatever its size.
                val body = response.peekBody(Long.MAX_VALUE).string()
                try {
                    val json = JSONObject(body)
                    val message = json.optString("message", "")
                    // Logout fires only when the JSON message contains one of these two phrases; a
                    // 401 with another message, no message, or a non-JSON body, whose parse error
                    // is swallowed below, leaves the session alone.
                    if (message.contains("已在其他设备登录") || message.contains("请重新登录")) {
                        Log.w("SSO", "检测到账号在其他设备登录，发送广播通知退出")
                        val intent = Intent("com.galderen.ai.ACTION_SSO_LOGOUT")
                        // Setting the package limits delivery to this app's own receivers.
                        intent.setPackage(context.packageName)
                        context.sendBroadcast(intent)
                    }
                } catch (_: Exception) { }
            }
            // The original response is always returned, so callers still see the 401 even after
            // the broadcast.
            response
        }

        // callTimeout caps the whole call, including connecting and any retry, at 300 seconds,
        // while readTimeout lets a single slow response stream for just as long.
        return OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .addInterceptor(loggingInterceptor)
            .addInterceptor(ssoInterceptor)
            // 连接超时 30s
            .connectTimeout(30, TimeUnit.SECONDS)
            // 读取超时 5 分钟
            .readTimeout(300, TimeUnit.SECONDS)
            // 写入超时 30s
            .writeTimeout(30, TimeUnit.SECONDS)
            // 整体 call 超时 5 分钟，覆盖连接+读取全程
            .callTimeout(300, TimeUnit.SECONDS)
            // 连接失败自动重试
            .retryOnConnectionFailure(true)
            .build()
            .also {
                Log.i(
                    "NetworkModule",
                    "OkHttpClient initialized: callTimeout=300s, readTimeout=300s"
                )
            }
    }

    /**
     * OpenAIService is constructed by hand rather than through Retrofit; it receives the shared
     * client plus both preference stores.
     */
    @Provides
    @Singleton
    fun provideAIService(
        client: OkHttpClient,
        userProfilePreferences: UserProfilePreferences,
        userPreferences: UserPreferences
    ): AIService {
        return OpenAIService(client, userProfilePreferences, userPreferences)
    }

    @Provides
    @Named("auth_retrofit")
    @Singleton
    fun provideAuthRetrofit(client: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(Constants.AUTH_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    @Provides
    @Singleton
    fun provideAuthApi(@Named("auth_retrofit") retrofit: Retrofit): AuthApi {
        // retrofit.create returns a proxy that turns interface calls into HTTP requests; being
        // @Singleton, it is created only once.
        return retrofit.create(AuthApi::class.java)
    }

    /**
     * Uses the same client and Gson converter as the auth Retrofit, so the cookie store and SSO
     * check also cover ElevenLabs calls; only the base URL differs.
     */
    @Provides
    @Named("elevenlabs_retrofit")
    @Singleton
    fun provideElevenLabsRetrofit(client: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(Constants.ELEVENLABS_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    @Provides
    @Singleton
    fun provideElevenLabsApi(@Named("elevenlabs_retrofit") retrofit: Retrofit): ElevenLabsApi {
        return retrofit.create(ElevenLabsApi::class.java)
    }

    /**
     * This and each of the following providers reuse the auth Retrofit, so their relative endpoint
     * paths resolve against AUTH_BASE_URL.
     */
    @Provides
    @Singleton
    fun provideTaskApi(@Named("auth_retrofit") retrofit: Retrofit): TaskApi {
        return retrofit.create(TaskApi::class.java)
    }

    @Provides
    @Singleton
    fun provideMembershipApi(@Named("auth_retrofit") retrofit: Retrofit): MembershipApi {
        return retrofit.create(MembershipApi::class.java)
    }

    @Provides
    @Singleton
    fun provideDocumentApi(@Named("auth_retrofit") retrofit: Retrofit): DocumentApi {
        return retrofit.create(DocumentApi::class.java)
    }

    @Provides
    @Singleton
    fun provideUserProfileApi(@Named("auth_retrofit") retrofit: Retrofit): UserProfileApi {
        return retrofit.create(UserProfileApi::class.java)
    }

    @Provides
    @Singleton
    fun providePhoneChangeApi(@Named("auth_retrofit") retrofit: Retrofit): PhoneChangeApi {
        return retrofit.create(PhoneChangeApi::class.java)
    }

    @Provides
    @Singleton
    fun provideNotificationApi(@Named("auth_retrofit") retrofit: Retrofit): NotificationApi {
        return retrofit.create(NotificationApi::class.java)
    }

    @Provides
    @Singleton
    fun provideVersionApi(@Named("auth_retrofit") retrofit: Retrofit): VersionApi {
        return retrofit.create(VersionApi::class.java)
    }

    @Provides
    @Singleton
    fun provideDollApi(@Named("auth_retrofit") retrofit: Retrofit): DollApi {
        return retrofit.create(DollApi::class.java)
    }

    @Provides
    @Singleton
    fun provideVoiceApi(@Named("auth_retrofit") retrofit: Retrofit): VoiceApi {
        return retrofit.create(VoiceApi::class.java)
    }
}

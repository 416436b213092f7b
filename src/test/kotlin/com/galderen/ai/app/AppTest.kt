package com.galderen.ai.app

import android.Manifest
import androidx.core.content.FileProvider
import com.galderen.ai.MainActivity
import com.galderen.ai.di.FloatingWindowServiceEntryPoint
import com.galderen.ai.ui.navigation.NavigationUtils
import com.galderen.stubs.backend.Server
import com.galderen.stubs.backend.StubBackend
import com.galderen.stubs.backend.User
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

/**
 * What the app-level tests share: the replacement backend for the test class, a fresh install for
 * each test (the process-wide DataStore state, FileProvider roots and the navigation debounce
 * start clean, permissions granted), the app started as Android starts it and closed after it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {

    companion object {
        lateinit var server: Server

        @BeforeClass @JvmStatic
        fun startBackend() {
            server = StubBackend.start()
            System.setProperty("galderen.backend.url", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopBackend() {
            server.stop()
            System.clearProperty("galderen.backend.url")
        }
    }

    protected val app = RuntimeEnvironment.getApplication()
    protected val graph by lazy { EntryPointAccessors.fromApplication(app, FloatingWindowServiceEntryPoint::class.java) }
    protected var activity: ActivityController<MainActivity>? = null

    @Before
    fun freshInstall() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        NavigationUtils.resetDebounce()
        graph.userPreferences().clearLoginInfo()
        graph.userPreferences().clearAuthToken()
        graph.userProfilePreferences().clearUserProfile()
        // FileProvider keeps each authority's roots in a static cache, which would still point at
        // an earlier test's files directory
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun closeApp() {
        activity?.pause()?.stop()?.destroy()
        AppScreen.settle(200)
    }

    /** The app started as Android starts it, settled on its first screen. */
    protected fun startApp(): MainActivity {
        AppScreen.reviveComposeDispatcher()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        AppScreen.settle(500)
        return activity!!.get()
    }

    /** An account on the backend whose login the app kept from an earlier session. */
    protected fun storedLogin(phone: String, vCoin: Double = 20.0): User = runBlocking {
        val user = server.store.createUser(phone, "pass1234", vCoin)
        val session = server.store.issueToken(user)
        graph.userPreferences().saveLoginInfoWithToken(phone, "pass1234", loggedIn = true, rememberMe = true,
            userId = user.id, token = session.token, tokenExpires = "2099-01-01")
        user
    }

    /** Waits (moving the app along) until [condition] holds, failing with [what] otherwise. */
    protected fun until(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) AppScreen.settle(100)
        assertTrue(what, condition())
    }
}

package com.galderen.ai.app

import android.Manifest
import androidx.core.content.FileProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.galderen.ai.MainActivity
import com.galderen.ai.ui.navigation.NavigationUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

/**
 * What the app-level tests share besides the backend: a fresh install for
 * each test (the process-wide DataStore state, FileProvider roots and the navigation debounce
 * start clean, permissions granted), the app started as Android starts it and closed after it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest : BackendTest() {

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
        // androidx.startup's initializer keeps what it ran at an earlier test's start
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun closeApp() {
        activity?.pause()?.stop()?.destroy()
        AppScreen.settle(200)
    }

    /** The app started as Android starts it, settled on its first screen. */
    protected fun startApp(): MainActivity {
        AppScreen.reviveComposeDispatcher()
        // The process start runs the manifest's content providers, Robolectric does not: androidx.startup's
        // provider starts the rules index (RuleIndexInitializer)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        AppScreen.settle(500)
        return activity!!.get()
    }

    /** Waits (moving the app along) until [condition] holds, failing with [what] otherwise. */
    protected fun until(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) AppScreen.settle(100)
        assertTrue(what, condition())
    }
}

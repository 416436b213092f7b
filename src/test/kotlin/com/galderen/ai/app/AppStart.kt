package com.galderen.ai.app

import androidx.startup.InitializationProvider
import com.galderen.ai.MainActivity
import com.galderen.stubs.backend.StubBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric as its host (not a test: its name does not end in Test, so
 * `mvn test` skips it). Run with
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * It starts the replacement backend on 127.0.0.1, points the app at it, starts the manifest's
 * Application, its startup provider and launcher MainActivity, lets the first screen settle, writes
 * target/screenshots/app-start.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val server = StubBackend.start()
        System.setProperty("galderen.backend.url", server.baseUrl)
        println("backend: ${server.baseUrl}")
        try {
            AppScreen.reviveComposeDispatcher()
            Robolectric.setupContentProvider(InitializationProvider::class.java)  // androidx.startup, as the process start runs it
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
            AppScreen.settle(3_000)
            val png = AppScreen.screenshot("app-start")
            AppScreen.print("first screen (${activity.get().javaClass.simpleName})")
            println("screenshot: ${png.absolutePath}")
            activity.pause().stop().destroy()
        } finally {
            server.stop()
            System.clearProperty("galderen.backend.url")
        }
    }
}

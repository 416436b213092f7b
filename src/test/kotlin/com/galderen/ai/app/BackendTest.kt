package com.galderen.ai.app

import com.galderen.ai.di.FloatingWindowServiceEntryPoint
import com.galderen.stubs.backend.Server
import com.galderen.stubs.backend.StubBackend
import com.galderen.stubs.backend.User
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment

/**
 * What every test against the replacement backend shares: the backend for the test class, the app
 * pointed at it, the app's Hilt graph and a login the app kept.
 */
abstract class BackendTest {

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

    /** An account on the backend whose login the app kept from an earlier session. */
    protected fun storedLogin(phone: String, vCoin: Double = 20.0): User = runBlocking {
        val user = server.store.createUser(phone, "pass1234", vCoin)
        val session = server.store.issueToken(user)
        graph.userPreferences().saveLoginInfoWithToken(phone, "pass1234", loggedIn = true, rememberMe = true,
            userId = user.id, token = session.token, tokenExpires = "2099-01-01")
        user
    }
}

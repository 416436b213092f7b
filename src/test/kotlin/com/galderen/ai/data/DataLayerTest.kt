/*
 * Exercises the repositories and preference stores from the Hilt graph the app itself builds,
 * reached through FloatingWindowServiceEntryPoint on Robolectric's application, with no test
 * module swapped in. Each test runs its suspend calls inside runBlocking and reads flows with
 * first(), so each value checked is what the store holds once the preceding write has returned.
 */
package com.galderen.ai.data

import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.model.DarkModeOption
import com.galderen.ai.data.model.FontSizeOption
import com.galderen.ai.di.FloatingWindowServiceEntryPoint
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The data layer as the app's Hilt graph builds it (the app's own entry point).
 */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    /**
     * An entry point gives access to the graph's bindings without injecting into the test class.
     */
    private val graph = EntryPointAccessors.fromApplication(
        RuntimeEnvironment.getApplication(), FloatingWindowServiceEntryPoint::class.java
    )

    @Test
    fun dollAndMessagesAreSavedAndReadBackPerUser() = runBlocking {
        val prefs = graph.userPreferences()
        // Saving a login with userId 7 makes the doll and message repositories work on that user's
        // data.
        prefs.saveLoginInfo("13800000007", "pw", loggedIn = true, rememberMe = true, userId = 7)
        val doll = Doll(id = "doll-7", name = "小樱")
        graph.dollRepository().insertDoll(doll, syncToCloud = false)
        graph.messageRepository().insertMessage(Message(id = "m1", dollId = "doll-7", content = "你好", isUser = true, timestamp = 1))
        graph.messageRepository().insertMessage(Message(id = "m2", dollId = "doll-7", content = "欢迎回来", isUser = false, timestamp = 2))

        assertEquals("小樱", graph.dollRepository().getDollByIdSync("doll-7")?.name)
        // Newest first, as the DAO orders them
        assertEquals(listOf("欢迎回来", "你好"), graph.messageRepository().getMessagesByDollId("doll-7").first().map { it.content })

        // Another user opens another database file and sees none of user 7's data
        prefs.saveUserId(8)
        // After switching to user 8 the doll lookup returns null and the message count is 0.
        assertNull(graph.dollRepository().getDollByIdSync("doll-7"))
        assertEquals(0, graph.messageRepository().getMessageCountByDollId("doll-7"))
        // Switching back to 7 finds both messages again, so user 8's view only hid user 7's data
        // and did not delete it.
        prefs.saveUserId(7)
        assertEquals(2, graph.messageRepository().getMessageCountByDollId("doll-7"))
    }

    @Test
    fun loginSessionAndSettingsAreStoredAndRead() = runBlocking {
        val prefs = graph.userPreferences()
        // The token is stored with the session, and getAuthToken returns it.
        prefs.saveLoginInfoWithToken("13800000001", "secret", loggedIn = true, rememberMe = true, userId = 1, token = "tok", tokenExpires = "2030-01-01")
        prefs.updateDarkModeOption(DarkModeOption.ON)
        prefs.updateFontSize(FontSizeOption.LARGE)

        val session = prefs.authSession.first()
        assertTrue(session.isLoggedIn)
        assertEquals(1, session.userId)
        assertEquals("13800000001", session.username)
        assertEquals("tok", prefs.getAuthToken())
        val settings = prefs.settings.first()
        assertEquals(DarkModeOption.ON, settings.darkModeOption)
        assertEquals(FontSizeOption.LARGE, settings.fontSizeOption)

        // After clearLoginInfo the session reads as logged out, with userId -1.
        prefs.clearLoginInfo()
        assertFalse(prefs.authSession.first().isLoggedIn)
        assertEquals(-1, prefs.authSession.first().userId)
    }

    @Test
    fun vCoinIsAddedSpentAndAnExpiredLimitedBalanceCleared() = runBlocking {
        val profile = graph.userProfilePreferences()
        // 20 + 5 = 25, and spending 10 succeeds, leaving 15; spending 100 is more than 15, so it
        // returns false and the balance stays at 15.
        profile.updateVCoin(20f)
        profile.addVCoin(5)
        assertTrue(profile.spendVCoin(10))
        assertFalse(profile.spendVCoin(100f))
        assertEquals(15f, profile.userProfile.first().vCoin, 0f)

        // An expiry one minute ahead keeps the limited balance at 8; an expiry 1 ms in the past
        // has it cleared to 0.
        profile.updateLimitedVCoin(8f, System.currentTimeMillis() + 60_000)
        profile.checkAndClearExpiredLimitedVCoin()
        assertEquals(8f, profile.userProfile.first().limitedVCoin, 0f)
        profile.updateLimitedVCoin(8f, System.currentTimeMillis() - 1)
        profile.checkAndClearExpiredLimitedVCoin()
        assertEquals(0f, profile.userProfile.first().limitedVCoin, 0f)
    }
}

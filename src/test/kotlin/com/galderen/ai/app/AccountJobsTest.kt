/*
 * Drives login, password change, SMS password reset, phone change and logout through the screen
 * helpers. Each test checks what the screen shows, the state left in the replacement backend's
 * store, and the app's stored auth session. Every test seeds a user in server.store, starts the
 * app, and waits for screen texts before acting, because the app's work finishes asynchronously.
 */
package com.galderen.ai.app

import com.galderen.ai.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The account jobs of the app as a person does them, from MainActivity against the replacement
 * backend: a wrong password refused on the login screen, a password changed from account security,
 * and the forced logout when the backend no longer accepts the session.
 */
class AccountJobsTest : AppTest() {

    /**
     * Waits for the login screen's sign-up prompt first, so the fields exist before typing. The
     * text fields are found by their labels.
     */
    private fun logIn(phone: String, password: String) {
        AppScreen.waitFor("还没有账号？")
        AppScreen.type("手机号/邮箱", phone)
        AppScreen.type("密码", password)
        AppScreen.click("登录")
    }

    /** Back from account security to settings, log out there, and log in again. */
    private fun logOutFromSettingsAndLogIn(phone: String, password: String) {
        // The back press leaves account security for settings, where logout sits below the fold.
        // The second click confirms the logout dialog.
        activity!!.get().onBackPressedDispatcher.onBackPressed()
        AppScreen.scrollTo("退出登录")
        AppScreen.click("退出登录")
        AppScreen.click("退出")
        logIn(phone, password)
        // The empty message list appearing shows that the credentials were accepted.
        AppScreen.waitFor("还没有消息")
    }

    @Test
    fun aWrongPasswordIsRefusedWithItsMessage() {
        server.store.createUser("13710000001", "pass1234", 20.0)
        startApp()
        logIn("13710000001", "wrong999")
        AppScreen.waitFor("账号或密码错误")
        assertTrue(AppScreen.shows("还没有账号？"))
        assertFalse(AppScreen.shows("还没有消息"))
        // Beyond what the screen shows, the stored auth session must not be marked logged in after
        // a refused attempt.
        assertFalse(runBlocking { graph.userPreferences().authSession.first() }.isLoggedIn)
    }

    @Test
    fun aChangedPasswordIsTheOneThatLogsInAfterwards() {
        val user = server.store.createUser("13710000002", "pass1234", 20.0)
        startApp()
        logIn("13710000002", "pass1234")
        AppScreen.waitFor("还没有消息")
        AppScreen.click("我的")
        AppScreen.click("设置")
        AppScreen.click("账号安全")
        AppScreen.click("修改密码")
        AppScreen.waitFor("确认新密码")
        AppScreen.type("原密码", "pass1234")
        AppScreen.type("新密码", "newpass99")
        AppScreen.type("确认新密码", "newpass99")
        AppScreen.click("确认修改")
        AppScreen.waitFor("更换手机号")
        // The store's user object reflects the change made through the app, so the backend really
        // received the new password.
        assertEquals("newpass99", user.password)

        logOutFromSettingsAndLogIn("13710000002", "newpass99")
    }

    @Test
    fun aSessionTheBackendDropsLogsTheUserOutToTheLoginScreen() {
        val user = server.store.createUser("13710000003", "pass1234", 20.0)
        val session = server.store.issueToken(user)
        // Saves a login with a token the store issued, so the app starts already signed in. The
        // far-off expiry means the later logout cannot be put down to an expired token.
        runBlocking {
            graph.userPreferences().saveLoginInfoWithToken("13710000003", "pass1234", loggedIn = true, rememberMe = true,
                userId = user.id, token = session.token, tokenExpires = "2099-01-01")
        }
        startApp()
        AppScreen.waitFor("还没有消息")
        server.store.dropSessions(user.id)  // e.g. the account logged in elsewhere and this session ended
        AppScreen.click("我的")  // the tab asks the backend for the credits: 401 "请重新登录"
        // Polls for up to 10 seconds of real time until the activity finishes, which is how the
        // forced logout ends it.
        val end = System.currentTimeMillis() + 10_000
        while (!activity!!.get().isFinishing && System.currentTimeMillis() < end) AppScreen.settle(100)
        assertEquals("您的账号已在其他设备登录，请重新登录", ShadowToast.getTextOfLatestToast())
        assertFalse(runBlocking { graph.userPreferences().authSession.first() }.isLoggedIn)

        // The activity MainActivity started in its place opens on the login screen
        val restart = shadowOf(activity!!.get()).nextStartedActivity
        activity!!.pause().stop().destroy()
        AppScreen.reviveComposeDispatcher()
        activity = Robolectric.buildActivity(MainActivity::class.java, restart).setup()
        AppScreen.waitFor("还没有账号？")
    }

    @Test
    fun aPasswordResetWithTheSmsCodeIsTheOneThatLogsIn() {
        val user = server.store.createUser("13710000004", "pass1234", 20.0)
        // Clearing the captchas leaves only the one the reset screen requests, which single()
        // requires.
        server.store.captchas.clear()
        startApp()
        AppScreen.waitFor("还没有账号？")
        AppScreen.click("忘记密码")
        AppScreen.waitFor("图形验证码")
        AppScreen.type("手机号", "13710000004")
        AppScreen.type("图形验证码", server.store.captchas.keys.single())  // as read off the captcha image
        AppScreen.click("获取验证码")
        AppScreen.waitFor("60s", 5_000)
        // The SMS code is read from the store under the reset key for this phone number.
        AppScreen.type("验证码", server.store.codes.getValue("reset:13710000004").code)  // as read from the SMS
        AppScreen.click("下一步")
        AppScreen.waitFor("确认重置")
        AppScreen.type("新密码", "reset5678")
        AppScreen.type("确认新密码", "reset5678")
        AppScreen.click("确认重置")
        AppScreen.waitFor("还没有账号？")
        assertEquals("reset5678", user.password)
        logIn("13710000004", "reset5678")
        AppScreen.waitFor("还没有消息")
    }

    @Test
    fun aChangedPhoneIsTheOneThatLogsInAfterwards() {
        val user = server.store.createUser("13710000005", "pass1234", 20.0)
        startApp()
        logIn("13710000005", "pass1234")
        AppScreen.waitFor("还没有消息")
        AppScreen.click("我的")
        AppScreen.click("设置")
        AppScreen.click("账号安全")
        AppScreen.click("更换手机号")
        AppScreen.waitFor("验证登录密码")
        AppScreen.type("密码", "pass1234")
        AppScreen.click("下一步")
        AppScreen.waitFor("新手机号")
        AppScreen.type("新手机号", "13710000006")
        AppScreen.click("下一步")
        AppScreen.waitFor("获取验证码")
        AppScreen.click("获取验证码")
        AppScreen.waitFor("60s", 5_000)
        // Phone-change codes are keyed by the user id and the new number.
        AppScreen.type("验证码", server.store.codes.getValue("change:${user.id}:13710000006").code)
        AppScreen.click("确认更换")
        AppScreen.waitFor("验证密码后绑定新手机号")  // back on account security
        assertEquals("13710000006", user.phone)
        logOutFromSettingsAndLogIn("13710000006", "pass1234")
    }

    @Test
    fun loggingOutFromTheMyTabEndsTheSessionForRestartsToo() {
        storedLogin("13710000007")
        startApp()
        AppScreen.waitFor("还没有消息")
        AppScreen.click("我的")
        AppScreen.click("退出登录")
        AppScreen.waitFor("确定要退出当前账号吗？")
        AppScreen.click("退出")
        AppScreen.waitFor("还没有账号？")
        assertFalse(runBlocking { graph.userPreferences().authSession.first() }.isLoggedIn)

        // Destroying and restarting the activity must land on the login screen again, which proves
        // the logout was persisted and not just shown.
        activity!!.pause().stop().destroy()
        startApp()
        AppScreen.waitFor("还没有账号？")
        assertFalse(AppScreen.shows("还没有消息"))
    }
}

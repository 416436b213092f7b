/*
 * Drives the profile tab end to end through AppTest's harness. Each test seeds a user in the
 * backend store, either through storedLogin or through server.store.createUser, then calls
 * startApp and walks the UI with AppScreen. It then checks both what the screen shows and what the
 * backend store holds. onMyTab is the shared way in: it waits for the home screen before switching
 * tabs. Tests that change process-wide state, such as the theme settings or a system property,
 * restore it in finally blocks so later tests start from the defaults.
 */
package com.galderen.ai.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.galderen.ai.MainActivity
import com.galderen.ai.data.model.DarkModeOption
import com.galderen.ai.data.model.FontSizeOption
import com.galderen.ai.ui.theme.updateThemeSettings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/**
 * The "my" tab's jobs as a person does them, from MainActivity against the replacement backend:
 * credits and VIP level, settings and the theme, a membership purchase, a task reward, a
 * notification read, an available update.
 */
class ProfileJobsTest : AppTest() {

    /**
     * The home screen's empty-message text is awaited first so the tab click is not sent before
     * that screen is composed; the helper returns only once the balance label shows that the tab
     * is open.
     */
    private fun onMyTab() {
        AppScreen.waitFor("还没有消息")
        AppScreen.click("我的")
        AppScreen.waitFor("V币余额")
    }

    /** Whether the topmost window is drawn dark at its left margin, where the screen's background shows. */
    private fun screenIsDark(): Boolean {
        // Takes the last window in AppScreen.windows() that is shown, and renders it into an
        // offscreen ARGB bitmap of the same size.
        val root = AppScreen.windows().last { it.isShown }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Samples one pixel 4 px in from the left edge at half height; luminance under 0.3 counts
        // as dark, so a white background (luminance 1.0) reads as light and a near-black one reads
        // as dark.
        return Color.luminance(bitmap.getPixel(4, root.height / 2)) < 0.3f
    }

    @Test
    fun theMyTabShowsTheBackendsCreditsAndVipLevel() {
        val user = storedLogin("13720000001")
        // The credit value is shown with two decimals, which is why the test waits for "88.50" and
        // not "88.5".
        user.credits = 88.5
        user.totalRechargeYuan = 120.0  // level 2 by the amount recharged
        startApp()
        onMyTab()
        AppScreen.waitFor("88.50")
        // The level label must be present and the plain-user label absent, so a screen showing
        // both would fail.
        assertTrue(AppScreen.shows("正式会员Lv2"))
        assertFalse(AppScreen.shows("普通用户"))
    }

    @Test
    fun darkModeSetInSettingsDarkensTheScreensAndSurvivesARestart() {
        storedLogin("13720000002")
        try {
            startApp()
            onMyTab()
            AppScreen.click("设置")
            AppScreen.waitFor("跟随系统")
            // With the default follow-system option the screen is expected to draw light before
            // the option is changed.
            assertFalse(screenIsDark())
            AppScreen.click("跟随系统")
            AppScreen.click("开启")
            AppScreen.waitFor("开启")
            assertTrue(screenIsDark())
            // The option must also be persisted in userPreferences, not only applied to the live
            // theme; settings.first() reads the stored value.
            assertEquals(DarkModeOption.ON, runBlocking { graph.userPreferences().settings.first() }.darkModeOption)

            // A new process starts with the default theme state; the stored setting darkens it again
            activity!!.pause().stop().destroy()
            // Without this reset, the dark theme state left by the first activity would still
            // apply, and the check after the restart would pass even if nothing were read back
            // from storage.
            updateThemeSettings(DarkModeOption.SYSTEM, FontSizeOption.MEDIUM)
            startApp()
            AppScreen.waitFor("还没有消息")
            assertTrue(screenIsDark())
        } finally {
            // Both the stored preference and the in-memory theme are reset whether or not an
            // assertion failed, so later tests start on the follow-system light theme.
            runBlocking { graph.userPreferences().updateDarkModeOption(DarkModeOption.SYSTEM) }
            updateThemeSettings(DarkModeOption.SYSTEM, FontSizeOption.MEDIUM)
        }
    }

    @Test
    fun aMembershipPurchaseEndsUnpaidAndGrantsNothing() {
        val user = storedLogin("13720000003")
        startApp()
        onMyTab()
        AppScreen.click("会员中心")
        AppScreen.waitFor("月卡会员")
        AppScreen.click("月卡会员")
        AppScreen.waitFor("将使用支付宝支付")
        AppScreen.click("去支付")
        AppScreen.waitFor("订单支付失败")
        assertTrue(AppScreen.shows("普通用户"))
        // single throws unless exactly one order belongs to this user; it stays PENDING because
        // the payment fails, so the level stays 0 and the credits stay at their starting 20.0.
        assertEquals("PENDING", server.store.orders.values.single { it.userId == user.id }.status)
        assertEquals(0, user.level())
        assertEquals(20.0, user.credits, 0.0)
    }

    /** A user who logs in (which completes the daily login task), on the task center. */
    private fun logInToTheTaskCenter(phone: String) = server.store.createUser(phone, "pass1234", 20.0).also {
        startApp()
        AppScreen.waitFor("还没有账号？")
        AppScreen.type("手机号/邮箱", phone)
        AppScreen.type("密码", "pass1234")
        AppScreen.click("登录")
        onMyTab()
        AppScreen.click("任务中心")
        AppScreen.waitFor("每日登录")
    }

    @Test
    fun aClaimedTaskRewardIsAddedToTheCredits() {
        val user = logInToTheTaskCenter("13720000004")
        AppScreen.click("领取")
        AppScreen.waitFor("今日获得")
        AppScreen.waitFor("2 V币")
        // Claiming the daily login reward adds 2 to the starting credits: 20.0 + 2 = 22.0 in the
        // backend store.
        assertEquals(22.0, user.credits, 0.0)
        // Going back to the profile tab must show the new balance, checked both by waiting for it
        // and by the exact text "22" below.
        activity!!.get().onBackPressedDispatcher.onBackPressed()
        AppScreen.waitFor("V币余额")
        AppScreen.waitFor("22")
        assertTrue(AppScreen.texts().contains("22"))
    }

    @Test
    fun aClaimTheBackendRefusesIsToldInAToast() {
        val user = logInToTheTaskCenter("13720000007")
        user.tasks.getValue("daily_login").status = "CLAIMED"  // claimed meanwhile on another device
        AppScreen.click("领取")
        // until polls until the latest toast carries the refusal text; the credits must stay at
        // 20.0 because nothing was granted.
        until("the failure is told") { ShadowToast.getTextOfLatestToast() == "领取失败，请稍后重试" }
        assertEquals(20.0, user.credits, 0.0)
    }

    @Test
    fun aNotificationReadLowersTheUnreadCount() {
        val user = storedLogin("13720000005")
        server.store.notify(user, "SYSTEM_NOTICE", "通知甲", "内容甲")
        // The second notice is kept so its readAt can be checked once it has been opened.
        val read = server.store.notify(user, "SYSTEM_NOTICE", "通知乙", "内容乙")
        startApp()
        onMyTab()
        AppScreen.waitFor("[通知（2条未读）]")
        AppScreen.click("消息通知")
        AppScreen.waitFor("消息通知（2）")
        AppScreen.click("通知乙")
        AppScreen.waitFor("通知详情")
        activity!!.get().onBackPressedDispatcher.onBackPressed()
        // Opening one notice lowers the list title's count from 2 to 1, and the tab's badge
        // follows after the second back press.
        AppScreen.waitFor("消息通知（1）")
        activity!!.get().onBackPressedDispatcher.onBackPressed()
        AppScreen.waitFor("[通知（1条未读）]")
        assertNotNull(read.readAt)
        // Only the opened notice gets a readAt; the other one stays unread.
        assertEquals(1, user.notices.count { it.readAt == null })
    }

    @Test
    fun aNewerVersionOnTheBackendShowsTheUpdateDialog() {
        // The property is read by the stub backend and cleared in finally, so later tests see no
        // newer version.
        System.setProperty("galderen.stub.latestVersionCode", "5")
        try {
            storedLogin("13720000006")
            runBlocking { graph.userProfilePreferences().setLastVersionCheckTime(0) }  // never checked on this install
            startApp()
            AppScreen.waitFor("发现新版本")
            assertTrue(AppScreen.shows("1.0 → 1.0.5"))
            assertTrue(AppScreen.shows("立即更新"))
        } finally {
            System.clearProperty("galderen.stub.latestVersionCode")
        }
    }
}

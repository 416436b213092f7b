/*
 * Walks the main user journeys end to end: registration with captcha and SMS code, and login
 * followed by a restart that reuses the stored login. It also covers creating, renaming and
 * deleting a doll, and viewing and editing the profile. After acting through the screen helpers,
 * the tests check the replacement backend's store, polling it where the app's request may finish
 * after the screen has already changed.
 */
package com.galderen.ai.app

import com.galderen.ai.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The app as a person uses it, from its start (the manifest's Application and launcher
 * MainActivity) against the replacement backend: register and log in, the main tabs, dolls,
 * profile and settings, and a restart with the stored login.
 */
class AppJourneysTest : AppTest() {

    /**
     * Each tab label is the assertion message, so a failure names the missing tab.
     */
    private fun onMessageTab() {
        AppScreen.waitFor("还没有消息")
        listOf("消息", "人偶之家", "创建", "我的").forEach { assertTrue(it, AppScreen.shows(it)) }
    }

    @Test
    fun aNewUserRegistersAndLandsOnTheMessageTab() {
        val phone = "13700000001"
        startApp()
        AppScreen.waitFor("还没有账号？")
        AppScreen.click("注册")
        AppScreen.waitFor("图形验证码")
        AppScreen.type("手机号", phone)
        // The single captcha in the store is taken as the one on screen, as if read off the image.
        val captcha = server.store.captchas.keys.single()
        AppScreen.type("图形验证码", captcha)
        AppScreen.click("获取验证码")
        AppScreen.waitFor("60s", 5_000)
        val code = server.store.codes.getValue("register:$phone").code
        AppScreen.type("验证码", code)
        AppScreen.type("密码", "abc12345")
        AppScreen.type("确认密码", "abc12345")
        // This second 注册 click submits the filled-in form.
        AppScreen.click("注册")

        onMessageTab()
        val user = server.store.byPhone(phone)
        assertNotNull(user)
        // The stored session's user id must be the id the backend gave the new account.
        assertEquals(user!!.id, runBlocking { graph.userPreferences().authSession.first().userId })
    }

    @Test
    fun anExistingUserLogsInAndARestartGoesStraightToTheMainTabs() {
        server.store.createUser("13700000002", "pass1234", 20.0)
        startApp()
        AppScreen.waitFor("还没有账号？")
        AppScreen.type("手机号/邮箱", "13700000002")
        AppScreen.type("密码", "pass1234")
        AppScreen.click("登录")
        onMessageTab()

        // The app is closed and started again: the stored login is validated, no login screen
        activity!!.pause().stop().destroy()
        startApp()
        onMessageTab()
        assertFalse(AppScreen.shows("还没有账号？"))
    }

    @Test
    fun aCreatedDollAppearsInTheDollhouseAndOnTheBackend() {
        val user = storedLogin("13700000003")
        startApp()
        onMessageTab()
        AppScreen.click("人偶之家")
        AppScreen.waitFor("人偶之家还空着")
        AppScreen.click("创作人偶")
        AppScreen.waitFor("名字 *")
        AppScreen.type("名字 *", "小樱")
        // The three later steps are passed with their defaults; only the name is filled in.
        repeat(3) { AppScreen.click("下一步") }
        AppScreen.waitFor("完成创作")
        AppScreen.click("完成创作")
        AppScreen.waitFor("人偶档案")

        // Goes back from the doll profile to the dollhouse, which must now list the new doll
        // instead of its empty state.
        activity!!.get().onBackPressedDispatcher.onBackPressed()
        AppScreen.waitFor("小樱")
        assertFalse(AppScreen.shows("人偶之家还空着"))
        // The backend save may land after the screen updates, so the store is polled for up to 10
        // seconds before asserting.
        val end = System.currentTimeMillis() + 10_000
        while (user.dolls.values.none { it.get("name")?.asString == "小樱" } && System.currentTimeMillis() < end) AppScreen.settle(100)
        assertTrue(user.dolls.values.any { it.get("name")?.asString == "小樱" })
    }

    @Test
    fun aDollsNicknameIsEditedAndTheDollDeleted() {
        val user = storedLogin("13700000004")
        startApp()
        onMessageTab()
        AppScreen.click("人偶之家")
        AppScreen.click("创作人偶")
        AppScreen.waitFor("名字 *")
        AppScreen.type("名字 *", "阿澈")
        repeat(3) { AppScreen.click("下一步") }
        AppScreen.click("完成创作")
        AppScreen.waitFor("人偶档案")

        AppScreen.scrollTo("对你的称呼")
        AppScreen.click("修改称呼")
        AppScreen.waitFor("阿澈怎么称呼你")
        // The nickname field is found by the hint text it shows while empty.
        AppScreen.type("留空则不使用称呼", "船长")
        AppScreen.click("确定")
        AppScreen.waitFor("船长")

        AppScreen.scrollTo("删除人偶")
        AppScreen.click("删除人偶")
        AppScreen.waitFor("确定要删除「阿澈」吗", 5_000)
        AppScreen.click("删除")
        AppScreen.waitFor("人偶之家还空着")
        val end = System.currentTimeMillis() + 10_000
        // Waits until the store records a deleted doll, then checks that no doll named 阿澈 remains.
        while (user.deletedDolls.isEmpty() && System.currentTimeMillis() < end) AppScreen.settle(100)
        assertTrue(user.dolls.values.none { it.get("name")?.asString == "阿澈" })
    }

    @Test
    fun profileAndSettingsOpenFromTheMyTab() {
        // The nickname is set on the backend user before the start, so the My tab must show it
        // from the server.
        storedLogin("13700000005").nickname = "晴天"
        startApp()
        onMessageTab()
        AppScreen.click("我的")
        AppScreen.waitFor("晴天")
        AppScreen.waitFor("V币余额")
        AppScreen.click("设置")
        AppScreen.waitFor("暗黑模式")
        assertTrue(AppScreen.shows("字体大小"))
        AppScreen.scrollTo("退出登录")
        assertTrue(AppScreen.shows("退出登录"))
    }

    @Test
    fun aProfileEditIsSavedToTheBackendAndShownOnTheMyTab() {
        val user = storedLogin("13700000006").apply { nickname = "旧名字" }
        startApp()
        onMessageTab()
        AppScreen.click("我的")
        AppScreen.waitFor("旧名字")
        // Tapping the nickname opens profile editing.
        AppScreen.click("旧名字")
        AppScreen.waitFor("个性签名")
        AppScreen.type("昵称", "新名字")
        AppScreen.type("个性签名", "今天也要开心")
        AppScreen.click("保存")
        AppScreen.waitFor("新名字")
        AppScreen.waitFor("V币余额")
        assertEquals("新名字", user.nickname)
        assertEquals("今天也要开心", user.signature)
    }
}

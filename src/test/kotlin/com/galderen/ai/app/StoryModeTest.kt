package com.galderen.ai.app

import android.content.pm.ApplicationInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.repository.DndCharacterRepository
import com.galderen.ai.data.repository.DndStoryRepository
import com.galderen.ai.dnd.DndChatHandler
import com.galderen.ai.dnd.service.DiceService
import com.galderen.ai.dnd.service.RuleDisputeHandler
import com.galderen.ai.dnd.service.RuleIndexService
import dagger.hilt.internal.GeneratedComponentManager
import javax.inject.Provider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The story (D&D) mode played from a doll's chat as a person plays it: the app started with a
 * stored login, the doll's chat opened from the dollhouse, the story started with the explicit
 * command in the input bar, the character made in the creation dialog, then turns, menu and exit.
 * The stand-in LLM of the replacement backend answers the DM turns.
 */
class StoryModeTest : AppTest() {

    /** A singleton of the app's Hilt graph (the one ChatViewModel is given), by its provider field. */
    private inline fun <reified T> singleton(provider: String): T {
        val component = (app as GeneratedComponentManager<*>).generatedComponent()
        val field = component.javaClass.getDeclaredField(provider).apply { isAccessible = true }
        return (field.get(component) as Provider<*>).get() as T
    }

    private val handler get() = singleton<DndChatHandler>("dndChatHandlerProvider")

    private fun openChat(phone: String, dollId: String) {
        // A debug build, whose HTTP client logs the request bodies that sentBodies reads
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        storedLogin(phone, 200.0)
        runBlocking {
            graph.dollRepository().insertDoll(Doll(id = dollId, name = "小樱", personality = "温柔"), syncToCloud = false)
        }
        startApp()
        AppScreen.click("人偶之家")
        AppScreen.waitFor("小樱")
        AppScreen.click("和小樱聊天")
        AppScreen.waitFor("人偶回复消息由AI生成")
    }

    private fun send(text: String) {
        AppScreen.type("输入消息...", text)
        AppScreen.click("发送")
    }

    private fun step(button: String, next: String) {
        AppScreen.click(button)
        AppScreen.waitFor(next)
    }

    /**
     * The story command, a random seed, and a human barbarian made step by step to the confirmed start; the
     * partner is the doll's own, or a human barbarian of the other path that the player designs.
     */
    private fun startStory(phone: String, dollId: String, designPartner: Boolean = false) {
        openChat(phone, dollId)
        send("开启故事模式")
        step("✨ 是的，进入故事", "🌱 选择故事")
        step("🎲 随机", "🧝 选择种族")
        step("人类", "⚔️ 选择职业")
        AppScreen.click("野蛮人")
        step("✅ 确认", "狂战士道")
        AppScreen.click("狂战士道")
        step("✅ 确认", "📜 选择背景")
        AppScreen.click("侍僧")
        step("✅ 确认", "🌟 选择专长")
        step("✅ 确认", "📝 角色信息")
        AppScreen.type("名字", "艾伦")
        AppScreen.click("男")
        step("✅ 确认", "✨ 角色预览")
        step("✅ 确认", "我可以和你一起冒险吗")
        step("加入", "我的角色由谁来决定")
        if (designPartner) {
            step("我来创建", "🧝 选择种族")
            step("人类", "⚔️ 选择职业")
            AppScreen.click("野蛮人")
            step("✅ 确认", "图腾武士道")
            AppScreen.click("图腾武士道")
            step("✅ 确认", "📜 选择背景")
            AppScreen.click("侍僧")
            step("✅ 确认", "🌟 选择专长")
            step("✅ 确认", "📝 角色信息")
            AppScreen.type("名字", "小枫")
            AppScreen.click("女")
            step("✅ 确认", "🎭 人偶角色预览")
        } else {
            step("你自己定", "这样的我，你觉得可以吗")
        }
        step("✅ 确认", "心中怀抱着什么样的目标")
        step("⚔️ 成为最强的存在", "开启故事")
        step("开启故事", "[查看菜单]")
        AppScreen.waitFor("[查看菜单]")
    }

    @Test
    fun aCharacterIsCreatedInTheDialogAndTheStoryStarts() {
        startStory("13800000201", "doll-s1")
        assertTrue(AppScreen.shows("艾伦"))

        val story = handler.currentStory.value
        assertNotNull(story)
        val stories = singleton<DndStoryRepository>("dndStoryRepositoryProvider")
        val characters = singleton<DndCharacterRepository>("dndCharacterRepositoryProvider")
        runBlocking {
            assertEquals(story!!.id, stories.getActiveStoryByDollId("doll-s1")?.id)
            val player = characters.getPlayerCharacter(story.id)
            assertEquals("艾伦", player?.name)
            assertEquals("野蛮人", player?.characterClass)
            assertTrue(characters.getCharactersByStory(story.id).any { !it.isPlayer })
            // The chosen seed names the world, and its story is the plot
            val stored = stories.getStoryById(story.id)!!
            val world = org.json.JSONObject(stored.worldBibleJson!!).getString("worldName")
            assertTrue(world, org.json.JSONObject(stored.storyArcJson!!).getString("mainPlot").startsWith("$world: "))
        }
        // the player's and the doll's portraits, assigned by the avatar service
        assertTrue(handler.playerNpcAvatarUrl.value.isNotBlank() && handler.dollNpcAvatarUrl.value.isNotBlank())
    }

    @Test
    fun exitFromTheStoryMenuSavesAndLeavesWithASummary() {
        startStory("13800000202", "doll-s2")
        val storyId = handler.currentStory.value!!.id
        val sent = sentBodies()
        AppScreen.click("查看菜单")
        step("退出故事", "退出故事模式？")
        step("退出", "已退出故事模式")
        AppScreen.waitFor("艾伦 | 人类野蛮人 Lv.1")  // the save-slot dialog lists the story just left
        assertFalse(AppScreen.shows("查看菜单"))
        assertFalse(handler.isDndMode.value)
        // The partner of the story left is gone with its portrait
        assertNull(handler.dollCharacter.value)
        assertEquals("", handler.dollNpcAvatarUrl.value)
        val story = runBlocking { singleton<DndStoryRepository>("dndStoryRepositoryProvider").getStoryById(storyId) }
        assertNotNull(story)
        assertFalse(story!!.isActive)
        assertTheSummaryTellsTheProgress(sent, story)
    }

    // ===== story-turns: a dice check, narrated damage and finds, a long rest, the exit summary =====

    private fun storyMessages(dollId: String) =
        runBlocking { graph.messageRepository().getMessagesByDollId(dollId).first() }.map { it.content }

    /** The request bodies the app sends (OkHttp logs each one), for what the doll is told. */
    private fun sentBodies(): List<String> {
        val bodies = java.util.Collections.synchronizedList(mutableListOf<String>())
        java.util.logging.Logger.getLogger("okhttp3.OkHttpClient").addHandler(object : java.util.logging.Handler() {
            override fun publish(record: java.util.logging.LogRecord) { bodies += record.message.orEmpty() }
            override fun flush() {}
            override fun close() {}
        })
        return bodies
    }

    /** Scrolls the chat back (up) until [text] is on screen. */
    private fun scrollUpTo(text: String) {
        repeat(20) {
            if (AppScreen.shows(text)) return
            AppScreen.nodes().filter { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                .forEach { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, -150f) }
            AppScreen.settle(100)
        }
    }

    /** The summary the doll is given at the exit names the story's plot and its current act. */
    private fun assertTheSummaryTellsTheProgress(sent: List<String>, story: DndStory) {
        val arc = org.json.JSONObject(story.storyArcJson!!)
        until("the doll is told the summary") { sent.any { "冒险摘要" in it } }
        val notice = sent.first { "冒险摘要" in it }
        assertTrue(notice, "故事：${arc.getString("mainPlot").lines().first()}" in notice && "当前章节：${arc.getString("currentAct")}" in notice)
    }

    @Test
    fun anAttackAsksForADiceCheckThatIsRolledAndNarrated() {
        startStory("13800000211", "doll-t1")
        val sent = sentBodies()
        // A question the rules index covers (built at the app's start): the DM's prompt carries the rule found for it
        val rules = singleton<RuleIndexService>("provideRuleIndexServiceProvider")
        until("the rules are indexed", 60_000) { rules.isRulesIndexed() }
        val question = "这次的检定DC难度是多少？非常简单 DC 5，简单 DC 10，中等 DC 15，困难 DC 20，非常困难 DC 25"
        val rule = runBlocking { rules.searchRules(question) }.first().title
        send(question)
        until("the DM's reply to the question") { storyMessages("doll-t1").first().startsWith("你这次的检定DC难度") }
        assertTrue(sent.any { "相关规则详情" in it && rule in it && "category:narrative" in it })
        send("我挥剑砍向哥布林")
        AppScreen.waitFor("成败交给命运的骰子")
        // The newest message, so it stands below the dice result
        until("the follow-up narration of the check", 20_000) { storyMessages("doll-t1").first().startsWith("你挥剑砍向哥布林——") }
        val followUp = storyMessages("doll-t1").first()
        AppScreen.waitFor(followUp.take(12))
        scrollUpTo("🎯 骰点结果：")
        val texts = AppScreen.texts()
        val result = texts.first { it.startsWith("🎯 骰点结果：") }
        val (total, target) = Regex("骰点结果：(-?\\d+)(?:>=|<)(\\d+)").find(result)!!.destructured
        val hit = total.toInt() >= target.toInt()
        assertEquals(result, hit, "✅ 成功" in result)
        // The follow-up tells the outcome of the roll it was given, and the damage of a hit
        assertTrue(followUp, (if (hit) "成功了！掷出$total，" else "失败了。掷出$total，") in followUp)
        assertEquals(followUp, hit, Regex("受到\\d+点伤害").containsMatchIn(followUp))
        assertFalse(texts.any { "(优势)" in it || "(劣势)" in it })

        // A hit is rolled with the equipped weapon's dice: the barbarian's greataxe (1d12), not 1d4 unarmed
        val rollDamage = DndChatHandler::class.java.getDeclaredMethod("rollDamage", DndCharacter::class.java).apply { isAccessible = true }
        val player = handler.playerCharacter.value!!
        val mod = DiceService.getAbilityModifier(maxOf(player.strength, player.dexterity))
        assertTrue((1..100).any { rollDamage.invoke(handler, player) as Int > 4 + mod })
        // A spell that costs no MP is not refused for an empty pool
        assertFalse(RuleDisputeHandler.checkSpellCast(player.copy(spellcastingJson = "{}", mpCurrent = 0), 0, "光亮术").rejected)

        // A class feature named in the attack is paid once, when the player says it, not again for its check
        val sp = player.spCurrent
        send("我用回气稳住呼吸，再砍向哥布林")
        until("the check of the second attack") { storyMessages("doll-t1").count { it.endsWith("成败交给命运的骰子。") } == 2 }
        assertEquals(sp - 1, handler.playerCharacter.value!!.spCurrent)
    }

    @Test
    fun theNarrationsEffectsApplyAndRestsFromTheMenuRestoreThem() {
        startStory("13800000212", "doll-t2")
        val characters = singleton<DndCharacterRepository>("dndCharacterRepositoryProvider")
        val player = handler.playerCharacter.value!!
        send("我奋力攀爬悬崖")  // the narration's delta costs a point of SP
        AppScreen.waitFor("⚔️ 体力消耗 1 点 (SP: ${player.spMax - 1}/${player.spMax})")
        AppScreen.click("查看菜单")
        AppScreen.click("短休")  // half the SP back; HP is full
        AppScreen.waitFor("☕ 短休完成：恢复 1 体力")
        send("我穿好装备后不慎踩中陷阱")  // an action, for all its 装备: the DM's narration carries the player's HP delta (-2)
        AppScreen.waitFor("❤️ 你受到 2 点伤害")
        AppScreen.waitFor("❤️ ${player.maxHp - 2}/${player.maxHp}")
        AppScreen.screenshot("story-damage")
        send("我捡起了地上的短剑")  // the narration's rewards: gold and the item, into the bag
        AppScreen.waitFor("📦 获得物品：短剑")
        until("the reward in the bag") { runBlocking { characters.getPlayerCharacter(player.storyId) }!!.inventoryJson.orEmpty().contains("短剑") }
        send("我向酒馆老板打听消息")  // the innkeeper answers in the narration's dialogues, with a portrait
        AppScreen.waitFor("我知道的都告诉你了")
        AppScreen.waitFor("[酒馆老板]")
        AppScreen.screenshot("story-npc")
        AppScreen.click("查看菜单")
        AppScreen.click("长休")
        AppScreen.waitFor("🌙 长休完成：恢复 2 点血量")
        AppScreen.waitFor("❤️ ${player.maxHp}/${player.maxHp}")
        assertEquals(player.maxHp, runBlocking { characters.getPlayerCharacter(player.storyId) }!!.currentHp)
        until("the DM's reply to the rest") { storyMessages("doll-t2").first().contains("休息") }
        assertEquals(1, storyMessages("doll-t2").count { it.startsWith("🌙 长休完成") })
    }

    // ---- Save slots and inventory ----

    @Test
    fun aQuickSavedStoryIsContinuedFromTheSaveSlotDialog() {
        startStory("13800000203", "doll-s3")
        val storyId = handler.currentStory.value!!.id
        val playerId = handler.playerCharacter.value!!.id
        send("保存游戏")
        AppScreen.waitFor("游戏已保存")
        assertTrue(runBlocking { handler.getFileSystemSaves("doll-s3") }.any { it.storyId == storyId })
        AppScreen.click("查看菜单")
        step("退出故事", "退出故事模式？")
        step("退出", "已退出故事模式")

        send("开启故事模式")
        step("✨ 是的，进入故事", "📚 故事存档")
        AppScreen.click("艾伦 | 人类野蛮人 Lv.1")
        AppScreen.waitFor("[查看菜单]")
        assertTrue(AppScreen.shows("艾伦 | ❤️"))
        assertEquals(storyId, handler.currentStory.value?.id)
        assertEquals(playerId, handler.playerCharacter.value?.id)
    }

    @Test
    fun anItemEquippedFromTheInventoryShowsInItsSlot() {
        startStory("13800000204", "doll-s4")
        AppScreen.click("查看菜单")
        step("物品栏", "🎒 物品栏（艾伦）")
        AppScreen.click("巨斧")
        AppScreen.click("装备")
        until("the greataxe leaves the bag") { handler.playerCharacter.value?.inventoryJson?.contains("巨斧") == false }
        AppScreen.click("关闭")
        AppScreen.click("查看菜单")
        step("装备", "🗡️ 主手近战")
        val texts = AppScreen.texts()
        assertEquals("巨斧", texts[texts.indexOf("🗡️ 主手近战") + 1])
    }

    @Test
    fun aPartnerDesignedByThePlayerLeavesThePlayersOwnSubclass() {
        startStory("13800000205", "doll-s5", designPartner = true)
        assertEquals("图腾武士道", handler.dollCharacter.value?.subclass)
        assertEquals("狂战士道", handler.playerCharacter.value?.subclass)
    }
}

package com.galderen.ai.dnd

import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.dnd.service.DiceService
import java.util.UUID
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class DndChatHandler {

    /**
     * 基于怪物名称和 HP 估算自适应 (maxHp, level, conScore)
     */
    private fun estimateMonsterHp(name: String, hpDelta: Int): Triple<Int, Int, Int> {
        // Lowercasing lets the English keywords match any case; the Chinese keywords are
        // unaffected.
        val lower = name.lowercase()
        // 精确匹配常见怪物 (hitDice, level, conScore)
        val (hitDice, level, conScore) = when {
            lower.contains("老鼠") || lower.contains("rat")       -> Triple(4, 1, 8)
            lower.contains("蜘蛛") || lower.contains("spider")    -> Triple(4, 1, 10)
            lower.contains("蝙蝠") || lower.contains("bat")       -> Triple(4, 1, 8)
            // Ranged levels are re-rolled on every call, so the same name can yield different HP.
            lower.contains("地精") || lower.contains("goblin")    -> Triple(6, (1..2).random(), 10)
            lower.contains("狗头人") || lower.contains("kobold")  -> Triple(6, (1..2).random(), 8)
            lower.contains("史莱姆") || lower.contains("slime") || lower.contains("软泥") || lower.contains("ooze") -> Triple(6, (1..3).random(), 14)
            lower.contains("骷髅") || lower.contains("skeleton")   -> Triple(6, 1, 10)
            lower.contains("僵尸") || lower.contains("zombie")     -> Triple(6, 1, 12)
            lower.contains("兽人") || lower.contains("orc")        -> Triple(8, (1..2).random(), 12)
            lower.contains("豺狼人") || lower.contains("gnoll")    -> Triple(8, 2, 12)
            lower.contains("蜥蜴人") || lower.contains("lizardfolk") -> Triple(8, 2, 12)
            lower.contains("强盗") || lower.contains("bandit")    -> Triple(8, (1..2).random(), 10)
            lower.contains("守卫") || lower.contains("guard")     -> Triple(8, (1..2).random(), 10)
            lower.contains("邪教徒") || lower.contains("cultist") -> Triple(8, 1, 10)
            lower.contains("狼") || lower.contains("wolf")         -> Triple(8, 1, 12)
            lower.contains("熊地精") || lower.contains("bugbear")  -> Triple(10, 2, 14)
            lower.contains("兽人") && lower.contains("首领") ||
            lower.contains("orc") && lower.contains("chief")       -> Triple(10, 3, 14)
            lower.contains("食人魔") || lower.contains("ogre")     -> Triple(10, 4, 16)
            lower.contains("巨魔") || lower.contains("troll")      -> Triple(10, 5, 18)
            lower.contains("巨人") || lower.contains("giant")      -> Triple(12, (5..8).random(), 18)
            lower.contains("熊") || lower.contains("bear")         -> Triple(10, (1..2).random(), 14)
            lower.contains("狮") || lower.contains("lion") || lower.contains("豹") -> Triple(10, 1, 14)
            lower.contains("龙") || lower.contains("dragon") ||
            lower.contains("雏龙") || lower.contains("wyrmling")   -> Triple(12, (3..8).random(), 16)
            lower.contains("幽灵") || lower.contains("ghost") ||
            lower.contains("幽灵") || lower.contains("specter")    -> Triple(8, (2..4).random(), 10)
            lower.contains("巫妖") || lower.contains("lich")       -> Triple(8, 10, 16)
            lower.contains("吸血鬼") || lower.contains("vampire") -> Triple(8, 9, 16)
            else -> {
                // fallback: 使用 hpDelta 估算
                val dmg = if (hpDelta < 0) -hpDelta else 0
                // Only damage counts here: a non-negative hpDelta gives dmg 0 and level 1. For
                // example, hpDelta -12 gives dmg 12, level 3 and conScore 3 / 2 + 10 = 11.
                val fallbackLevel = if (dmg <= 5) 1
                else if (dmg <= 10) 2
                else if (dmg <= 15) 3
                else if (dmg <= 20) 4
                else if (dmg <= 30) 5
                else 6
                Triple(8, fallbackLevel, fallbackLevel / 2 + 10)
            }
        }
        val modCon = DiceService.getAbilityModifier(conScore)
        // D&D 5e: HP = (HD roll + CON mod) × level
        // Average HD roll per level: HD / 2 + 1
        val avgHpPerLevel = hitDice / 2 + 1 + modCon
        // The floor of 1 keeps a weak creature alive at creation even if a low CON modifier makes
        // the per-level average zero or negative. With a modifier of 0, a d6 at level 2 gives (6 /
        // 2 + 1) × 2 = 8.
        val maxHp = maxOf(1, avgHpPerLevel * level)
        return Triple(maxHp, level, conScore)
    }

    /**
     * 创建通用 NPC 角色
     */
    private fun createGenericNpcCharacter(
        storyId: String,
        name: String,
        maxHp: Int,
        currentHp: Int,
        level: Int = 1,
        constitution: Int = 10
    ): DndCharacter {
        // Each call makes a new id, and a character created with currentHp of 0 or less starts out
        // dead.
        return DndCharacter(
            id = UUID.randomUUID().toString(),
            storyId = storyId,
            userId = null,
            role = "npc",
            name = name,
            race = "未知",
            subrace = null,
            characterClass = "平民",
            subclass = null,
            level = level,
            experience = 0,
            background = null,
            alignment = null,
            strScore = 10,
            dexScore = 10,
            conScore = constitution,
            intScore = 10,
            wisScore = 10,
            chaScore = 10,
            maxHp = maxHp,
            currentHp = currentHp,
            tempHp = 0,
            ac = 10,
            passivePerception = 10,
            speed = 30,
            proficiencyBonus = 2,
            proficiencies = "[]",
            traits = "[]",
            savingThrows = "[]",
            skills = "[]",
            inventoryJson = "[]",
            coinPurseJson = "{\"cp\":0,\"sp\":0,\"ep\":0,\"gp\":0,\"pp\":0}",
            personality = null,
            ideals = null,
            bonds = null,
            flaws = null,
            backstory = null,
            conditions = emptyList(),
            spellsJson = "[]",
            featuresJson = "[]",
            notes = null,
            relationshipsJson = "[]",
            status = if (currentHp <= 0) "dead" else "active",
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        )
    }

    private fun migrateGoldFromCoinPurse(character: DndCharacter): DndCharacter {
        // A null or blank purse, unparsable JSON, or a gp of zero or less leaves the character
        // unchanged.
        val coinJson = character.coinPurseJson ?: return character
        if (coinJson.isBlank()) return character
        try {
            val gold = JSONObject(coinJson).optInt("gp", 0)
            if (gold > 0) {
                // Move the gold into the inventory and clear the coin purse
                return addItemToInventory(character, "金币", gold).copy(coinPurseJson = null)
            }
        } catch (_: Exception) { }
        return character
    }

    // Display name used for every coin type
    private fun getCoinDisplayName(coinType: String): String = "金币"

    // ── Inventory helpers ──

    private fun addItemToInventory(character: DndCharacter, item: String, quantity: Int = 1): DndCharacter {
        try {
            val invJson = character.inventoryJson
            // This path expects objects with a "name". A plain string array makes getJSONObject
            // throw, which sends the call to the legacy path.
            val jsonArray = if (invJson.isNullOrBlank()) JSONArray() else JSONArray(invJson)
            val items = mutableListOf<Pair<String, Int>>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // An entry without "quantity" counts as 1.
                items.add(obj.getString("name") to obj.optInt("quantity", 1))
            }
            // Items merge on an exact name match. If the stored list holds the same name twice,
            // only the first entry is increased.
            val idx = items.indexOfFirst { it.first == item }
            if (idx >= 0) {
                items[idx] = items[idx].first to (items[idx].second + quantity)
            } else {
                items.add(item to quantity)
            }
            val newArray = JSONArray()
            items.forEach { (name, qty) ->
                val e = JSONObject()
                e.put("name", name)
                e.put("quantity", qty)
                newArray.put(e)
            }
            return character.copy(inventoryJson = newArray.toString())
        } catch (e: Exception) {
            // The legacy path adds the item once and ignores quantity.
            return tryLegacyAddItemToInventory(character, item)
        }
    }

    private fun tryLegacyAddItemToInventory(character: DndCharacter, item: String): DndCharacter {
        return try {
            val existingJson = character.inventoryJson
            val jsonArray = if (existingJson.isNullOrBlank()) JSONArray() else JSONArray(existingJson)
            val existing = mutableListOf<String>()
            for (i in 0 until jsonArray.length()) {
                existing.add(jsonArray.getString(i))
            }
            existing.add(item)
            character.copy(inventoryJson = JSONArray(existing).toString())
        } catch (e: Exception) {
            // On any parse failure the item is not added and the character is returned as it was.
            character
        }
    }

}

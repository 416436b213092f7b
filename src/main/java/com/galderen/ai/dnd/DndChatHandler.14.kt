package com.galderen.ai.dnd

import com.galderen.ai.dnd.data.ChoiceRequest
import com.galderen.ai.dnd.data.FeatData
import com.galderen.ai.dnd.data.PoolType
import com.galderen.ai.dnd.data.SkillData
import com.galderen.ai.dnd.data.SpellData
import com.galderen.ai.ui.components.SelectableItem
import javax.inject.Singleton

/**
 * The class holds no fields, so the single injected instance carries no state between calls.
 */
@Singleton
class DndChatHandler {

    // ═══════════════════════════════════════════════════════════════
    // Sub-step selection (pool → SelectableItem list)
    // ═══════════════════════════════════════════════════════════════

    private fun resolveSubStepPool(request: ChoiceRequest): List<SelectableItem> {
        // The first pool entry, when present, names the class used to filter spell lists
        val filterClass = request.fromPool.firstOrNull()
        // Only a non-null, non-blank first pool entry counts as a filter. An empty fromPool, or a
        // blank first entry, leaves hasFilter false. The spell branches still pass filterClass
        // along with it.
        val hasFilter = !filterClass.isNullOrBlank()

        // Pool types not listed below fall to the else branch and yield an empty list rather than
        // an error. A caller has to treat an empty result as "nothing to pick".
        return when (request.poolType) {

            // Fighting styles are a fixed set and do not depend on fromPool or the class filter.
            // Each entry passes three positional arguments and no tags.
            PoolType.FIGHTING_STYLE -> listOf(
                SelectableItem("archery", "\u7bad\u672f", "\u8fdc\u7a0b\u6b66\u5668\u653b\u51fb\u68c0\u5b9a+2"),
                SelectableItem("defense", "\u9632\u5fa1", "\u7740\u7532\u65f6AC+1"),
                SelectableItem("dueling", "\u5bf9\u51b3", "\u5355\u624b\u6301\u6b66\u5668\u65f6\u4f24\u5bb3+2"),
                SelectableItem("great_weapon", "\u5de8\u6b66\u5668\u6218\u6597", "\u53cc\u624b\u6b66\u5668\u53ef\u91cd\u63b71-2\u7684\u4f24\u5bb3\u9ab0"),
                SelectableItem("protection", "\u4fdd\u62a4", "\u7528\u76fe\u724c\u65f6\u53ef\u7ed9\u8eab\u8fb9\u961f\u53cb\u65bd\u52a0\u52a3\u52bf"),
                SelectableItem("two_weapon", "\u53cc\u6b66\u5668\u6218\u6597", "\u53cc\u6301\u65f6\u526f\u624b\u4f24\u5bb3\u52a0\u5c5e\u6027\u8c03\u6574\u503c")
            )

            PoolType.SPELL_ANY -> {
                // Draws from the same level1Spells source as SPELL_LEVEL_1. The difference is that
                // the subtitle and the level tag are built from each spell's own level field
                // rather than a fixed label.
                val all = filterByClass(hasFilter, filterClass, SpellData.level1Spells)
                // Spells use their name as both id and display name, so two spells with the same
                // name in one source would produce duplicate ids.
                all.map { spell ->
                    SelectableItem(spell.name, spell.name,
                        "${spell.school.cnName}\u7cfb | ${spell.level}\u73af", spell.description,
                        tags = listOf(spell.school.cnName, "${spell.level}\u73af"))
                }
            }

            // Maneuvers repeat the name as the id, so the chosen value is the display string
            // itself. Every entry carries the same single tag, which matches its third argument.
            PoolType.MANEUVER -> listOf(
                SelectableItem("\u7cbe\u51c6\u6253\u51fb", "\u7cbe\u51c6\u6253\u51fb", "\u6218\u6280", "\u653b\u51fb\u68c0\u5b9a\u52a01d8\u7cbe\u51c6\u9ab0", tags = listOf("\u6218\u6280")),
                SelectableItem("\u7f34\u68b0\u653b\u51fb", "\u7f34\u68b0\u653b\u51fb", "\u6218\u6280", "\u547d\u4e2d\u540e\u76ee\u6807\u529b\u91cf\u8c41\u514d\u5931\u8d25\u5219\u6b66\u5668\u6389\u843d", tags = listOf("\u6218\u6280")),
                SelectableItem("\u6270\u4e71\u653b\u51fb", "\u6270\u4e71\u653b\u51fb", "\u6218\u6280", "\u547d\u4e2d\u540e\u76ee\u6807\u611f\u77e5\u8c41\u514d\u5931\u8d25\u5219\u4e0b\u56de\u5408\u5bf9\u5176\u76df\u53cb\u7684\u653b\u51fb\u6709\u4f18\u52bf", tags = listOf("\u6218\u6280")),
                SelectableItem("\u95ea\u907f\u6b65\u6cd5", "\u95ea\u907f\u6b65\u6cd5", "\u6218\u6280", "\u79bb\u5f00\u654c\u4eba\u89e6\u53ca\u8303\u56f4\u65f6\u52a01d8 AC", tags = listOf("\u6218\u6280")),
                SelectableItem("\u8be1\u8bc8\u653b\u51fb", "\u8be1\u8bc8\u653b\u51fb", "\u6218\u6280", "\u653b\u51fb\u65f6\u52a01d8\u7cbe\u51c6\u9ab0\uff0c\u547d\u4e2d\u540e\u52a0\u4f24\u5bb3", tags = listOf("\u6218\u6280")),
                SelectableItem("\u6050\u5413\u653b\u51fb", "\u6050\u5413\u653b\u51fb", "\u6218\u6280", "\u547d\u4e2d\u540e\u76ee\u6807\u611f\u77e5\u8c41\u514d\u5931\u8d25\u5219\u6050\u614c", tags = listOf("\u6218\u6280")),
                SelectableItem("\u6a2a\u626b\u653b\u51fb", "\u6a2a\u626b\u653b\u51fb", "\u6218\u6280", "\u547d\u4e2d\u540e\u53ef\u7528\u540c\u4e00\u653b\u51fb\u5bf9\u76f8\u90bb\u654c\u4eba\u9020\u6210\u4f24\u5bb3", tags = listOf("\u6218\u6280")),
                SelectableItem("\u6307\u6325\u653b\u51fb", "\u6307\u6325\u653b\u51fb", "\u6218\u6280", "\u653e\u5f03\u4e00\u6b21\u653b\u51fb\u8ba9\u76df\u53cb\u7528\u53cd\u5e94\u653b\u51fb", tags = listOf("\u6218\u6280")),
                SelectableItem("\u53cd\u51fb", "\u53cd\u51fb", "\u6218\u6280", "\u654c\u4eba\u672a\u547d\u4e2d\u4f60\u540e\u53ef\u7528\u53cd\u5e94\u53cd\u51fb", tags = listOf("\u6218\u6280")),
                SelectableItem("\u6454\u7eca\u653b\u51fb", "\u6454\u7eca\u653b\u51fb", "\u6218\u6280", "\u547d\u4e2d\u540e\u76ee\u6807\u529b\u91cf\u8c41\u514d\u5931\u8d25\u5219\u6454\u5012", tags = listOf("\u6218\u6280")),
                SelectableItem("\u63a8\u649e\u653b\u51fb", "\u63a8\u649e\u653b\u51fb", "\u6218\u6280", "\u547d\u4e2d\u540e\u76ee\u6807\u529b\u91cf\u8c41\u514d\u5931\u8d25\u5219\u88ab\u63a8\u8fdc15\u5c3a", tags = listOf("\u6218\u6280"))
            )

            PoolType.FEAT -> {
                // Includes every feat from FeatData with no prerequisite check. The prerequisites
                // are shown only as the subtitle, so filtering by eligibility is left to whoever
                // consumes the selection.
                FeatData.getAllFeats().map { feat ->
                    SelectableItem(id = feat.id, name = feat.name,
                        subtitle = feat.prerequisites, description = feat.description)
                }
            }

            PoolType.SKILL -> {
                // Skill order follows the iteration order of the map returned by getSkillNameMap.
                SkillData.getSkillNameMap().map { (skillId, cnName) ->
                    val abilityKey = SkillData.getSkillAbilityMap()[skillId] ?: ""
                    // Maps the six ability keys to display labels. Any key outside these six,
                    // including the empty default, gets the fallback label from the else branch.
                    val abilityName = when (abilityKey) {
                        "strength" -> "\u529b\u91cf"; "dexterity" -> "\u654f\u6377"
                        "constitution" -> "\u4f53\u8d28"; "intelligence" -> "\u667a\u529b"
                        "wisdom" -> "\u611f\u77e5"; "charisma" -> "\u9b45\u529b"; else -> "\u4efb\u610f"
                    }
                    // The skill id is the display name, not the skillId key from SkillData.
                    // Anything matching a selection back to SkillData has to go through the name
                    // map in reverse.
                    SelectableItem(id = cnName, name = cnName,
                        subtitle = "$abilityName($cnName)",
                        description = "\u5173\u8054\u5c5e\u6027\uff1a$abilityName\u3002${cnName}\u6280\u80fd\u7528\u4e8e\u89d2\u8272\u5728\u76f8\u5e94\u60c5\u5883\u4e0b\u8fdb\u884c\u80fd\u529b\u68c0\u5b9a\u3002",
                        tags = listOf(abilityName))
                }
            }

            // Languages are a fixed list of name and description pairs. Each name becomes the id,
            // the name and the single tag source, and all entries share one subtitle and one tag.
            PoolType.LANGUAGE -> {
                listOf(
                    "\u901a\u7528\u8bed" to "\u8d39\u4f26\u5927\u9646\u6700\u5e7f\u6cdb\u4f7f\u7528\u7684\u8bed\u8a00\uff0c\u51e0\u4e4e\u6240\u6709\u79cd\u65cf\u90fd\u61c2",
                    "\u7cbe\u7075\u8bed" to "\u7cbe\u7075\u65cf\u7684\u53e4\u8001\u8bed\u8a00\uff0c\u4f18\u7f8e\u6d41\u7545",
                    "\u77ee\u4eba\u8bed" to "\u77ee\u4eba\u65cf\u7684\u8bed\u8a00\uff0c\u7c97\u72b7\u6709\u529b",
                    "\u534a\u8eab\u4eba\u8bed" to "\u534a\u8eab\u4eba\u7684\u8bed\u8a00\uff0c\u6734\u5b9e\u7b80\u5355",
                    "\u9f99\u8bed" to "\u9f99\u65cf\u53ca\u5176\u540e\u88d4\u7684\u8bed\u8a00\uff0c\u53e4\u8001\u800c\u5f3a\u5927",
                    "\u5de8\u4eba\u8bed" to "\u5de8\u4eba\u7684\u8bed\u8a00\uff0c\u4f4e\u6c89\u6d2a\u4eae",
                    "\u4f8f\u5112\u8bed" to "\u4f8f\u5112\u65cf\u7684\u8bed\u8a00\uff0c\u8282\u594f\u660e\u5feb",
                    "\u5730\u7cbe\u8bed" to "\u5730\u7cbe\u548c\u72d7\u5934\u4eba\u5e38\u7528\u7684\u8bed\u8a00",
                    "\u517d\u4eba\u8bed" to "\u517d\u4eba\u548c\u534a\u517d\u4eba\u90e8\u843d\u7684\u8bed\u8a00",
                    "\u6df1\u6e0a\u8bed" to "\u6df1\u6e0a\u6076\u9b54\u4f7f\u7528\u7684\u90aa\u6076\u8bed\u8a00",
                    "\u5929\u754c\u8bed" to "\u5929\u754c\u751f\u7269\u4f7f\u7528\u7684\u795e\u5723\u8bed\u8a00",
                    "\u5730\u5e95\u901a\u7528\u8bed" to "\u5e7d\u6697\u5730\u57df\u7684\u901a\u7528\u8d38\u6613\u8bed\u8a00",
                    "\u6728\u65cf\u8bed" to "\u6811\u7cbe\u3001\u76ae\u514b\u7cbe\u7b49\u7cbe\u7c7b\u751f\u7269\u7684\u8bed\u8a00",
                    "\u539f\u521d\u8bed" to "\u5143\u7d20\u751f\u7269\u4f7f\u7528\u7684\u539f\u59cb\u8bed\u8a00"
                ).map { (name, desc) ->
                    SelectableItem(id = name, name = name, subtitle = "\u8bed\u8a00",
                        description = desc, tags = listOf("\u8bed\u8a00"))
                }
            }

            // Tools follow the same name-as-id pattern as languages. Two land and water entries
            // differ only in the bracketed suffix, which keeps their ids distinct.
            PoolType.TOOL -> {
                listOf(
                    "\u76d7\u8d3c\u5de5\u5177" to "\u7528\u4e8e\u5f00\u9501\u3001\u89e3\u9664\u9677\u9631",
                    "\u8349\u836f\u5de5\u5177" to "\u7528\u4e8e\u8fa8\u8bc6\u836f\u8349\u3001\u5236\u4f5c\u836f\u6c34",
                    "\u5236\u6bd2\u5de5\u5177" to "\u7528\u4e8e\u5236\u9020\u6bd2\u836f",
                    "\u70bc\u91d1\u5de5\u5177" to "\u7528\u4e8e\u8fdb\u884c\u70bc\u91d1\u5b9e\u9a8c",
                    "\u70f9\u996a\u5de5\u5177" to "\u7528\u4e8e\u70f9\u996a\u7f8e\u98df",
                    "\u6728\u5320\u5de5\u5177" to "\u7528\u4e8e\u6728\u5de5\u5236\u4f5c",
                    "\u94c1\u5320\u5de5\u5177" to "\u7528\u4e8e\u91d1\u5c5e\u953b\u9020",
                    "\u76ae\u5320\u5de5\u5177" to "\u7528\u4e8e\u76ae\u9769\u52a0\u5de5",
                    "\u77f3\u5320\u5de5\u5177" to "\u7528\u4e8e\u77f3\u6599\u52a0\u5de5",
                    "\u73e0\u5b9d\u5de5\u5177" to "\u7528\u4e8e\u73e0\u5b9d\u9274\u5b9a\u548c\u52a0\u5de5",
                    "\u5236\u56fe\u5de5\u5177" to "\u7528\u4e8e\u7ed8\u5236\u5730\u56fe",
                    "\u5bfc\u822a\u5de5\u5177" to "\u7528\u4e8e\u822a\u6d77\u5b9a\u5411",
                    "\u8f7d\u5177(\u9646\u5730)" to "\u9a7e\u9a76\u9a6c\u8f66\u7b49\u9646\u5730\u4ea4\u901a\u5de5\u5177",
                    "\u8f7d\u5177(\u6c34\u4e0a)" to "\u9a7e\u9a76\u8239\u53ea\u7b49\u6c34\u4e0a\u4ea4\u901a\u5de5\u5177"
                ).map { (name, desc) ->
                    SelectableItem(id = name, name = name, subtitle = "\u5de5\u5177",
                        description = desc, tags = listOf("\u5de5\u5177"))
                }
            }

            // Weapons use ASCII keys as ids and four positional arguments, with dice and damage
            // type third and properties with weight fourth. No tags are set, so tag-based grouping
            // in the UI gets nothing for these entries.
            PoolType.WEAPON -> listOf(
                SelectableItem("club", "\u68cd\u68d2", "1d4\u949d\u51fb", "\u8f7b\u578b\uff0c1-2\u78c5"),
                SelectableItem("dagger", "\u5315\u9996", "1d4\u7a7f\u523a", "\u8f7b\u578b\uff0c\u5a34\u719f\uff0c\u6295\u63b7\uff0820/60\uff09\uff0c1\u78c5"),
                SelectableItem("greatclub", "\u5de8\u68d2", "1d8\u949d\u51fb", "\u53cc\u624b\uff0c10\u78c5"),
                SelectableItem("handaxe", "\u624b\u65a7", "1d6\u6325\u780d", "\u8f7b\u578b\uff0c\u6295\u63b7\uff0820/60\uff09\uff0c2\u78c5"),
                SelectableItem("javelin", "\u6807\u67aa", "1d6\u7a7f\u523a", "\u6295\u63b7\uff0830/120\uff09\uff0c2\u78c5"),
                SelectableItem("light_hammer", "\u8f7b\u9524", "1d4\u949d\u51fb", "\u8f7b\u578b\uff0c\u6295\u63b7\uff0820/60\uff09\uff0c2\u78c5"),
                SelectableItem("mace", "\u786c\u5934\u9524", "1d6\u949d\u51fb", "4\u78c5"),
                SelectableItem("quarterstaff", "\u6728\u68cd", "1d6\u949d\u51fb", "\u4e24\u7528\uff081d8\uff09\uff0c4\u78c5"),
                SelectableItem("sickle", "\u9570\u5200", "1d4\u6325\u780d", "\u8f7b\u578b\uff0c2\u78c5"),
                SelectableItem("spear", "\u77db", "1d6\u7a7f\u523a", "\u6295\u63b7\uff0820/60\uff09\uff0c\u4e24\u7528\uff081d8\uff09\uff0c3\u78c5"),
                SelectableItem("crossbow_light", "\u8f7b\u5f29", "1d8\u7a7f\u523a", "\u5f39\u836f\uff0880/320\uff09\uff0c\u53cc\u5411\uff0c\u88c5\u586b\uff0c5\u78c5"),
                SelectableItem("dart", "\u98de\u9556", "1d4\u7a7f\u523a", "\u5a34\u719f\uff0c\u6295\u63b7\uff0820/60\uff09\uff0c0.25\u78c5"),
                SelectableItem("shortbow", "\u77ed\u5f13", "1d6\u7a7f\u523a", "\u5f39\u836f\uff0880/320\uff09\uff0c\u53cc\u624b\uff0c2\u78c5"),
                SelectableItem("sling", "\u6295\u77f3\u7d22", "1d4\u949d\u51fb", "\u5f39\u836f\uff0830/120\uff09\uff0c2\u78c5"),
                SelectableItem("battleaxe", "\u6218\u65a7", "1d8\u6325\u780d", "\u4e24\u7528\uff081d10\uff09\uff0c4\u78c5"),
                SelectableItem("flail", "\u8fde\u67b7", "1d8\u949d\u51fb", "2\u78c5"),
                SelectableItem("glaive", "\u5927\u780d\u5200", "1d10\u6325\u780d", "\u91cd\u578b\uff0c\u957f\u89e6\u53ca\uff0c\u53cc\u624b\uff0c6\u78c5"),
                SelectableItem("greataxe", "\u5de8\u65a7", "1d12\u6325\u780d", "\u91cd\u578b\uff0c\u53cc\u624b\uff0c7\u78c5"),
                SelectableItem("greatsword", "\u5de8\u5251", "2d6\u6325\u780d", "\u91cd\u578b\uff0c\u53cc\u624b\uff0c6\u78c5"),
                SelectableItem("halberd", "\u957f\u67aa", "1d10\u6325\u780d", "\u91cd\u578b\uff0c\u957f\u89e6\u53ca\uff0c\u53cc\u624b\uff0c6\u78c5"),
                SelectableItem("lance", "\u9a91\u67aa", "1d12\u7a7f\u523a", "\u957f\u89e6\u53ca\uff0c\u7279\u6b8a\uff0c6\u78c5"),
                SelectableItem("longsword", "\u957f\u5251", "1d8\u6325\u780d", "\u4e24\u7528\uff081d10\uff09\uff0c3\u78c5"),
                SelectableItem("maul", "\u5de8\u9524", "2d6\u949d\u51fb", "\u91cd\u578b\uff0c\u53cc\u624b\uff0c10\u78c5"),
                SelectableItem("morningstar", "\u9489\u5934\u9524", "1d8\u7a7f\u523a", "4\u78c5"),
                SelectableItem("pike", "\u957f\u77db", "1d10\u7a7f\u523a", "\u91cd\u578b\uff0c\u957f\u89e6\u53ca\uff0c\u53cc\u624b\uff0c18\u78c5"),
                SelectableItem("rapier", "\u523a\u5251", "1d8\u7a7f\u523a", "\u5a34\u719f\uff0c2\u78c5"),
                SelectableItem("scimitar", "\u5f2f\u5200", "1d6\u6325\u780d", "\u5a34\u719f\uff0c\u8f7b\u578b\uff0c2\u78c5"),
                SelectableItem("shortsword", "\u77ed\u5251", "1d6\u7a7f\u523a", "\u5a34\u719f\uff0c\u8f7b\u578b\uff0c2\u78c5"),
                SelectableItem("trident", "\u4e09\u53c9\u621f", "1d6\u7a7f\u523a", "\u6295\u63b7\uff0820/60\uff09\uff0c\u4e24\u7528\uff081d8\uff09\uff0c4\u78c5"),
                SelectableItem("war_pick", "\u6218\u9550", "1d8\u7a7f\u523a", "2\u78c5"),
                SelectableItem("warhammer", "\u6218\u9524", "1d8\u949d\u51fb", "\u4e24\u7528\uff081d10\uff09\uff0c2\u78c5"),
                SelectableItem("whip", "\u97ad", "1d4\u6325\u780d", "\u5a34\u719f\uff0c\u957f\u89e6\u53ca\uff0c3\u78c5"),
                SelectableItem("blowgun", "\u5439\u7bad", "1\u7a7f\u523a", "\u5f39\u836f\uff0825/100\uff09\uff0c\u88c5\u586b\uff0c1\u78c5"),
                SelectableItem("crossbow_hand", "\u624b\u5f29", "1d6\u7a7f\u523a", "\u5f39\u836f\uff0830/120\uff09\uff0c\u8f7b\u578b\uff0c\u88c5\u586b\uff0c3\u78c5"),
                SelectableItem("crossbow_heavy", "\u91cd\u5f29", "1d10\u7a7f\u523a", "\u5f39\u836f\uff08100/400\uff09\uff0c\u91cd\u578b\uff0c\u53cc\u624b\uff0c\u88c5\u586b\uff0c18\u78c5"),
                SelectableItem("longbow", "\u957f\u5f13", "1d8\u7a7f\u523a", "\u5f39\u836f\uff08150/600\uff09\uff0c\u91cd\u578b\uff0c\u53cc\u624b\uff0c2\u78c5"),
                SelectableItem("net", "\u6355\u7f51", "\u2014\u7279\u6b8a", "\u6295\u63b7\uff085/15\uff09\uff0c\u7279\u6b8a\uff0c3\u78c5")
            )

            // Armor entries carry the AC formula as the third argument. A bracketed cap on the Dex
            // bonus appears only for the middle group, and the last group lists a flat AC. The
            // shield's entry is an AC bonus rather than a base value.
            PoolType.ARMOR -> listOf(
                SelectableItem("padded", "\u539a\u5e03\u7532", "AC 11+Dex", "\u8f7b\u578b\uff0c8\u78c5\uff0c\u9690\u533f\u52a3\u52bf"),
                SelectableItem("leather", "\u76ae\u7532", "AC 11+Dex", "\u8f7b\u578b\uff0c10\u78c5"),
                SelectableItem("studded_leather", "\u9489\u76ae\u7532", "AC 12+Dex", "\u8f7b\u578b\uff0c13\u78c5"),
                SelectableItem("hide", "\u517d\u76ae\u7532", "AC 12+Dex(\u6700\u59272)", "\u4e2d\u578b\uff0c12\u78c5"),
                SelectableItem("chain_shirt", "\u94fe\u7532\u886b", "AC 13+Dex(\u6700\u59272)", "\u4e2d\u578b\uff0c20\u78c5"),
                SelectableItem("scale_mail", "\u9cde\u7532", "AC 14+Dex(\u6700\u59272)", "\u4e2d\u578b\uff0c45\u78c5\uff0c\u9690\u533f\u52a3\u52bf"),
                SelectableItem("breastplate", "\u80f8\u7532", "AC 14+Dex(\u6700\u59272)", "\u4e2d\u578b\uff0c20\u78c5"),
                SelectableItem("half_plate", "\u534a\u8eab\u7532", "AC 15+Dex(\u6700\u59272)", "\u4e2d\u578b\uff0c40\u78c5\uff0c\u9690\u533f\u52a3\u52bf"),
                SelectableItem("ring_mail", "\u73af\u7532", "AC 14", "\u91cd\u578b\uff0c40\u78c5\uff0c\u9690\u533f\u52a3\u52bf"),
                SelectableItem("chain_mail", "\u94fe\u7532", "AC 16", "\u91cd\u578b\uff0c55\u78c5\uff0c\u529b\u91cf13\uff0c\u9690\u533f\u52a3\u52bf"),
                SelectableItem("splint", "\u677f\u6761\u7532", "AC 17", "\u91cd\u578b\uff0c60\u78c5\uff0c\u529b\u91cf15\uff0c\u9690\u533f\u52a3\u52bf"),
                SelectableItem("plate", "\u5168\u8eab\u7532", "AC 18", "\u91cd\u578b\uff0c65\u78c5\uff0c\u529b\u91cf15\uff0c\u9690\u533f\u52a3\u52bf"),
                SelectableItem("shield", "\u76fe\u724c", "AC +2", "6\u78c5")
            )

            // The cantrip subtitle ends with the casting time rather than a level label, and
            // cantrips carry only the school tag.
            PoolType.CANTRIP -> {
                val all = filterByClass(hasFilter, filterClass, SpellData.cantrips)
                all.map { spell ->
                    SelectableItem(id = spell.name, name = spell.name,
                        subtitle = "${spell.school.cnName}系 | ${spell.castingTime}",
                        description = spell.description, tags = listOf(spell.school.cnName))
                }
            }

            // Uses a fixed level label instead of reading spell.level, so a level 1 entry stays
            // labelled as level 1 even if its own level field says otherwise.
            PoolType.SPELL_LEVEL_1 -> {
                val spells = filterByClass(hasFilter, filterClass, SpellData.level1Spells)
                spells.map { spell ->
                    SelectableItem(id = spell.name, name = spell.name,
                        subtitle = "${spell.school.cnName}系 | 1环",
                        description = spell.description,
                        tags = listOf(spell.school.cnName, "1环"))
                }
            }

            // Same shape as the level 1 branch, but reads from level2Spells and uses the fixed
            // level 2 label and tag.
            PoolType.SPELL_LEVEL_2 -> {
                val allSpells = filterByClass(hasFilter, filterClass, SpellData.level2Spells)
                allSpells.map { spell ->
                    SelectableItem(id = spell.name,
                        name = spell.name,
                        subtitle = "${spell.school.cnName}系 | 2环",
                        description = spell.description,
                        tags = listOf(spell.school.cnName, "2环"))
                }
            }

            // Same shape again, reading from level3Spells with the fixed level 3 label and tag.
            PoolType.SPELL_LEVEL_3 -> {
                val allSpells = filterByClass(hasFilter, filterClass, SpellData.level3Spells)
                allSpells.map { spell ->
                    SelectableItem(id = spell.name,
                        name = spell.name,
                        subtitle = "${spell.school.cnName}系 | 3环",
                        description = spell.description,
                        tags = listOf(spell.school.cnName, "3环"))
                }
            }

            else -> emptyList()
        }
    }

}

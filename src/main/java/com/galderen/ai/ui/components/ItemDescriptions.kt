/*
 * Builds the detail shown for an item name: a category label, a description, tags and a stats
 * line. getDetail looks the name up among EquipmentData weapons, then armors, and otherwise falls
 * back to keyword matching on the name itself. Each path uses a hand-written entry from
 * customDescriptions when one exists and only composes text when none does. Weapon tags come from
 * a reverse lookup in weaponTags, and armor text is derived by parsing the armor-class string.
 * isConsumable is a separate keyword test that the other methods do not call.
 */
package com.galderen.ai.ui.components

import com.galderen.ai.dnd.data.Armor
import com.galderen.ai.dnd.data.EquipmentData
import com.galderen.ai.dnd.data.Weapon
import com.galderen.ai.dnd.data.WeaponProperty

/**
 * 物品描述提供者 — 为装备、消耗品、杂物提供标签和背景故事。
 */
object ItemDescriptions {

    /**
     * 获取物品的完整详情信息。
     */
    fun getDetail(itemName: String): ItemDetailInfo {
        // Weapons are searched before armors, so a name present in both lists resolves as a
        // weapon; matching is exact string equality over a linear scan.
        val weapon = EquipmentData.allWeapons.firstOrNull { it.name == itemName }
        if (weapon != null) return weaponDetail(weapon)

        val armor = EquipmentData.allArmors.firstOrNull { it.name == itemName }
        if (armor != null) return armorDetail(armor)

        // Any name not found in either equipment list, whatever its content, falls through to
        // keyword-based classification.
        return genericDetail(itemName)
    }

    private fun weaponDetail(weapon: Weapon): ItemDetailInfo {
        // Each property is mapped back to its label by scanning weaponTags for an entry with that
        // value; properties without an entry are dropped, and the labels keep the order of
        // weapon.properties.
        val tags = weapon.properties.mapNotNull { prop ->
            weaponTags.entries.firstOrNull { it.value == prop }?.key
        }
        // The enum constant's name is the key, so a type missing from weaponTypeNames falls back
        // to the generic "武器" label.
        val typeCn = weaponTypeNames[weapon.type.name] ?: "武器"
        val stats = "伤害: ${weapon.damage} | 重量: ${weapon.weight} | 价值: ${weapon.cost}"

        // The composed text depends only on tag labels, and the adjectives are appended in a fixed
        // order whatever the property order. For example, LIGHT plus FINESSE on SIMPLE_MELEE
        // yields "一种轻便的简易近战武器。使用者的敏捷决定了其攻击精准度。".
        val desc = customDescriptions[weapon.name] ?: buildString {
            append("一种")
            if (tags.contains("轻型")) append("轻便的")
            if (tags.contains("重型")) append("沉重的")
            if (tags.contains("双手")) append("双手持用的")
            append(typeCn)
            append("。")
            if (tags.contains("投掷")) append("可以将其掷向远处的敌人。")
            if (tags.contains("两用")) append("既可以单手挥舞也可以用双手握持，以获得更强的伤害。")
            if (tags.contains("装填")) append("发射后需要时间重新装填。")
            if (tags.contains("触及")) append("较长的尺寸使其能攻击到稍远的目标。")
            if (tags.contains("灵巧")) append("使用者的敏捷决定了其攻击精准度。")
        }

        // Arguments are positional: name, category label, description, tags, stats.
        return ItemDetailInfo(weapon.name, typeCn, desc, tags, stats)
    }

    private fun armorDetail(armor: Armor): ItemDetailInfo {
        // Unknown armor types get the generic "护甲" label, the same fallback scheme used for
        // weapons.
        val typeCn = armorTypeNames[armor.type.name] ?: "护甲"
        val tags = mutableListOf<String>()
        if (armor.stealthDisadvantage) tags.add("隐匿劣势")
        // The requirement value is embedded directly in the tag, so a requirement of 13 becomes
        // "力量需求13".
        if (armor.strengthRequirement != null) tags.add("力量需求${armor.strengthRequirement}")
        val stats = "护甲等级: ${armor.armorClass} | 重量: ${armor.weight} | 价值: ${armor.cost}"

        val desc = customDescriptions[armor.name] ?: buildArmorDescription(armor, typeCn)

        return ItemDetailInfo(armor.name, typeCn, desc, tags, stats)
    }

    /**
     * armorClass is free text and is handled in three shapes: a dexterity-based formula, a plain
     * integer, or anything else. For a formula, base is the first run of digits followed by "+",
     * and cap is the digits after "最多+". For example, "12+敏捷调整值（最多+2）" gives base 12 and cap 2. If
     * no digits precede a "+", base is empty in the output.
     */
    private fun buildArmorDescription(armor: Armor, typeCn: String): String {
        val ac = armor.armorClass
        return buildString {
            if (ac.contains("敏捷调整值")) {
                val base = Regex("""(\d+)\+""").find(ac)?.groupValues?.get(1) ?: ""
                val cap = Regex("""最多\+(\d+)""").find(ac)?.groupValues?.get(1)
                if (cap != null) {
                    append("一件${typeCn}。基础护甲为${base}点，敏捷调整值最多提供+${cap}点额外护甲。即最终护甲等级 = ${base} + 敏捷调整值（上限${cap}）。")
                } else {
                    append("一件${typeCn}。基础护甲为${base}点，加上你的敏捷调整值即为最终护甲等级。敏捷越高，护甲越高，没有上限限制。")
                }
            } else {
                // Only text that parses as an Int counts as fixed protection; any other text is
                // quoted as-is in the generic sentence.
                val num = ac.toIntOrNull()
                if (num != null) {
                    append("一件${typeCn}。提供固定的${ac}点护甲保护，穿戴者的敏捷高低不会影响此护甲的防护效果。")
                } else {
                    append("一件${typeCn}，提供${ac}点护甲保护。")
                }
            }
            // These suffix sentences follow whichever base sentence was chosen, stealth first and
            // then strength.
            if (armor.stealthDisadvantage) append("但由于其沉重或结构的特性，潜行时会因发出的声响而处于劣势。")
            if (armor.strengthRequirement != null) append("穿戴者需要至少${armor.strengthRequirement}点力量属性才能自如行动，否则移动速度减少10尺。")
        }
    }

    /**
     * Branches are tried top to bottom and the first match wins. "钻" counts as a tool only when
     * the name does not contain "钻石", so a diamond reaches the gem branch. Any name containing "刀"
     * is described as a tool.
     */
    private fun genericDetail(itemName: String): ItemDetailInfo {
        val desc = customDescriptions[itemName] ?: when {
            itemName.contains("锯") || itemName.contains("锤") || itemName.contains("钳") ||
            itemName.contains("刀") || (itemName.contains("钻") && !itemName.contains("钻石")) || itemName.contains("工具") ->
                "一套便于携带的专业工具，在特定场景中能发挥重要作用。"
            itemName.contains("口粮") || itemName.contains("食物") || itemName.contains("干粮") ->
                "一份能填饱肚子的长途旅行食品，虽然不那么美味但足以维持体力。"
            itemName.contains("火炬") || itemName.contains("蜡烛") || itemName.contains("提灯") ->
                "一种照明工具，在黑暗的地牢和洞穴中必不可少。"
            itemName.contains("卷轴") ->
                "一张记载着法术的魔法卷轴，阅读后可以施放特定法术。"
            itemName.contains("宝石") || itemName.contains("钻石") || itemName.contains("水晶") ->
                "一块珍贵的宝石，不仅价值不菲，某些法术也会用到它作为施法材料。"
            else -> "一件实用的冒险装备，在合适的场合能派上用场。"
        }
        // The category is chosen independently of the description, so the two can disagree. For
        // example, "绊足包" matches "包" and becomes "冒险装备", and "号角" matches "号" and becomes "乐器".
        // Potion checks come first, so a name containing both "药水" and "包" is labelled a potion.
        val typeCn = when {
            itemName.contains("药水") || itemName.contains("药剂") -> "消耗品·药水"
            itemName.contains("卷轴") -> "消耗品·卷轴"
            itemName.contains("包") || itemName.contains("工具") -> "冒险装备"
            itemName.contains("鼓") || itemName.contains("琴") || itemName.contains("笛") ||
            itemName.contains("号") || itemName.contains("管") || itemName.contains("铃") -> "乐器"
            itemName.contains("宝石") || itemName.contains("钻") || itemName.contains("戒指") ||
            itemName.contains("项链") || itemName.contains("护符") -> "贵重品"
            else -> "冒险用品"
        }

        // Items on this path carry no tags and an empty stats line.
        return ItemDetailInfo(itemName, typeCn, desc, emptyList(), "")
    }

    /**
     * 判断一个物品是否属于消耗品（药水/药剂/卷轴/解毒剂/圣水/毒药）。
     */
    fun isConsumable(itemName: String): Boolean =
        itemName.contains("药水") || itemName.contains("药剂") ||
        itemName.contains("卷轴") || itemName.contains("解毒剂") ||
        itemName.contains("圣水") || itemName.contains("毒药")

    // ====== 静态数据表 ======

    private val weaponTags = mapOf(
        "弹药" to WeaponProperty.AMMUNITION,
        "灵巧" to WeaponProperty.FINESSE,
        "重型" to WeaponProperty.HEAVY,
        "轻型" to WeaponProperty.LIGHT,
        "装填" to WeaponProperty.LOADING,
        "射程" to WeaponProperty.RANGE,
        "触及" to WeaponProperty.REACH,
        "投掷" to WeaponProperty.THROWN,
        "双手" to WeaponProperty.TWO_HANDED,
        "两用" to WeaponProperty.VERSATILE,
        "特殊" to WeaponProperty.SPECIAL,
    )

    /**
     * Keys must equal WeaponType constant names exactly, because lookup goes through type.name;
     * any other constant gets the default label.
     */
    private val weaponTypeNames = mapOf(
        "SIMPLE_MELEE" to "简易近战武器",
        "SIMPLE_RANGED" to "简易远程武器",
        "MARTIAL_MELEE" to "军用近战武器",
        "MARTIAL_RANGED" to "军用远程武器",
    )

    /**
     * Keys match ArmorType constant names through type.name; an unlisted constant falls back to
     * "护甲".
     */
    private val armorTypeNames = mapOf(
        "LIGHT" to "轻甲",
        "MEDIUM" to "中甲",
        "HEAVY" to "重甲",
        "SHIELD" to "盾牌",
    )

    /**
     * 自定义描述表 — 物品名称 → 自定义描述。
     */
    private val customDescriptions: Map<String, String> = mapOf(
        // —— 乐器 ——
        "鲁特琴" to "一种古老的拨弦乐器，琴身呈梨形，通常有六根弦。游吟诗人和艺人们常用它来伴奏歌谣或在旅途中娱乐同伴。",
        "笛子" to "一种简单而优雅的吹奏乐器，由木头或竹子制成。轻便易携，适合在篝火旁吹奏一曲。",
        "竖琴" to "一种大型拨弦乐器，琴弦竖立排列，音色清澈悠扬。精灵和贵族们尤其钟爱这种乐器。",
        "风笛" to "一种用气囊和音管组成的吹奏乐器，声音洪亮而独特。常用于庆典和战场鼓舞士气。",
        "号角" to "一种铜制吹奏乐器，能够发出响亮而庄严的声音。常用于传递信号、宣告到来或战争号令。",
        "短号" to "一种小型铜管乐器，比号角更精巧，音色柔和圆润，适合室内演奏。",
        "长笛" to "一种精美的吹奏乐器，音色清脆明亮，能够演奏复杂的旋律。常出现在宫廷宴会中。",
        "羊皮鼓" to "一种用羊皮蒙在木框上的打击乐器，节奏感强。部落仪式和街头表演中常能听到它的声音。",
        "铃鼓" to "一种小型手鼓，边缘镶有金属铃片，摇晃时发出清脆的响声。舞者和吟游诗人的最爱。",
        // —— 消耗品·药水 ——
        "治疗药水" to "一瓶散发着微光的红色液体，饮用后可以恢复生命值。冒险者背包里的必备之物。",
        "强效治疗药水" to "比普通治疗药水更加浓稠的红色药剂，色泽如红宝石，恢复效果显著增强。",
        "解毒剂" to "一种由草药调配而成的绿色液体，能够中和大多数常见毒素。瓶身刻有解毒符文。",
        "圣水" to "经过牧师祝福的净水，对不死生物和恶魔有灼烧效果，也可用于净化仪式。",
        // —— 炼金投掷物 ——
        "绊足包" to "一个装着黏稠物质的小袋，扔出后会在地面形成粘性区域，使踏入者行动困难。炼金术士的实用发明。",
        "强酸瓶" to "装有腐蚀性液体的玻璃瓶，投掷后碎裂释放强酸，能腐蚀金属和肉体。炼金商店的畅销品。",
        "炽火胶" to "一种混合了特殊油脂的易燃液体，接触空气即刻燃烧，常用于制造火墙或点燃目标。",
        // —— 工具 ——
        "攀爬工具" to "包括岩钉、绳索和手套在内的一套攀爬装备，能帮助冒险者在陡峭岩壁上找到支点。",
        "医疗包" to "装有绷带、消毒剂和基本手术工具的急救套装，用于处理伤口和稳定重伤者。",
        "盗贼工具" to "一套精巧的金属工具，包括撬锁器、镊子和探针。锁匠和盗贼的必备之物，常用于开启锁具和解除陷阱。",
        "草药工具" to "包含研磨钵、切割刀和药剂瓶的药草处理套装，用于采集和配制天然药剂。",
        "制图工具" to "包含羊皮纸、炭笔和量规的绘图套装，用于绘制地图和记录探索路线。",
        "烹饪工具" to "包含小锅、调料罐和折叠烤架，让冒险者在野外也能享用一顿热腾腾的饭菜。",
        "工匠工具" to "一套多功能的修理工具，包含锤子、钳子和锉刀，可临时修补装备和武器。",
        "易容工具" to "包含假发、化妆品和服装道具的伪装套装，适合卧底渗透和身份伪装。",
        "伪造工具" to "包含羽毛笔、墨水和印章的文书伪造套装，擅长制作官方文件和印章的仿制品。",
        "赌具" to "一套精美的骰子和纸牌，游走在灰色地带的人用它来增加收入和获取情报。",
        "航海工具" to "包含六分仪、航海图和罗盘的导航套装，是在大海中不迷路的保障。",
        "炼金工具" to "包含烧瓶、试管和蒸馏器的炼金实验套装，用于分析物质和制作炼金制品。",
        // —— 装备包 ——
        "探险者包" to "为深入荒野探险而准备的背包，内含睡袋、绳索、火把、口粮等野外生存必需品。",
        "祭祀包" to "侍奉神灵的祭司所携带的圣物包，内含圣徽、香炉、圣水和仪式法器。",
        "学者包" to "学者和法师常用的资料包，内含笔记本、墨水和参考书。",
        "外交官包" to "游走于各国宫廷的外交使者所携带的装备，内含公文夹、书写工具和精致的服饰配件。",
        "艺人包" to "为旅途中的表演者准备的装备包，内含化妆用品、备用服装和小型道具。",
        "窃贼包" to "专为潜入和偷窃设计的轻便背包，内含细绳、滑石粉、小镜子等特殊道具。",
        "地城探险者包" to "为探索地下遗迹而准备的装备包，内含撬棍、粉笔、铁钉和更多火把。",
        // —— 冒险装备 ——
        "干粮" to "压缩过的谷物和肉干混合制成的高能量食品，一块就能顶一顿饭，但味道不怎么好。",
        "火把" to "一根浸过油脂的木棍，点燃后可持续燃烧一小时，照亮周围区域。",
        "睡袋" to "一张厚实的毛毯卷，铺在地上就是一张简易床铺，让你在野外也能安稳入睡。",
        "水袋" to "一个皮革制成的水容器，可装约两升清水，长途旅行中不可或缺。",
        "麻绳" to "一根五十尺长的坚韧麻绳，承重能力出色，攀爬、捆缚、搭帐篷都离不了它。",
        "铁蒺藜" to "一袋铁制的四角尖刺，撒在地上可阻碍追兵，踩到的人会疼痛难忍、速度减慢。",
        "粉笔" to "一小块白色粉笔，可在地牢墙壁上做标记，防止迷路。简单但实用的探索工具。",
        "钢面镜" to "一面抛光的钢制小镜子，可用于观察拐角后的事物、向远处发送信号，或者整理仪容。",
        "蜡烛" to "一盒蜂蜡蜡烛，燃烧缓慢，适合在安静的环境中提供微弱照明。阅读法术书时的好伴侣。",
        "香水" to "一瓶芬芳的香水，散发着玫瑰和薰衣草的香气。重要社交场合前喷上一点，能增加魅力。",
        "肥皂" to "一块朴素的橄榄油肥皂，洗去旅途中的尘土和疲惫，让你在到达城镇时依然体面。",
        // —— 服装 ——
        "旅行者服装" to "一套结实耐用的旅行衣物，包括厚实的斗篷、皮靴和宽檐帽，适合各种天气。",
        "高档服装" to "一套精致的丝绸礼服，配上珠宝饰品。在觐见贵族或参加宴会时穿着，彰显身份。",
        "学者长袍" to "一件深色的宽大长袍，带有多个隐藏口袋可存放笔记和材料。法师和学者们的日常穿着。",
        "牧师祭袍" to "一件绣有神圣符号的庄严长袍，在举行宗教仪式和施展神术时穿着，散发出淡淡的神圣光辉。",
        // —— 饰品 ——
        "玺戒" to "一枚刻有家族纹章的金戒指，象征着贵族身份，可用于封印正式文书。",
        // —— 弹药与陷阱 ——
        "箭矢" to "二十支精心打磨的箭矢，箭头锋利，尾羽整齐，装在皮质箭袋中。弓箭手的必备消耗品。",
        "弩矢" to "二十支短而粗的弩矢，穿透力极强，与轻型弩和重型弩配合使用。",
        "油瓶" to "一个装满灯油的陶瓶，泼在地上点燃可制造一片火海，持续燃烧。",
        "捕兽夹" to "一副铁制的夹子，埋在土里几乎看不见。一旦踩中，钢齿会合拢夹住目标的腿。",
        "铃铛" to "一个小铜铃，系在绳子上可作为简易警报器，风吹铃响时提醒主人有东西靠近。",
    )
}

/*
 * Holds a fixed, in-memory catalogue of weapons, armor, equipment packs, tools and instruments,
 * with each entry's names, price, damage or armor class, and weight stored as display text. The
 * lists are built once, in declaration order, when the object is first used, and never change
 * after that. The combined `allWeapons` and `allArmors` lists are the ones the id lookups search,
 * while the armor helpers filter `armors` by category. Packs live in a map whose string key is
 * their only id. Tools and instruments share the `Tool` type but sit in separate lists.
 */
package com.galderen.ai.dnd.data

/**
 * Every member is a `val` or a pure function over those vals, so all callers share the same list
 * instances.
 */
object EquipmentData {

    /**
     * Each entry passes an id, a Chinese and an English name, a price with its coin unit, a damage
     * string and a weight string, in that order. Damage is one string joining the dice and the
     * damage type, such as "1d4钝击", so reading the dice means splitting off the text suffix.
     * Weight can be a fraction ("1/4磅") or "—". Every entry that lists `RANGE` also sets `range`
     * as two slash-separated numbers, such as "20/60". Every entry that lists `VERSATILE` also
     * sets `versatileDamage` to dice only, with no damage type. `type` does not follow from the
     * properties: the dagger, handaxe, javelin, light hammer and spear are `SIMPLE_MELEE` even
     * though they carry `THROWN` and a range.
     */
    val simpleWeapons = listOf(
        Weapon("club", "短棒", "Club", "1sp", "1d4钝击", "2磅",
            listOf(WeaponProperty.LIGHT), type = WeaponType.SIMPLE_MELEE),
        Weapon("dagger", "匕首", "Dagger", "2gp", "1d4穿刺", "1磅",
            listOf(WeaponProperty.FINESSE, WeaponProperty.LIGHT, WeaponProperty.THROWN, WeaponProperty.RANGE),
            range = "20/60", type = WeaponType.SIMPLE_MELEE),
        Weapon("greatclub", "大棒", "Greatclub", "2sp", "1d8钝击", "10磅",
            listOf(WeaponProperty.TWO_HANDED), type = WeaponType.SIMPLE_MELEE),
        Weapon("handaxe", "手斧", "Handaxe", "5gp", "1d6挥砍", "2磅",
            listOf(WeaponProperty.LIGHT, WeaponProperty.THROWN, WeaponProperty.RANGE),
            range = "20/60", type = WeaponType.SIMPLE_MELEE),
        Weapon("javelin", "标枪", "Javelin", "5sp", "1d6穿刺", "2磅",
            listOf(WeaponProperty.THROWN, WeaponProperty.RANGE),
            range = "30/120", type = WeaponType.SIMPLE_MELEE),
        Weapon("light_hammer", "轻型锤", "Light Hammer", "2gp", "1d4钝击", "2磅",
            listOf(WeaponProperty.LIGHT, WeaponProperty.THROWN, WeaponProperty.RANGE),
            range = "20/60", type = WeaponType.SIMPLE_MELEE),
        Weapon("mace", "硬头锤", "Mace", "5gp", "1d6钝击", "4磅",
            emptyList(), type = WeaponType.SIMPLE_MELEE),
        Weapon("quarterstaff", "长棍", "Quarterstaff", "2sp", "1d6钝击", "4磅",
            listOf(WeaponProperty.VERSATILE),
            versatileDamage = "1d8", type = WeaponType.SIMPLE_MELEE),
        Weapon("sickle", "镰刀", "Sickle", "1gp", "1d4挥砍", "2磅",
            listOf(WeaponProperty.LIGHT), type = WeaponType.SIMPLE_MELEE),
        Weapon("spear", "矛", "Spear", "1gp", "1d6穿刺", "3磅",
            listOf(WeaponProperty.THROWN, WeaponProperty.RANGE, WeaponProperty.VERSATILE),
            range = "20/60", versatileDamage = "1d8", type = WeaponType.SIMPLE_MELEE),
        Weapon("light_crossbow", "轻型十字弓", "Light Crossbow", "25gp", "1d8穿刺", "5磅",
            listOf(WeaponProperty.AMMUNITION, WeaponProperty.RANGE, WeaponProperty.LOADING, WeaponProperty.TWO_HANDED),
            range = "80/320", type = WeaponType.SIMPLE_RANGED),
        Weapon("dart", "飞镖", "Dart", "5cp", "1d4穿刺", "1/4磅",
            listOf(WeaponProperty.FINESSE, WeaponProperty.THROWN, WeaponProperty.RANGE),
            range = "20/60", type = WeaponType.SIMPLE_RANGED),
        Weapon("shortbow", "短弓", "Shortbow", "25gp", "1d6穿刺", "2磅",
            listOf(WeaponProperty.AMMUNITION, WeaponProperty.RANGE, WeaponProperty.TWO_HANDED),
            range = "80/320", type = WeaponType.SIMPLE_RANGED),
        Weapon("sling", "投石索", "Sling", "1sp", "1d4钝击", "—",
            listOf(WeaponProperty.AMMUNITION, WeaponProperty.RANGE),
            range = "30/120", type = WeaponType.SIMPLE_RANGED)
    )

    /**
     * Follows the same argument layout as `simpleWeapons`, with melee entries first and ranged
     * ones after the marker comment. The `type` field, not the position in the list, is what
     * separates melee from ranged entries. Two damage strings break the dice pattern: the
     * blowgun's "1穿刺" has no die, and the net's "—" has no number at all. Only the lance and the
     * net list `SPECIAL`, and each of them carries a `special` text. Some martial entries also
     * repeat the flat properties seen in the simple list, for example the trident has the same
     * thrown range and versatile dice as the spear.
     */
    val martialWeapons = listOf(
        Weapon("battleaxe", "战斧", "Battleaxe", "10gp", "1d8挥砍", "4磅",
            listOf(WeaponProperty.VERSATILE),
            versatileDamage = "1d10", type = WeaponType.MARTIAL_MELEE),
        Weapon("flail", "链枷", "Flail", "10gp", "1d8钝击", "2磅",
            emptyList(), type = WeaponType.MARTIAL_MELEE),
        Weapon("glaive", "长柄刀", "Glaive", "20gp", "1d10挥砍", "6磅",
            listOf(WeaponProperty.HEAVY, WeaponProperty.REACH, WeaponProperty.TWO_HANDED),
            type = WeaponType.MARTIAL_MELEE),
        Weapon("greataxe", "巨斧", "Greataxe", "30gp", "1d12挥砍", "7磅",
            listOf(WeaponProperty.HEAVY, WeaponProperty.TWO_HANDED),
            type = WeaponType.MARTIAL_MELEE),
        Weapon("greatsword", "巨剑", "Greatsword", "50gp", "2d6挥砍", "6磅",
            listOf(WeaponProperty.HEAVY, WeaponProperty.TWO_HANDED),
            type = WeaponType.MARTIAL_MELEE),
        Weapon("halberd", "戟", "Halberd", "20gp", "1d10挥砍", "6磅",
            listOf(WeaponProperty.HEAVY, WeaponProperty.REACH, WeaponProperty.TWO_HANDED),
            type = WeaponType.MARTIAL_MELEE),
        Weapon("lance", "骑枪", "Lance", "10gp", "1d12穿刺", "6磅",
            listOf(WeaponProperty.REACH, WeaponProperty.SPECIAL),
            type = WeaponType.MARTIAL_MELEE,
            special = "使用骑枪在5尺内攻击生物时具有劣势。骑枪需要双手持握，但如果你骑乘坐骑，则可以用一只手持有。"),
        Weapon("longsword", "长剑", "Longsword", "15gp", "1d8挥砍", "3磅",
            listOf(WeaponProperty.VERSATILE),
            versatileDamage = "1d10", type = WeaponType.MARTIAL_MELEE),
        Weapon("maul", "巨锤", "Maul", "10gp", "2d6钝击", "10磅",
            listOf(WeaponProperty.HEAVY, WeaponProperty.TWO_HANDED),
            type = WeaponType.MARTIAL_MELEE),
        Weapon("morningstar", "钉头锤", "Morningstar", "15gp", "1d8穿刺", "4磅",
            emptyList(), type = WeaponType.MARTIAL_MELEE),
        Weapon("pike", "长矛", "Pike", "5gp", "1d10穿刺", "18磅",
            listOf(WeaponProperty.HEAVY, WeaponProperty.REACH, WeaponProperty.TWO_HANDED),
            type = WeaponType.MARTIAL_MELEE),
        Weapon("rapier", "刺剑", "Rapier", "25gp", "1d8穿刺", "2磅",
            listOf(WeaponProperty.FINESSE),
            type = WeaponType.MARTIAL_MELEE),
        Weapon("scimitar", "弯刀", "Scimitar", "25gp", "1d6挥砍", "3磅",
            listOf(WeaponProperty.FINESSE, WeaponProperty.LIGHT),
            type = WeaponType.MARTIAL_MELEE),
        Weapon("shortsword", "短剑", "Shortsword", "10gp", "1d6穿刺", "2磅",
            listOf(WeaponProperty.FINESSE, WeaponProperty.LIGHT),
            type = WeaponType.MARTIAL_MELEE),
        Weapon("trident", "三叉戟", "Trident", "5gp", "1d6穿刺", "4磅",
            listOf(WeaponProperty.THROWN, WeaponProperty.RANGE, WeaponProperty.VERSATILE),
            range = "20/60", versatileDamage = "1d8", type = WeaponType.MARTIAL_MELEE),
        Weapon("war_pick", "战镐", "War Pick", "5gp", "1d8穿刺", "2磅",
            emptyList(), type = WeaponType.MARTIAL_MELEE),
        Weapon("warhammer", "战锤", "Warhammer", "15gp", "1d8钝击", "2磅",
            listOf(WeaponProperty.VERSATILE),
            versatileDamage = "1d10", type = WeaponType.MARTIAL_MELEE),
        Weapon("whip", "鞭子", "Whip", "2gp", "1d4挥砍", "3磅",
            listOf(WeaponProperty.FINESSE, WeaponProperty.REACH),
            type = WeaponType.MARTIAL_MELEE),
        // Ranged
        Weapon("blowgun", "吹箭", "Blowgun", "10gp", "1穿刺", "1磅",
            listOf(WeaponProperty.AMMUNITION, WeaponProperty.RANGE, WeaponProperty.LOADING),
            range = "25/100", type = WeaponType.MARTIAL_RANGED),
        Weapon("hand_crossbow", "手弩", "Hand Crossbow", "75gp", "1d6穿刺", "3磅",
            listOf(WeaponProperty.AMMUNITION, WeaponProperty.RANGE, WeaponProperty.LIGHT, WeaponProperty.LOADING),
            range = "30/120", type = WeaponType.MARTIAL_RANGED),
        Weapon("heavy_crossbow", "重弩", "Heavy Crossbow", "50gp", "1d10穿刺", "18磅",
            listOf(WeaponProperty.AMMUNITION, WeaponProperty.RANGE, WeaponProperty.HEAVY, WeaponProperty.LOADING, WeaponProperty.TWO_HANDED),
            range = "100/400", type = WeaponType.MARTIAL_RANGED),
        Weapon("longbow", "长弓", "Longbow", "50gp", "1d8穿刺", "2磅",
            listOf(WeaponProperty.AMMUNITION, WeaponProperty.RANGE, WeaponProperty.HEAVY, WeaponProperty.TWO_HANDED),
            range = "150/600", type = WeaponType.MARTIAL_RANGED),
        Weapon("net", "网", "Net", "1gp", "—", "3磅",
            listOf(WeaponProperty.SPECIAL, WeaponProperty.THROWN, WeaponProperty.RANGE),
            range = "5/15", type = WeaponType.MARTIAL_RANGED,
            special = "大型或更小的生物被网住时被束缚，直到被释放。网没有生命条，但对网造成5点挥砍伤害(AC10)可以释放被束缚的生物。")
    )

    /**
     * Each entry passes an id, two names, a price, an armor-class string, a nullable number, a
     * flag and a weight, then `type`. The armor-class text takes several forms: a base plus the
     * modifier term for light armor ("11+敏捷调整值"), the same with a "(最高+2)" suffix for medium
     * armor, a bare number for heavy armor, and "+2" for the shield. So a caller cannot read every
     * entry's value with one numeric parse. The nullable number is set only on chain mail (13),
     * splint (15) and plate (15). The flag is true for padded, scale mail, half plate and every
     * heavy entry. The shield is stored here with `ArmorType.SHIELD`.
     */
    val armors = listOf(
        Armor("padded", "填充甲", "Padded Armor", "5gp", "11+敏捷调整值", null, true, "8磅", type = ArmorType.LIGHT),
        Armor("leather", "皮甲", "Leather Armor", "10gp", "11+敏捷调整值", null, false, "10磅", type = ArmorType.LIGHT),
        Armor("studded_leather", "镶钉皮甲", "Studded Leather Armor", "45gp", "12+敏捷调整值", null, false, "13磅", type = ArmorType.LIGHT),
        Armor("hide", "兽皮甲", "Hide Armor", "10gp", "12+敏捷调整值(最高+2)", null, false, "12磅", type = ArmorType.MEDIUM),
        Armor("chain_shirt", "链甲衫", "Chain Shirt", "50gp", "13+敏捷调整值(最高+2)", null, false, "20磅", type = ArmorType.MEDIUM),
        Armor("scale_mail", "鳞甲", "Scale Mail", "50gp", "14+敏捷调整值(最高+2)", null, true, "45磅", type = ArmorType.MEDIUM),
        Armor("breastplate", "胸甲", "Breastplate", "400gp", "14+敏捷调整值(最高+2)", null, false, "20磅", type = ArmorType.MEDIUM),
        Armor("half_plate", "半身板甲", "Half Plate Armor", "750gp", "15+敏捷调整值(最高+2)", null, true, "40磅", type = ArmorType.MEDIUM),
        Armor("ring_mail", "环甲", "Ring Mail", "30gp", "14", null, true, "40磅", type = ArmorType.HEAVY),
        Armor("chain_mail", "链甲", "Chain Mail", "75gp", "16", 13, true, "55磅", type = ArmorType.HEAVY),
        Armor("splint", "条板甲", "Splint Armor", "200gp", "17", 15, true, "60磅", type = ArmorType.HEAVY),
        Armor("plate", "板甲", "Plate Armor", "1500gp", "18", 15, true, "65磅", type = ArmorType.HEAVY),
        Armor("shield", "盾牌", "Shield", "10gp", "+2", null, false, "6磅", type = ArmorType.SHIELD)
    )

    /**
     * Keys such as "burglar" are the lookup ids used by `getStartingPack`, because `EquipmentPack`
     * itself is built without an id. Each pack takes two names, a price and a list of free-text
     * item descriptions. Those descriptions are plain strings, not ids into `tools` or the weapon
     * lists. For example, "盗贼工具" in the burglar pack is unrelated to the `Tool` with id "thieves".
     * Because `mapOf` is used, iteration follows insertion order.
     */
    val startingEquipmentPacks = mapOf(
        "burglar" to EquipmentPack("窃贼包", "Burglar's Pack", "16gp",
            listOf("背包", "一包1,000颗滚珠轴承", "10尺线", "一只铃铛", "5根蜡烛", "一根撬棍", "一把锤子", "10枚岩钉", "一个罩提灯", "两罐灯油", "5天份口粮", "一只火绒盒", "50尺麻绳", "盗贼工具")),
        "diplomat" to EquipmentPack("外交官包", "Diplomat's Pack", "39gp",
            listOf("一个箱子", "两张地图套", "一套精致服装", "一瓶墨水", "一支墨水笔", "一盏灯", "两罐灯油", "五张纸", "一瓶香水", "一瓶密封蜡", "肥皂")),
        "dungeoneer" to EquipmentPack("地城探险者包", "Dungeoneer's Pack", "12gp",
            listOf("背包", "一根撬棍", "一把锤子", "10枚岩钉", "10支火把",
                "一只火绒盒", "10天份口粮", "一个水袋", "50尺麻绳")),
        "entertainer" to EquipmentPack("艺人包", "Entertainer's Pack", "40gp",
            listOf("背包", "一卷铺盖", "两套戏服", "五支蜡烛", "5天份口粮",
                "一个水袋", "一个 disguise kit")),
        "explorer" to EquipmentPack("探险者包", "Explorer's Pack", "10gp",
            listOf("背包", "一卷铺盖", "一套餐具", "一个火绒盒", "10支火把",
                "10天份口粮", "一个水袋", "50尺麻绳")),
        "priest" to EquipmentPack("祭司包", "Priest's Pack", "19gp",
            listOf("背包", "一条毛毯", "10支蜡烛",
                "一只火绒盒", "一个收集盒", "2块熏香", "祭袍", "2天份口粮", "一个水袋")),
        "scholar" to EquipmentPack("学者包", "Scholar's Pack", "40gp",
            listOf("背包", "一本学术书籍", "一瓶墨水", "一支墨水笔", "10张羊皮纸", "一袋沙", "一把小刀"))
    )

    /**
     * Each `Tool` takes an id, two names, a price and a weight. Weight is free text and may be "—"
     * or a fraction such as "1/2磅". The four gaming sets share the "gaming_" id prefix, so a
     * caller can separate them from artisan tools and kits by that prefix.
     */
    val tools = listOf(
        Tool("alchemist", "炼金工具", "Alchemist's Supplies", "50gp", "8磅"),
        Tool("brewer", "酿酒工具", "Brewer's Supplies", "20gp", "9磅"),
        Tool("calligrapher", "书法工具", "Calligrapher's Supplies", "10gp", "5磅"),
        Tool("carpenter", "木匠工具", "Carpenter's Tools", "8gp", "6磅"),
        Tool("cartographer", "制图工具", "Cartographer's Tools", "15gp", "6磅"),
        Tool("cobbler", "鞋匠工具", "Cobbler's Tools", "5gp", "5磅"),
        Tool("cook", "厨师工具", "Cook's Utensils", "1gp", "8磅"),
        Tool("glassblower", "玻璃吹制工具", "Glassblower's Tools", "30gp", "5磅"),
        Tool("jeweler", "珠宝匠工具", "Jeweler's Tools", "25gp", "2磅"),
        Tool("leatherworker", "皮革工工具", "Leatherworker's Tools", "5gp", "5磅"),
        Tool("mason", "石匠工具", "Mason's Tools", "10gp", "8磅"),
        Tool("painter", "画家工具", "Painter's Supplies", "10gp", "5磅"),
        Tool("potter", "陶工工具", "Potter's Tools", "10gp", "3磅"),
        Tool("smith", "铁匠工具", "Smith's Tools", "20gp", "8磅"),
        Tool("tinker", "修补匠工具", "Tinker's Tools", "50gp", "10磅"),
        Tool("weaver", "织布工工具", "Weaver's Tools", "1gp", "5磅"),
        Tool("woodcarver", "木雕工具", "Woodcarver's Tools", "1gp", "5磅"),
        Tool("disguise", "易容工具", "Disguise Kit", "25gp", "3磅"),
        Tool("forgery", "伪造工具", "Forgery Kit", "15gp", "5磅"),
        Tool("herbalism", "草药工具", "Herbalism Kit", "5gp", "3磅"),
        Tool("navigator", "导航工具", "Navigator's Tools", "25gp", "2磅"),
        Tool("poisoner", "制毒工具", "Poisoner's Kit", "50gp", "2磅"),
        Tool("thieves", "盗贼工具", "Thieves' Tools", "25gp", "1磅"),
        Tool("gaming_dice", "骰子", "Dice Set", "1sp", "—"),
        Tool("gaming_dragonchess", "龙棋", "Dragonchess Set", "1gp", "1/2磅"),
        Tool("gaming_cards", "扑克牌", "Playing Card Set", "5sp", "—"),
        Tool("gaming_three_dragon_ante", "三龙牌", "Three-Dragon Ante Set", "1gp", "—")
    )

    /**
     * Instruments reuse `Tool` but are kept apart from `tools`. Ids are only shown to be distinct
     * within each list, so a caller that merges the two lists should check for clashes.
     */
    val instruments = listOf(
        Tool("bagpipes", "风笛", "Bagpipes", "30gp", "6磅"),
        Tool("drum", "鼓", "Drum", "6gp", "3磅"),
        Tool("dulcimer", "洋琴", "Dulcimer", "25gp", "10磅"),
        Tool("flute", "长笛", "Flute", "2gp", "1磅"),
        Tool("lute", "琵琶", "Lute", "35gp", "2磅"),
        Tool("lyre", "里拉琴", "Lyre", "30gp", "2磅"),
        Tool("horn", "号角", "Horn", "3gp", "2磅"),
        Tool("pan_flute", "排箫", "Pan Flute", "12gp", "2磅"),
        Tool("shawm", "双簧管", "Shawm", "2gp", "1磅"),
        Tool("viol", "提琴", "Viol", "30gp", "1磅")
    )

    /**
     * This must stay declared after both lists, because an object's property initializers run top
     * to bottom, and moving it earlier would concatenate lists that have not been set yet. `+`
     * builds a new list with all simple weapons before all martial ones.
     */
    val allWeapons: List<Weapon> = simpleWeapons + martialWeapons
    /**
     * This is the same list instance as `armors`, shield included, so `getArmorById("shield")`
     * finds it.
     */
    val allArmors: List<Armor> = armors

    /**
     * This is a linear scan with exact, case-sensitive matching that returns the first hit in list
     * order, or null for an unknown or empty id. For example, "longsword" is found after all 14
     * simple entries and the 7 martial entries before it.
     */
    fun getWeaponById(id: String): Weapon? = allWeapons.find { it.id == id }
    /**
     * Scans `allArmors` the same way and returns null when nothing matches.
     */
    fun getArmorById(id: String): Armor? = allArmors.find { it.id == id }

    /**
     * Each call filters again and returns a new list. None of these three helpers ever returns the
     * shield, because its type is `SHIELD`.
     */
    fun getLightArmors(): List<Armor> = armors.filter { it.type == ArmorType.LIGHT }
    /**
     * For the data above this yields five entries: hide, chain shirt, scale mail, breastplate and
     * half plate.
     */
    fun getMediumArmors(): List<Armor> = armors.filter { it.type == ArmorType.MEDIUM }
    /**
     * This includes ring mail, the one heavy entry whose nullable number is null.
     */
    fun getHeavyArmors(): List<Armor> = armors.filter { it.type == ArmorType.HEAVY }

    /**
     * This is a plain map lookup on the key. It returns null for any id not among the seven keys
     * above, including the English or Chinese display names.
     */
    fun getStartingPack(id: String): EquipmentPack? = startingEquipmentPacks[id]
}

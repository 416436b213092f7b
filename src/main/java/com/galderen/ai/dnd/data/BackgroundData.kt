/*
 * Holds a fixed catalogue of twelve character backgrounds as Chinese-language game data and offers
 * read-only lookups over it. Each background is a named value built once when the object
 * initializes. allBackgrounds gathers them into one ordered list on first access, and both lookup
 * functions scan that list front to back, returning the first hit or null. getRecommendedClasses
 * never reads the catalogue and keys its own table on the same id strings, so an id has to be
 * spelled identically in both places.
 */
package com.galderen.ai.dnd.data

/**
 * Kotlin object, so there is one shared instance and its properties initialize in declaration
 * order on first use. Adding a background takes three steps. Declare a value, add it to
 * allBackgrounds so the lookups can find it, and add an id branch to getRecommendedClasses.
 * Without that branch the id falls through to the default recommendations.
 */
object BackgroundData {

    /**
     * id is the key that the lookups and the recommendation table match exactly. name is the
     * Chinese display name, and nameEn is the English one, matched without regard to case.
     * skillProficiencies holds camelCase skill keys, while toolProficiencies and equipment are
     * free text. languages is a count, here 2, not a list. Every background here has two skill
     * keys and six entries in each of personalityTraits, ideals, bonds and flaws. Starting money
     * exists only as text inside the last equipment string, here 15gp.
     */
    val acolyte = Background(
        id = "acolyte",
        name = "侍僧",
        nameEn = "Acolyte",
        description = "你在寺庙中度过了年华，学习宗教传统和仪式。你对神圣的知识有着深刻的理解。",
        skillProficiencies = listOf("insight", "religion"),
        toolProficiencies = emptyList(),
        languages = 2,
        equipment = listOf(
            "圣徽(一件由你选择的)",
            "祈祷书或祈祷轮",
            "5根熏香",
            "祭袍",
            "普通衣物",
            "一个装有15gp的皮带 pouch"
        ),
        feature = BackgroundFeature(
            name = "神殿施惠者",
            description = "你和那些分享你信仰的人可以在神庙中获得免费的医疗和护理。神庙的神职人员会为你(和你的同伴)提供简单的庇护所和食物，但不承担任何风险。"
        ),
        personalityTraits = listOf(
            "我崇拜某位特定的英雄，并且始终引用那位英雄的事迹和行为。",
            "我能从容找到任何教派的共通点，并强调这些共同点以促进和谐。",
            "我把信仰视为一场永无止境的旅程，寻求学习其中那些深奥的教义。",
            "我的虔诚有时会让我对其他信仰盲目信任。",
            "我 Trust我的宗教高于一切。",
            "我喜欢用古老的谚语和警句来解释事情。"
        ),
        ideals = listOf(
            "传统。古老的传统和典礼必须被保存和传承。(守序)",
            "仁慈。无论他人的信仰如何，都应受到仁慈和宽容的对待。(善良)",
            "改变。我们必须帮助推动那些能造福所有人的改变。(混乱)",
            "力量。只有强有力的信念才能在这个危险的世界中保护我们。(守序)",
            "信仰。我选择相信我的神会指引我的行动。我相信如果我努力尝试，一切事情最终都会变好。(守序)",
            "抱负。我寻求获得一个在教会中的高位。"
        ),
        bonds = listOf(
            "我愿意为我神殿献出生命。",
            "总有一天我会向那些摧毁了我的神殿的邪教徒复仇。",
            "我欠那位在我无家可归时收留我的牧师一条命。",
            "我拥有的一切都属于教会。",
            "我会不惜一切代价保护一部古老的圣书。",
            "我想用我的余生来偿还欠教会的债务。"
        ),
        flaws = listOf(
            "我会评判他人过于苛刻，对自己则太过仁慈。",
            "我对我的神殿的敌人抱有毫无道理的仇恨。",
            "我对我的信仰过于狂热。",
            "我对教条和礼仪有着僵化的坚持。",
            "我太相信那些看似虔诚的人。",
            "我总是把钱财捐给神殿，尽管我自己也需要它们。"
        )
    )

    /**
     * languages is 0 here, so this background adds no language count. The disguise kit appears
     * both as a tool proficiency and as an equipment line. They are two separate strings with
     * nothing linking them. Ideals carry their alignment as a parenthesized suffix inside the
     * text. The last ideal here has no suffix, so anything reading the tag has to allow for it
     * being absent.
     */
    val charlatan = Background(
        id = "charlatan",
        name = "骗子",
        nameEn = "Charlatan",
        description = "你擅长欺骗和诈骗，能够通过伪造和谎言谋生。你有一张能说会道的嘴和一双灵活的手。",
        skillProficiencies = listOf("deception", "sleightOfHand"),
        toolProficiencies = listOf("易容工具", "伪造工具"),
        languages = 0,
        equipment = listOf(
            "一套精致服装",
            "易容工具",
            "权臣印章等让你看起来权威的道具",
            "一个装有15gp的皮带 pouch"
        ),
        feature = BackgroundFeature(
            name = "虚假身份",
            description = "你创造了一个详尽的虚假身份，包括证件、关系、衣着和头衔。一旦这个身份被识破，你就不能再使用它。你可以花费7天时间和25gp来制作一个新的虚假身份。"
        ),
        personalityTraits = listOf(
            "我总是对陌生人表现出友好和热情。",
            "我问的问题可能比应该问的要多。",
            "我喜欢在人群中保持低调。",
            "我总是有一些小聪明。",
            "我无法抗拒在适当的时候来一个双关语或开玩笑。",
            "我愿意为了钱做任何事情。"
        ),
        ideals = listOf(
            "独立。我是一匹独行的狼。(混乱)",
            "公平。我不会专门挑穷人下手。(守序)",
            "慈善。我会把一部分收入分给真正需要的人。(善良)",
            "创造力。我从不两次使用相同的骗局。(混乱)",
            "友谊。物质财富来来去去，但朋友是永远的。(善良)",
            "野心。总有一天我会骗到那个让我念念不忘的大目标。"
        ),
        bonds = listOf(
            "我试图逃避我欺骗过的人，而他们现在想要我的命。",
            "我欠黑帮老大一条命，我必须还他。",
            "我把我所有的骗局所得都寄回给我的家人。",
            "我深深地爱上了一个我几乎不认识的人。",
            "我对一个曾经欺骗过我的骗子有着强烈的怨恨。",
            "我因犯下严重的罪行而逃亡。"
        ),
        flaws = listOf(
            "我无法抗拒欺骗一个傲慢或有权势的人。",
            "我太贪婪了，不能放过任何快速赚钱的机会。",
            "我难以信任别人。",
            "我很容易感到无聊，这让我的生活陷入混乱。",
            "我的傲慢往往会让我陷入困境。",
            "我无法抗拒美女/帅哥的魅力。"
        )
    )

    /**
     * Shares the skill key deception with charlatan and stealth with urchin. Skills are plain
     * strings, so overlaps between backgrounds are stored as repeated text rather than shared
     * entries. Every ideal in this background ends with an alignment suffix.
     */
    val criminal = Background(
        id = "criminal",
        name = "罪犯",
        nameEn = "Criminal",
        description = "你有着犯罪的过去，接触过地下世界。你保持着与犯罪圈子的联系，并且了解相关的密语和习俗。",
        skillProficiencies = listOf("deception", "stealth"),
        toolProficiencies = listOf("一种游戏套具", "盗贼工具"),
        languages = 0,
        equipment = listOf(
            "一根撬棍",
            "普通衣物",
            "一条带有独特标识的头巾",
            "一个装有15gp的皮带 pouch"
        ),
        feature = BackgroundFeature(
            name = "罪犯联络",
            description = "你与地下世界保持着联络，可以联系到那些从事非法交易的组织。你可以获得非法商品、情报、犯罪工作和赃物买家。"
        ),
        personalityTraits = listOf(
            "我总是有计划应对任何情况。",
            "我对那些不认识的人保持警惕。",
            "我喜欢在说话前仔细考虑我的回答。",
            "我总是在寻找简单的赚钱方式。",
            "我有对冒险的热爱。",
            "我对那些帮助过我的人保持忠诚。"
        ),
        ideals = listOf(
            "荣誉。我不偷其他罪犯的东西。(守序)",
            "自由。锁链是用来打破的，就像那些创造它们的人一样。(混乱)",
            "慈善。我从富人那里偷东西来帮助穷人。(善良)",
            "贪婪。我会不择手段地获取财富。(邪恶)",
            "友谊。在地下世界里，那些帮助过你的人才是唯一可以信任的人。(混乱)",
            "救赎。我有一个沉重的过去，我正在努力弥补我的错误。(善良)"
        ),
        bonds = listOf(
            "我试图向陷害我入狱的人复仇。",
            "我欠黑帮老大一条命，我将为他做任何事情。",
            "我的犯罪搭档是我最亲密的朋友。",
            "我希望有一天能成为地下世界的领袖。",
            "我犯下的一个错误导致了一个无辜的人死亡。",
            "我把我所有的非法所得都寄给我的家人。"
        ),
        flaws = listOf(
            "当事情变得艰难时，我的第一反应是逃跑。",
            "我总是计划最坏的情况。",
            "我对法律有一种根深蒂固的蔑视。",
            "我的贪婪往往会让我陷入麻烦。",
            "我无法信任任何掌权者。",
            "我对那些比我有钱的人怀有嫉妒之心。"
        )
    )

    /**
     * One tool entry names a category, 一种乐器, rather than a specific tool, and the first equipment
     * line is likewise a choice. The data stores only that wording and no chosen value.
     */
    val entertainer = Background(
        id = "entertainer",
        name = "艺人",
        nameEn = "Entertainer",
        description = "你以娱乐为生，通过表演取悦观众。你在聚光灯下茁壮成长，喜欢成为注意力的中心。",
        skillProficiencies = listOf("acrobatics", "performance"),
        toolProficiencies = listOf("易容工具", "一种乐器"),
        languages = 0,
        equipment = listOf(
            "一件你选择的乐器",
            "粉丝送给你的礼物",
            "一件戏服",
            "一个装有15gp的皮带 pouch"
        ),
        feature = BackgroundFeature(
            name = "大众欢迎",
            description = "无论你在哪里表演，都可以找到免费的食宿。只要你在当地的表演场所演出，人们就会认出你，并以友善的态度对待你。"
        ),
        personalityTraits = listOf(
            "我知道一个关于每个主题的故事。",
            "每当有安静的时刻，我就会唱歌。",
            "我对可爱的人或动物没有抵抗力。",
            "无论走到哪里，我都像一个表演者。",
            "我喜欢用夸张的语调讲述我的冒险经历。",
            "我只有在成为注意力的中心时才感到自在。"
        ),
        ideals = listOf(
            "美丽。当我表演时，我让这个世界变得比我来时更美好。(善良)",
            "传统。故事、传说和歌曲必须被保存下来，以便后代能够从中受益。(守序)",
            "创造。世界上需要新的故事、行为和歌曲。(混乱)",
            "贪婪。我只为了金钱和名声而表演。(邪恶)",
            "人民。我喜欢看到别人脸上因为我而露出微笑。(善良)",
            "诚实。艺术应该反映灵魂，不管别人怎么想。"
        ),
        bonds = listOf(
            "我的乐器是我最有价值的财产，它承载着难忘的回忆。",
            "有人偷走了我的珍贵乐器，总有一天我会找回来。",
            "我想成为有史以来最伟大的表演者。",
            "我深深地爱着我的一位同伴。",
            "我欠一位把我从街头救出来的导师一条命。",
            "我为了逃离过去而旅行。"
        ),
        flaws = listOf(
            "我会为了一个好的故事而做任何事情，不管有多危险。",
            "我无法抗拒陌生人的调情。",
            "我有酗酒的问题。",
            "我总是忍不住要说最后一个词。",
            "我讨厌被批评。",
            "我会为了获得关注而做任何事。"
        )
    )

    /**
     * The id is snake_case, 'folk_hero', while the property name is camelCase. getBackgroundById
     * therefore needs 'folk_hero', and 'folkHero' returns null. The pouch holds 10gp, written
     * inside the last equipment string.
     */
    val folkHero = Background(
        id = "folk_hero",
        name = "平民英雄",
        nameEn = "Folk Hero",
        description = "你来自卑微的背景，但你做了某件英勇的事，赢得了当地人民的尊重。你与劳动人民有深厚的联系。",
        skillProficiencies = listOf("animalHandling", "survival"),
        toolProficiencies = listOf("一种 artisan 工具", "载具(陆地)"),
        languages = 0,
        equipment = listOf(
            "一套 artisan 工具(你选择的)",
            "一把铲子",
            "一个铁锅",
            "普通衣物",
            "一个装有10gp的皮带 pouch"
        ),
        feature = BackgroundFeature(
            name = "乡村共情",
            description = "由于你来自平民阶层，你可以很容易地在普通人中找到栖身之所。除非有理由怀疑你，否则他们会在可能的情况下为你提供食物和帮助。"
        ),
        personalityTraits = listOf(
            "我评判人们是根据他们的行动，而不是言语。",
            "如果有人需要帮助，我从不犹豫伸出援手。",
            "当我下定决心做某事时，我绝不会放弃。",
            "我对那些试图指挥我的人有一种天然的抵触。",
            "我喜欢在劳累的一天后喝一杯好酒。",
            "我为自己的文化根源感到自豪。"
        ),
        ideals = listOf(
            "尊重。人们应该得到有尊严和尊重的对待。(善良)",
            "公平。没有人应该得到优待或受到不公平的惩罚。(守序)",
            "自由。暴君的锁链必须被打破，让所有人都能自由。(混乱)",
            "力量。如果我有力量，我有责任去使用它帮助那些没有力量的人。(善良)",
            "真诚。没有虚伪或欺骗的余地。(守序)",
            "命运。没有什么能阻止我实现我的命运。"
        ),
        bonds = listOf(
            "我有一个保护我家乡社区的家庭。",
            "我工作的农田被一位邪恶的男爵夺走了，我寻求归还它。",
            "一个无辜的人因为我的错误而入狱。",
            "我的工具象征着我过去的生活，我随身携带它们。",
            "我保护着那些无法保护自己的人。",
            "我希望我的名字能被传唱数百年。"
        ),
        flaws = listOf(
            "那些开始指挥我的人会让我非常恼火。",
            "我对自己要求太苛刻了。",
            "我对那些来自上流社会的人有偏见。",
            "我很难相信别人。",
            "我太容易相信别人了。",
            "我对自己过去的失败耿耿于怀。"
        )
    )

    /**
     * languages is 1, and there is a single tool entry. The id 'guild_artisan' is also the key
     * that getRecommendedClasses switches on. getBackgroundByName finds this value by '公会工匠' or by
     * 'guild artisan' in any letter case, but not by its id.
     */
    val guildArtisan = Background(
        id = "guild_artisan",
        name = "公会工匠",
        nameEn = "Guild Artisan",
        description = "你是一个工匠行会的成员，学习了一种手艺并建立了自己的地位。你在这个手艺方面有专业知识，并且与行会有联系。",
        skillProficiencies = listOf("insight", "persuasion"),
        toolProficiencies = listOf("一种 artisan 工具"),
        languages = 1,
        equipment = listOf(
            "一套 artisan 工具(你选择的)",
            "一封来自行会的介绍信",
            "旅行者衣物",
            "一个装有15gp的皮带 pouch"
        ),
        feature = BackgroundFeature(
            name = "行会成员",
            description = "你的行会成员会为你(和你的同伴)提供食宿和简单的帮助。行会可以在合适的地方为你安排与政治、商业或犯罪领袖的会面。"
        ),
        personalityTraits = listOf(
            "我相信任何值得做的事情都值得做好。",
            "我是一个天生的导师，喜欢教别人我的手艺。",
            "我是一个完美主义者，对细节非常执着。",
            "我对行会极其忠诚。",
            "我对我的工作感到非常自豪。",
            "我总是寻找改进我的技术的方法。"
        ),
        ideals = listOf(
            "社区。我们都是人民的一部分，必须互相帮助。(善良)",
            "慷慨。我的才能应该被分享，而不是被囤积。(善良)",
            "自由。每个人都应该自由地追求他们的手艺。(混乱)",
            "贪婪。我只关心获取财富和地位。(邪恶)",
            "人民。我致力于维护行会和它的人民。(守序)",
            "抱负。总有一天我会创造出一件杰作，让我名垂青史。"
        ),
        bonds = listOf(
            "行会是我真正归属的地方。",
            "我欠我的师傅一条命，我打算偿还。",
            "我希望有一天能拥有自己的工坊。",
            "我对我的工作充满热情。",
            "我欠下了一笔巨大的债务。",
            "我会不惜一切保护我的行会免受伤害。"
        ),
        flaws = listOf(
            "我会不遗余力地获取稀有材料或新的设计。",
            "我对自己的手艺过于自豪，以至于无法接受批评。",
            "我对我的行会中的竞争对手怀有嫉妒之心。",
            "我对我的技能有一种夸大的认识。",
            "我很容易分心。",
            "我对自己的工作过于挑剔。"
        )
    )

    /**
     * The last equipment line gives 5gp, the lowest amount here; the others say 10, 15 or 25.
     * Several ideals end with (任何) or (中立). Alignment suffixes are therefore not limited to the
     * lawful, chaotic, good and evil words.
     */
    val hermit = Background(
        id = "hermit",
        name = "隐士",
        nameEn = "Hermit",
        description = "你在与世隔绝的环境中度过了很长时间，无论是隐居在圣地还是在私人居所。你的孤独给了你独特的视角和内心的宁静。",
        skillProficiencies = listOf("medicine", "religion"),
        toolProficiencies = listOf("草药工具"),
        languages = 1,
        equipment = listOf(
            "一卷卷轴箱，里面塞满了你过去几年的研究和祈祷笔记",
            "一条冬被",
            "一套普通衣物",
            "一套草药工具",
            "一个装有5gp的皮带 pouch"
        ),
        feature = BackgroundFeature(
            name = "发现",
            description = "你的孤独让你对宇宙有了独特的发现。这个发现的性质由你和DM决定。它可能是一个关于宇宙、历史或神话的重要真相，也可能是一个只有你知道的秘密。"
        ),
        personalityTraits = listOf(
            "我已经孤立了太久，以至于我在社交场合常常显得尴尬。",
            "我经常陷入沉思和沉思，忽略了我周围的环境。",
            "我对世界如何运作有一种深刻的理解。",
            "我有一种神秘的气质。",
            "我是一个非常私人的、甚至可以说是秘密的人。",
            "我经常用比喻和寓言说话。"
        ),
        ideals = listOf(
            "知识。通往权力和自我完善的道路在于知识。(中立)",
            "精神。精神觉醒比物质财富更有价值。(任何)",
            "超然。必须与情感保持距离，才能看清事物的本质。(守序)",
            "力量。知识和理解是通往真正力量的道路。(任何)",
            "真实。隐藏的知识必须被揭露。(混乱)",
            "命运。没有什么能阻止我实现我的命运。"
        ),
        bonds = listOf(
            "没有什么比我的隐居更重要。",
            "我欠那位收留我的社区一份恩情。",
            "我对我发现的知识负有责任。",
            "我寻求与世界分享我的发现。",
            "我对我所发现的真相着迷。",
            "我渴望找到其他人分享我的理解。"
        ),
        flaws = listOf(
            "我现在讨厌我曾经隐居的生活方式。",
            "我对我的发现过于着迷，以至于忽略了其他一切。",
            "我不喜欢与外人分享我的秘密。",
            "我很难与那些不理解我观点的人建立联系。",
            "我有一种优越感。",
            "我把太多时间花在思考上，而不是行动上。"
        )
    )

    /**
     * Carries the largest pouch amount, 25gp. Every ideal ends with an alignment suffix, including
     * the last one, which some other backgrounds leave bare.
     */
    val noble = Background(
        id = "noble",
        name = "贵族",
        nameEn = "Noble",
        description = "你出身高贵，理解财富、权力和特权。你受过良好教育，习惯了高标准的礼仪和礼貌。",
        skillProficiencies = listOf("history", "persuasion"),
        toolProficiencies = listOf("一种游戏套具"),
        languages = 1,
        equipment = listOf(
            "一套精美衣物",
            "一枚印章戒指",
            "一卷系谱卷轴",
            "一个装有25gp的皮带 pouch"
        ),
        feature = BackgroundFeature(
            name = "权臣欢迎",
            description = "由于你的贵族出身，人们倾向于对你表示好感。你被欢迎参加高社会聚会，人们会假设你有权在任何地方出现。"
        ),
        personalityTraits = listOf(
            "我有一大堆礼貌的用语，我毫不犹豫地使用它们。",
            "我受过良好的教育，喜欢展示我的知识。",
            "我很清楚自己在社会中的地位，并确保其他人也知道。",
            "我对那些出身低微但试图冒充贵族的人有一种自然的厌恶。",
            "我有一种傲慢的态度。",
            "我为我的家族历史和传统感到自豪。"
        ),
        ideals = listOf(
            "尊重。地位必须有相应的责任。(善良)",
            "责任。我必须保护那些保护我的人。(守序)",
            "独立。我必须证明我可以照顾好自己，不需要家族的帮助。(混乱)",
            "权力。如果我能够获得更多的权力，我可以用它来帮助我的人民。(守序)",
            "家族。家族的血统必须被维护。(任何)",
            "贵族义务。我们这些出身高贵的人有义务帮助那些没有那么幸运的人。(善良)"
        ),
        bonds = listOf(
            "我将不惜一切代价保护我的家族荣誉。",
            "我家族的庄园是我最珍贵的财产。",
            "我欠我的家族很多，我打算偿还。",
            "我寻求恢复我家族的荣耀。",
            "我深深地关心我的家人，尽管他们可能让我烦恼。",
            "我希望有一天能够领导我的家族。"
        ),
        flaws = listOf(
            "我对那些出身低微的人有秘密的蔑视。",
            "我过于信任那些奉承我的人。",
            "我为我的家族过去的一些行为感到羞愧。",
            "我有一种优越感，这让其他人感到不快。",
            "我太在意维持我的形象了。",
            "我很容易相信别人，因为我期望别人以同样的礼貌对待我。"
        )
    )

    /**
     * Like acolyte, it has an empty toolProficiencies list and a language count of 2. These two
     * are the only backgrounds with a count of 2.
     */
    val sage = Background(
        id = "sage",
        name = "智者",
        nameEn = "Sage",
        description = "你花了很多年时间学习宇宙的秘密。你的学识涵盖了广泛的主题，你在学术研究方面有经验。",
        skillProficiencies = listOf("arcana", "history"),
        toolProficiencies = emptyList(),
        languages = 2,
        equipment = listOf(
            "一瓶黑色墨水",
            "一支墨水笔",
            "一封皱巴巴的来自一位已故同事的信，信中提出了一个你至今未能解答的问题",
            "一套普通衣物",
            "一个装有10gp的皮带 pouch"
        ),
        feature = BackgroundFeature(
            name = "研究者",
            description = "当你试图回忆或识别一个历史、传说或奥秘的信息时，如果该信息被记录在某个可以接触到的资料来源中(如图书馆、圣所或学者那里)，你通常知道在哪里可以找到它。"
        ),
        personalityTraits = listOf(
            "我习惯用学术术语说话，别人经常难以理解我。",
            "我对特定主题有百科全书般的知识。",
            "我喜欢解决谜题和谜团。",
            "我倾向于把一切都写下来以备将来参考。",
            "我对未知的事物有一种永不满足的好奇心。",
            "我更喜欢书籍而不是人。"
        ),
        ideals = listOf(
            "知识。追求知识本身就是目的。(中立)",
            "发现。未知的事物必须被探索和记录。(混乱)",
            "力量。知识是通往力量的道路。(邪恶)",
            "教育。必须向所有人提供教育。(善良)",
            "真理。必须揭示真相，不管人们是否愿意听到。(守序)",
            "自我完善。知识的积累将带来更好的自我。"
        ),
        bonds = listOf(
            "我欠我的导师一条命，我愿意做任何事来偿还。",
            "我有一个需要完成的巨大研究项目。",
            "我 sell我的灵魂以换取知识，我打算把它赎回来。",
            "我有一个我尚未解答的问题。",
            "我拥有其他人会杀死的知识。",
            "我渴望找到一本失落已久的传说中的书籍。"
        ),
        flaws = listOf(
            "我对危险的追求往往会让我陷入麻烦。",
            "我过度相信逻辑，忽视了我的直觉。",
            "我会为了获取新知识而做任何事情。",
            "我无法抗拒炫耀我的知识。",
            "我忽视了我的人际关系，专注于我的研究。",
            "我过度分析简单的决定。"
        )
    )

    /**
     * Skill keys are athletics and perception, and athletics is also used by soldier. The feature
     * is only a name and a description passed to BackgroundFeature, with no numbers or rule data
     * beside them.
     */
    val sailor = Background(
        id = "sailor",
        name = "水手",
        nameEn = "Sailor",
        description = "你在海上度过了你的岁月，无论是作为商船水手、海军水手还是海盗。你习惯于海上的严酷生活和船上工作的要求。",
        skillProficiencies = listOf("athletics", "perception"),
        toolProficiencies = listOf("导航工具", "载具(水上)"),
        languages = 0,
        equipment = listOf(
            "一根棍棒(或钝剑)",
            "一根50尺的丝线",
            "一只幸运符",
            "普通衣物",
            "一个装有10gp的皮带 pouch"
        ),
        feature = BackgroundFeature(
            name = "船舶通道",
            description = "当你需要时，你可以获得任何你不讨厌的船舶的免费通行。你不能选择特定的船舶，它们只是带你去你想去的地方。"
        ),
        personalityTraits = listOf(
            "我的朋友知道他们可以依靠我，无论发生什么。",
            "我努力工作，这样我才能努力玩。",
            "我喜欢在港口的酒馆里讲我航海的故事。",
            "我对船舶和海洋有着深厚的爱。",
            "我不喜欢被束缚在陆地上。",
            "我有一种粗鲁的幽默感。"
        ),
        ideals = listOf(
            "尊重。船舶是由相互尊重的船员组成的。(善良)",
            "公平。我们都做我们应该做的工作，这样我们才能回家。(守序)",
            "自由。海洋是自由的，所有人都可以航行。(混乱)",
            "主人。我指挥，其他人服从。(邪恶)",
            "人民。我在船上结交的朋友是我真正关心的。(善良)",
            "抱负。总有一天我会拥有我自己的船。"
        ),
        bonds = listOf(
            "我忠诚于我的船长，无论发生什么。",
            "船舶是我唯一真正的家。",
            "我欠一位救了我命的船员一条命。",
            "我渴望向一位背叛过我的前船长复仇。",
            "我珍视我航行中获得的纪念品。",
            "我希望有一天能退休，在岸边买一套房子。"
        ),
        flaws = listOf(
            "我遵守船上的规矩，即使陆地上的法律不同。",
            "我会为了钱做任何事情。",
            "我的骄傲经常让我陷入麻烦。",
            "我一旦开始战斗就很难停下来。",
            "我很难对美女/帅哥说不。",
            "我有一种对赌博的瘾。"
        )
    )

    /**
     * Its tool strings repeat entries used elsewhere. 一种游戏套具 also appears for criminal and noble,
     * and 载具(陆地) for folkHero. Any comparison by text treats them as the same tool only while the
     * wording stays identical.
     */
    val soldier = Background(
        id = "soldier",
        name = "士兵",
        nameEn = "Soldier",
        description = "你在军队中服役，学会了战斗和战术的基础知识。你经历过战争的严酷，理解纪律和团队合作的重要性。",
        skillProficiencies = listOf("athletics", "intimidation"),
        toolProficiencies = listOf("一种游戏套具", "载具(陆地)"),
        languages = 0,
        equipment = listOf(
            "一个表示你军衔的徽章",
            "一个从倒下的敌人那里缴获的战利品",
            "一套骨制骰子或扑克牌",
            "普通衣物",
            "一个装有10gp的皮带 pouch"
        ),
        feature = BackgroundFeature(
            name = "军阶",
            description = "由于你的军阶，士兵和士兵组织会对你表示尊重。你可以在友好的军事营地获得简单的食宿和援助。"
        ),
        personalityTraits = listOf(
            "我总是在评估任何威胁。",
            "我有一种刻板的纪律感。",
            "我不怕为了正确的理由而战斗。",
            "我喜欢谈论我的军事经历。",
            "我能在压力下保持冷静。",
            "我对那些没有经历过战争的人有一种自然的蔑视。"
        ),
        ideals = listOf(
            "更大的利益。我们的荣誉就是服从，为了更大的利益而战斗。(守序)",
            "责任。保护那些不能保护自己的人是我的责任。(善良)",
            "独立。当来自上级的命令变得愚蠢时，愚蠢就是犯罪。(混乱)",
            "力量。在战争中，强者生存，弱者死亡。(邪恶)",
            "现场体验。所有的理论都是纸上谈兵，直到你在战斗中检验它。(混乱)",
            "国家。我的城市、国家或民族就是一切。"
        ),
        bonds = listOf(
            "我会永远为那些与我并肩作战的士兵们挺身而出。",
            "我对我服役的军团有一种荣誉感。",
            "我欠我前指挥官一条命。",
            "我回到文明世界是为了寻找我的爱。",
            "有人背叛了我的单位，我会找到他们。",
            "我永远不会忘记在战斗中失去的同志们。"
        ),
        flaws = listOf(
            "敌人被俘后的残忍表现让我感到不安。",
            "我几乎从不放弃。",
            "我对权威有一种根深蒂固的不尊重。",
            "我说话太直接，经常冒犯别人。",
            "我无法放下战争。",
            "我对平民有一种轻蔑的态度。"
        )
    )

    /**
     * Last in allBackgrounds, so both lookups check it last. The skill key sleightOfHand uses the
     * same camelCase spelling as charlatan's.
     */
    val urchin = Background(
        id = "urchin",
        name = "流浪儿",
        nameEn = "Urchin",
        description = "你在街头长大，在城市的阴影中生存。你学会了如何靠智慧和小偷小摸生存，建立了与其他街头孩子的联系。",
        skillProficiencies = listOf("sleightOfHand", "stealth"),
        toolProficiencies = listOf("易容工具", "盗贼工具"),
        languages = 0,
        equipment = listOf(
            "一把小刀",
            "一张你童年家园的地图",
            "一只宠物老鼠",
            "一件你父母给你的纪念品",
            "一套普通衣物",
            "一个装有10gp的皮带 pouch"
        ),
        feature = BackgroundFeature(
            name = "城市秘密",
            description = "你了解城市的秘密通道和信使路线，可以快速在城市中穿行而不被发现。你可以找到其他人会错过的藏身之处。"
        ),
        personalityTraits = listOf(
            "我口袋里藏着从别人那里偷来的小饰品。",
            "我不断问问题。",
            "我喜欢挤在狭小的地方，在那里其他人都找不到我。",
            "我睡觉时睁着一只眼睛。",
            "我可怜那些不知道如何照顾自己的人。",
            "我有一种粗俗的幽默感。"
        ),
        ideals = listOf(
            "尊重。那些统治街道的人统治着一切。(混乱)",
            "分享。我必须把我得到的东西分享给那些帮助我生存的人。(善良)",
            "偷窃。吃得起饭的人就有东西可以被偷。(混乱)",
            "奋斗。我必须努力工作，以确保我永远不会再回到街头。(任何)",
            "报复。我将向那些富裕和有权势的人展示街头生活的艰辛。(邪恶)",
            "人民。我在街头结交的朋友是我永远不会放弃的。(善良)"
        ),
        bonds = listOf(
            "我的城镇是我的家，我会保护它。",
            "我资助了一个孤儿院，以防止其他孩子遭受我所经历的苦难。",
            "我欠帮派老大一条命，他收留了我。",
            "我对我街头的朋友们有一种强烈的忠诚。",
            "我梦想着购买我童年时失去的那栋房子。",
            "一位贵族冤枉了我，我会让他们付出代价。"
        ),
        flaws = listOf(
            "如果钱不是钉死的，我就会偷它。",
            "我对那些轻易得到东西的人怀有怨恨。",
            "我很难信任任何人。",
            "我会为了获得一点优势而背叛我的朋友。",
            "我对城市的了解比对人性的了解要多。",
            "我会为了钱做任何肮脏的工作。"
        )
    )

    /**
     * Scans allBackgrounds and compares id with ==, so the match is exact and case-sensitive. Ids
     * here are distinct, so at most one entry can match. An unknown or empty id yields null.
     * Example: 'sage' returns the sage value, while 'Sage' returns null.
     */
    fun getBackgroundById(id: String): Background? {
        return allBackgrounds.find { it.id == id }
    }

    /**
     * Accepts either display name. The Chinese name must match exactly, and the English name is
     * compared ignoring case. find stops at the first entry, in allBackgrounds order, that passes
     * either test. Example: 'folk hero' equals 'Folk Hero' ignoring case and returns folkHero, and
     * '平民英雄' matches name. 'folk_hero' matches neither and gives null, because ids are not
     * consulted here.
     */
    fun getBackgroundByName(name: String): Background? {
        return allBackgrounds.find { it.name == name || it.nameEn.equals(name, ignoreCase = true) }
    }

    /**
     * Returns suggested class display names for a background id from a fixed table, independent of
     * allBackgrounds. Each of the twelve known ids maps to four Chinese class names. Any other
     * string, including an empty one, reaches else and gets three. Example: 'hermit' gives four
     * names starting with 德鲁伊. 'Hermit' differs in case, misses every branch and gets the
     * three-name default.
     */
    fun getRecommendedClasses(backgroundId: String): List<String> {
        // when compares the argument with each string constant for equality, top to bottom. These
        // keys must be kept in step with the id fields above, because no lookup ties them
        // together. listOf builds a new read-only list on each call.
        return when (backgroundId) {
            "acolyte" -> listOf("牧师", "圣武士", "德鲁伊", "武僧")
            "charlatan" -> listOf("游荡者", "吟游诗人", "术士", "邪术师")
            "criminal" -> listOf("游荡者", "邪术师", "游侠", "吟游诗人")
            "entertainer" -> listOf("吟游诗人", "游荡者", "武僧", "术士")
            "folk_hero" -> listOf("游侠", "德鲁伊", "野蛮人", "战士")
            "guild_artisan" -> listOf("法师", "牧师", "战士", "圣武士")
            "hermit" -> listOf("德鲁伊", "武僧", "法师", "牧师")
            "noble" -> listOf("圣武士", "战士", "吟游诗人", "术士")
            "sage" -> listOf("法师", "术士", "牧师", "德鲁伊")
            "sailor" -> listOf("战士", "游侠", "野蛮人", "游荡者")
            "soldier" -> listOf("战士", "圣武士", "游侠", "武僧")
            "urchin" -> listOf("游荡者", "游侠", "邪术师", "战士")
            else -> listOf("战士", "游荡者", "法师")
        }
    }

    /**
     * The order here sets the search order for both lookups and the iteration order of the list.
     * by lazy defers building the list until its first access. By then all twelve values declared
     * above already hold their objects. The default lazy mode computes the list once and returns
     * that same list afterwards.
     */
    val allBackgrounds: List<Background> by lazy {
        // A background value left out of this list still exists as a property, but neither lookup
        // can find it.
        listOf(
            acolyte,
            charlatan,
            criminal,
            entertainer,
            folkHero,
            guildArtisan,
            hermit,
            noble,
            sage,
            sailor,
            soldier,
            urchin
        )
    }
}

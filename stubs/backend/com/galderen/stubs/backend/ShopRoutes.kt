// Replacement backend (a stand-in for the app's server at Constants.AUTH_BASE_URL): recharge, membership and tasks.
package com.galderen.stubs.backend

import java.net.URLEncoder
import java.security.MessageDigest

class Package(val type: String, val name: String, val amountYuan: Double, val vcoinAmount: Int, val isCard: Boolean) {
    val isVcoin get() = !isCard
}

val PACKAGES = listOf(
    Package("VCOIN_5", "50 V币", 5.0, 50, false),
    Package("VCOIN_50", "550 V币", 50.0, 550, false),
    Package("VCOIN_100", "1150 V币", 100.0, 1150, false),
    Package("VCOIN_500", "6000 V币", 500.0, 6000, false),
    Package("MEMBER_CARD_MONTH", "正式会员月卡", 30.0, 300, true)
)

/** A task definition; `action` is the tracked actionType that advances it, "DOLL_COUNT" for collector achievements. */
class TaskDef(val taskId: String, val title: String, val description: String, val reward: Int, val taskType: String,
              val targetCount: Int, val sortOrder: Int, val iconType: String, @Transient val action: String, val isActive: Boolean = true)

val TASKS = listOf(
    TaskDef("daily_login", "每日登录", "每天登录一次", 2, "DAILY", 1, 1, "login", "LOGIN"),
    TaskDef("daily_chat", "每日聊天", "与人偶聊天10次", 3, "DAILY", 10, 2, "chat", "CHAT"),
    TaskDef("share_doll", "分享人偶", "分享你的人偶给好友", 2, "DAILY", 1, 3, "share", "SHARE"),
    TaskDef("voice_chat", "语音聊天", "使用语音聊天3次", 2, "DAILY", 3, 4, "voice", "VOICE_CHAT"),
    TaskDef("pet_head", "摸摸头", "摸摸人偶的头5次", 1, "DAILY", 5, 5, "pet", "PET_HEAD"),
    TaskDef("interact_doll", "互动达人", "与人偶互动5次", 1, "DAILY", 5, 6, "interact", "INTERACT_DOLL"),
    TaskDef("invite_friend", "邀请好友", "每周邀请1位好友", 10, "WEEKLY", 1, 7, "invite", "INVITE_FRIEND"),
    TaskDef("create_doll", "创建人偶", "创建你的第一个人偶", 5, "ONETIME", 1, 8, "doll", "CREATE_DOLL"),
    TaskDef("bind_email", "绑定邮箱", "为账号绑定邮箱", 5, "ONETIME", 1, 9, "email", "BIND_EMAIL"),
    TaskDef("collector_1", "收藏家 I", "拥有3个人偶", 5, "ACHIEVEMENT", 3, 10, "collector", "DOLL_COUNT"),
    TaskDef("collector_2", "收藏家 II", "拥有5个人偶", 10, "ACHIEVEMENT", 5, 11, "collector", "DOLL_COUNT"),
    TaskDef("collector_3", "收藏家 III", "拥有10个人偶", 20, "ACHIEVEMENT", 10, 12, "collector", "DOLL_COUNT"),
    TaskDef("chat_master_1", "话痨 I", "累计聊天100次", 10, "ACHIEVEMENT", 100, 13, "chat", "CHAT"),
    TaskDef("chat_master_2", "话痨 II", "累计聊天500次", 30, "ACHIEVEMENT", 500, 14, "chat", "CHAT")
)

private fun orderJson(o: Order) = mapOf(
    "orderId" to o.orderId, "orderType" to o.orderType, "amount" to (o.amountYuan * 100).toInt(), "amountYuan" to o.amountYuan,
    "vcoinAmount" to o.vcoinAmount, "status" to o.status, "payChannel" to o.payChannel, "paidAt" to o.paidAt?.let { sqlTime(it) },
    "createdAt" to sqlTime(o.createdAt), "quantity" to o.quantity
)

private fun levelJson(level: Int) = mapOf(
    "level" to level, "name" to if (level == 0) "普通用户" else "正式会员Lv$level",
    "minRechargeYuan" to User.LEVEL_THRESHOLDS_YUAN[level], "maxDolls" to User.MAX_DOLLS[level], "voiceCloneLimit" to level + 1
)

/** The user's record for a task in its current period (day, week or forever), created or reset on demand. */
private fun Server.record(u: User, def: TaskDef, now: Long = System.currentTimeMillis()): TaskRecord {
    val period = when (def.taskType) { "DAILY" -> dayKey(now); "WEEKLY" -> weekKey(now); else -> "all" }
    u.tasks[def.taskId]?.takeIf { it.period == period }?.let { return it }
    val expires = when (def.taskType) {
        "DAILY" -> java.time.LocalDate.now().plusDays(1).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
        "WEEKLY" -> now + 7 * DAY_MS
        else -> null
    }
    return TaskRecord("ut_${u.id}_${def.taskId}_$period", def.taskId, period, now, expiresAt = expires).also { u.tasks[def.taskId] = it }
}

private fun advance(rec: TaskRecord, def: TaskDef, count: Int, absolute: Boolean): Boolean {
    if (rec.status != "PENDING") return false
    rec.currentCount = if (absolute) maxOf(rec.currentCount, count) else rec.currentCount + count
    rec.updatedAt = System.currentTimeMillis()
    if (rec.currentCount >= def.targetCount) rec.status = "COMPLETED"
    return true
}

fun Server.shopRoutes() {
    // ---- MembershipApi ----
    fun newOrder(c: Call, channel: String): Order {
        val u = c.user()
        val pkg = PACKAGES.firstOrNull { it.type == c.field("orderType") } ?: fail(400, "未知的套餐类型: ${c.field("orderType")}")
        val quantity = c.field("quantity").toIntOrNull() ?: 1
        if (quantity !in 1..99) fail(400, "购买数量需为1-99")
        val id = "ORD" + sqlTime(System.currentTimeMillis()).filter { it.isDigit() } + store.randomDigits(6)
        return Order(id, u.id, pkg.type, quantity, pkg.amountYuan * quantity, pkg.vcoinAmount * quantity, channel, System.currentTimeMillis())
            .also { store.orders[id] = it }
    }
    fun ownOrder(c: Call, id: String): Order =
        store.orders[id]?.takeIf { it.userId == c.user().id } ?: fail(404, "订单不存在: $id")

    route("GET api/recharge/packages") { c -> c.user(); ok(PACKAGES.map { p ->
        mapOf("type" to p.type, "name" to p.name, "amountYuan" to p.amountYuan, "vcoinAmount" to p.vcoinAmount, "isCard" to p.isCard, "isVcoin" to p.isVcoin)
    }) }
    route("POST api/recharge/create-order") { c -> ok(orderJson(newOrder(c, "WECHAT")), "订单已创建") }
    route("POST api/recharge/mock-pay-callback") { c ->
        val order = ownOrder(c, c.field("orderId"))
        if (order.status != "PENDING") return@route ok("订单${order.orderId}状态为${order.status}，无需重复支付")
        val u = store.users.getValue(order.userId)
        val levelBefore = u.level()
        order.status = "COMPLETED"
        order.paidAt = System.currentTimeMillis()
        u.credits = round2(u.credits + order.vcoinAmount)
        u.totalRechargeYuan += order.amountYuan
        if (PACKAGES.first { it.type == order.orderType }.isCard) {
            u.cardExpiry = maxOf(u.cardExpiry, System.currentTimeMillis()) + 30 * DAY_MS * order.quantity
        }
        val summary = "订单${order.orderId}支付成功（${c.field("payChannel").ifEmpty { "WECHAT" }}），到账${order.vcoinAmount} V币，" +
            "当前余额${u.balance()} V币，会员等级 Lv${levelBefore} → Lv${u.level()}"
        store.notify(u, "SYSTEM_NOTICE", "充值成功", summary, gson.toJson(mapOf("orderId" to order.orderId)))
        ok(summary)
    }
    route("GET api/recharge/order/{orderId}") { c -> ok(orderJson(ownOrder(c, c.params.getValue("orderId")))) }
    route("GET api/membership/info") { c ->
        val u = c.user()
        val level = u.level()
        val next = (level + 1).takeIf { it < User.LEVEL_THRESHOLDS_YUAN.size }
        ok(mapOf("level" to level, "levelName" to levelJson(level)["name"], "isMember" to (level > 0), "totalRechargeYuan" to u.totalRechargeYuan,
            "cardExpireAt" to u.cardExpiry.takeIf { it > 0 }?.let { sqlTime(it) }, "maxDolls" to User.MAX_DOLLS[level],
            "nextLevel" to next, "nextLevelNeedYuan" to next?.let { maxOf(0.0, User.LEVEL_THRESHOLDS_YUAN[it] - u.totalRechargeYuan) },
            "vcoin" to u.balance()))
    }
    route("GET api/membership/levels") { c -> c.user(); ok(User.LEVEL_THRESHOLDS_YUAN.indices.associate { "$it" to levelJson(it) }) }
    route("POST api/recharge/alipay/app-order") { c ->
        val order = newOrder(c, "ALIPAY")
        val biz = gson.toJson(mapOf("out_trade_no" to order.orderId, "total_amount" to "%.2f".format(order.amountYuan),
            "subject" to PACKAGES.first { it.type == order.orderType }.name + " x${order.quantity}", "product_code" to "QUICK_MSECURITY_PAY"))
        val unsigned = "app_id=stub-backend&biz_content=${URLEncoder.encode(biz, Charsets.UTF_8)}&charset=utf-8&method=alipay.trade.app.pay" +
            "&timestamp=${URLEncoder.encode(sqlTime(order.createdAt), Charsets.UTF_8)}&version=1.0"
        val sign = MessageDigest.getInstance("SHA-256").digest(unsigned.toByteArray()).joinToString("") { "%02x".format(it) }
        ok(mapOf("orderId" to order.orderId, "amount" to (order.amountYuan * 100).toInt(), "amountYuan" to order.amountYuan,
            "alipayOrderString" to "$unsigned&sign_type=RSA2&sign=$sign"), "支付宝订单已创建")
    }
    route("POST api/recharge/alipay/query-and-process") { c ->
        val order = ownOrder(c, c.field("orderId"))
        val paid = order.status == "PAID" || order.status == "COMPLETED"
        ok(mapOf("orderId" to order.orderId, "status" to order.status, "alipayStatus" to if (paid) "TRADE_SUCCESS" else "WAIT_BUYER_PAY",
            "processed" to paid, "message" to if (paid) "订单已支付，到账${order.vcoinAmount} V币" else "订单尚未支付"))
    }

    // ---- TaskApi ({userId} must be the token's user) ----
    fun owner(c: Call): User {
        val u = c.user()
        if (c.params["userId"] != u.id.toString()) fail(403, "无权访问用户${c.params["userId"]}的任务")
        return u
    }
    fun taskJson(u: User, r: TaskRecord) = mapOf("id" to r.id, "userId" to u.id, "taskId" to r.taskId, "currentCount" to r.currentCount,
        "status" to r.status, "claimedAt" to r.claimedAt, "createdAt" to r.createdAt, "updatedAt" to r.updatedAt, "expiresAt" to r.expiresAt)

    route("GET api/tasks/definitions") { c -> c.user(); json(TASKS) }
    route("POST api/tasks/admin/initialize") { c ->
        c.user()
        store.users.values.forEach { u -> TASKS.forEach { record(u, it) } }
        json(mapOf("success" to true, "message" to "已为${store.users.size}位用户初始化${TASKS.size}个任务"))
    }
    route("GET api/tasks/{userId}") { c -> val u = owner(c); json(TASKS.map { taskJson(u, record(u, it)) }) }
    route("POST api/tasks/{userId}/track") { c ->
        val u = owner(c)
        val action = c.field("actionType").uppercase()
        if (action == "CHAT") u.chatDays += dayKey(System.currentTimeMillis())
        val advanced = TASKS.filter { it.action == action }.count { advance(record(u, it), it, 1, false) }
        if (action == "CREATE_DOLL") TASKS.filter { it.action == "DOLL_COUNT" }.forEach { advance(record(u, it), it, u.dolls.size, true) }
        json(mapOf("success" to true, "message" to "已记录$action，推进${advanced}个任务"))
    }
    route("GET api/tasks/{userId}/stats") { c ->
        val u = owner(c)
        val today = dayKey(System.currentTimeMillis())
        val records = TASKS.map { record(u, it) }
        json(mapOf("completedTasks" to records.count { it.status != "PENDING" }, "totalTasks" to TASKS.size,
            "todayReward" to u.claims.filter { dayKey(it.first) == today }.sumOf { it.second },
            "totalReward" to u.claims.sumOf { it.second }, "chatDays" to u.chatDays.size))
    }
    route("POST api/tasks/{userId}/{taskId}/claim") { c ->
        val u = owner(c)
        val def = TASKS.firstOrNull { it.taskId == c.params["taskId"] } ?: fail(404, "任务不存在: ${c.params["taskId"]}")
        val rec = record(u, def)
        when (rec.status) {
            "PENDING" -> json(mapOf("success" to false, "message" to "任务未完成（${rec.currentCount}/${def.targetCount}）"))
            "CLAIMED" -> json(mapOf("success" to false, "message" to "奖励已领取"))
            else -> {
                rec.status = "CLAIMED"
                rec.claimedAt = System.currentTimeMillis()
                u.credits = round2(u.credits + def.reward)
                u.claims += rec.claimedAt!! to def.reward
                json(mapOf("success" to true, "reward" to def.reward, "message" to "领取成功，获得${def.reward} V币，余额${u.balance()} V币"))
            }
        }
    }
    route("POST api/tasks/{userId}/check-collector") { c ->
        val u = owner(c)
        val count = maxOf(c.field("dollCount").toIntOrNull() ?: 0, u.dolls.size)
        val done = TASKS.filter { it.action == "DOLL_COUNT" }.filter { advance(record(u, it), it, count, true) && record(u, it).status == "COMPLETED" }
        json(mapOf("success" to true, "message" to if (done.isEmpty()) "人偶数$count，暂无新成就" else "人偶数$count，达成：${done.joinToString("、") { it.title }}"))
    }
    route("POST api/tasks/{userId}/addLimitedCredits") { c ->
        val u = owner(c)
        val amount = c.field("amount").toIntOrNull() ?: 0
        if (amount !in 1..1000) fail(400, "amount 需在1-1000之间")
        u.limitedCredits = round2(u.activeLimited() + amount)
        u.limitedExpiry = System.currentTimeMillis() + 30 * DAY_MS
        json(mapOf("success" to true, "limitedCredits" to u.limitedCredits, "expiry" to u.limitedExpiry))
    }
}

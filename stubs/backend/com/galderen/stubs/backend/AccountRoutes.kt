// Replacement backend (a stand-in for the app's server at Constants.AUTH_BASE_URL): accounts, profile, phone, version, notifications.
package com.galderen.stubs.backend

import java.util.Base64

private val PHONE = Regex("^1[3-9]\\d{9}$")
private const val REGISTER_REWARD = 20.0
private const val CAPTCHA_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

private fun checkNewPassword(password: String, confirm: String, weakCode: Int, mismatchCode: Int) {
    if (password.length !in 6..20) fail(400, "密码长度需为6-20位", weakCode)
    if (password != confirm) fail(400, "两次输入的密码不一致", mismatchCode)
}

fun noticeJson(n: Notice) = mapOf(
    "id" to n.id, "userId" to n.userId, "type" to n.type, "title" to n.title, "content" to n.content,
    "isRead" to if (n.readAt != null) 1 else 0, "extraData" to n.extraData, "createdAt" to sqlTime(n.createdAt),
    "readAt" to n.readAt?.let { sqlTime(it) }
)

fun Server.accountRoutes() {
    // ---- AuthApi ----
    route("POST backend/login") { c ->
        val user = store.byPhone(c.field("userName"))
        if (user != null && user.password == c.field("password")) json(mapOf("type" to "success", "message" to "用户${user.id}登录成功"))
        else json(mapOf("type" to "error", "message" to "用户名或密码错误"))
    }
    route("GET backend/getUserId") { c -> json((store.byPhone(c.query["username"].orEmpty()) ?: fail(404, "用户不存在")).id) }
    route("GET backend/getUserCredits") { c -> json(c.user().balance()) }
    route("GET backend/getUserCreditsDetail") { c ->
        val u = c.user()
        json(mapOf("credits" to round2(u.credits), "limitedCredits" to u.activeLimited(), "limitedCreditsExpiry" to u.limitedExpiry))
    }
    route("POST api/auth/backend/login/new") { c ->
        val account = c.field("account")
        val user = store.byPhone(account) ?: account.toIntOrNull()?.let { store.users[it] }
        if (user == null || user.password != c.field("password")) fail(400, "账号或密码错误")
        val session = store.issueToken(user)
        val reward = user.pendingReward.also { user.pendingReward = 0.0 }
        ok(mapOf("userId" to user.id, "phone" to user.phone, "nickname" to user.nickname, "token" to session.token,
            "expires" to isoTime(session.expiresAt), "registerReward" to reward), "登录成功")
    }
    route("GET api/auth/validate-token") { c ->
        val session = store.session(c.header("Authorization")?.removePrefix("Bearer ")?.trim())
        if (session == null) ok(mapOf("valid" to false, "reason" to "token不存在或已过期"), "token无效")
        else ok(mapOf("valid" to true, "userId" to session.userId, "expiresAt" to isoTime(session.expiresAt)), "token有效")
    }
    route("GET api/captcha/generate") { _ ->
        val code = store.randomOf(CAPTCHA_ALPHABET, 4)
        store.captchas[code] = System.currentTimeMillis() + 5 * 60_000
        println("[stub-backend] captcha $code")
        val png = Media.png(code, 120, 44, code.hashCode(), noise = true)
        json(mapOf("code" to 200, "message" to "success", "data" to Base64.getEncoder().encodeToString(png)), headers = mapOf("X-Captcha-Code" to code))
    }
    route("POST api/auth/send-code") { c ->
        val phone = c.field("phone")
        val type = c.field("type").toIntOrNull() ?: 1
        if (!PHONE.matches(phone)) fail(400, "手机号格式不正确")
        if (!store.useCaptcha(c.field("captchaCode"))) fail(400, "图形验证码错误或已过期")
        val purpose = if (type == 3) "reset" else "register"
        if (purpose == "register" && store.byPhone(phone) != null) fail(409, "该手机号已注册")
        if (purpose == "reset" && store.byPhone(phone) == null) fail(404, "该手机号未注册")
        val code = store.sendCode("$purpose:$phone") ?: fail(429, "发送过于频繁，请60秒后再试")
        println("[stub-backend] sms code for $phone ($purpose): $code")
        json(mapOf("code" to 200, "message" to "验证码已发送至${maskPhone(phone)}（无短信通道，验证码：$code）"))
    }
    route("POST api/auth/register") { c ->
        val phone = c.field("phone")
        val password = c.field("password")
        if (!PHONE.matches(phone)) fail(400, "手机号格式不正确")
        checkNewPassword(password, c.field("confirmPassword"), 400, 400)
        if (store.byPhone(phone) != null) fail(409, "该手机号已注册")
        if (!store.takeCode("register:$phone", c.field("verificationCode"))) fail(400, "验证码错误或已过期")
        val user = store.createUser(phone, password, REGISTER_REWARD)
        val session = store.issueToken(user)
        store.notify(user, "SYSTEM_NOTICE", "欢迎加入 Galderen AI",
            "用户${maskPhone(phone)}（ID ${user.id}）注册成功，注册奖励 ${REGISTER_REWARD.toInt()} V币已到账，当前余额 ${user.balance()} V币。")
        val onetime = TASKS.filter { it.taskType == "ONETIME" }
        store.notify(user, "ACTIVITY", "新手任务已开启",
            "完成 ${onetime.size} 个新手任务（${onetime.joinToString("、") { it.title }}）可再得 ${onetime.sumOf { it.reward }} V币。")
        ok(mapOf("userId" to user.id, "phone" to phone, "token" to session.token, "expires" to isoTime(session.expiresAt),
            "registerReward" to REGISTER_REWARD), "注册成功")
    }
    route("POST api/auth/reset-password") { c ->
        val phone = c.field("phone")
        val user = store.byPhone(phone) ?: fail(404, "该手机号未注册")
        val password = c.field("newPassword")
        checkNewPassword(password, c.field("confirmPassword"), 400, 400)
        if (!store.takeCode("reset:$phone", c.field("code"))) fail(400, "验证码错误或已过期")
        user.password = password
        store.dropSessions(user.id)
        store.notify(user, "SYSTEM_NOTICE", "密码已重置", "账号${maskPhone(phone)}于 ${sqlTime(System.currentTimeMillis())} 通过短信验证码重置了密码。")
        json(mapOf("code" to 200, "message" to "密码重置成功，请重新登录"))
    }
    route("POST api/auth/change-password") { c ->
        val user = c.user()
        if (c.field("oldPassword") != user.password) fail(400, "原密码错误", 4006)
        val password = c.field("newPassword")
        if (password == user.password) fail(400, "新密码不能与原密码相同", 4003)
        checkNewPassword(password, c.field("confirmPassword"), 4003, 4004)
        user.password = password
        store.dropSessions(user.id, except = c.header("Authorization")?.removePrefix("Bearer ")?.trim())
        json(mapOf("code" to 200, "message" to "密码修改成功"))
    }

    // ---- UserProfileApi (form fields; each update answers {success, message}) ----
    fun update(c: Call, key: String, apply: (User, String) -> String?): Reply {
        val value = c.field(key)
        val error = apply(c.user(), value)
        return json(mapOf("success" to (error == null), "message" to (error ?: "${key}已更新为「$value」")))
    }
    val setNickname = { u: User, v: String -> if (v.length !in 1..20) "昵称长度需为1-20个字符" else null.also { u.nickname = v } }
    val setSignature = { u: User, v: String -> if (v.length > 100) "个性签名不能超过100个字符" else null.also { u.signature = v } }
    val setBirthday = { u: User, v: String ->
        if (!Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(v)) "生日格式应为yyyy-MM-dd" else null.also { u.birthday = v }
    }
    val setAvatar = { u: User, v: String -> if (v.isBlank()) "头像地址不能为空" else null.also { u.avatarUrl = v } }
    route("POST backend/updateNickname") { c -> update(c, "nickname", setNickname) }
    route("POST backend/updateSignature") { c -> update(c, "signature", setSignature) }
    route("POST backend/updateBirthday") { c -> update(c, "birthday", setBirthday) }
    route("POST backend/updateAvatar") { c -> update(c, "avatarUrl", setAvatar) }
    route("GET backend/getUserProfile") { c ->
        val u = c.user()
        json(mapOf("userId" to u.id, "nickname" to u.nickname, "signature" to u.signature, "birthday" to u.birthday,
            "avatarUrl" to u.avatarUrl, "gender" to u.gender))
    }
    route("POST backend/updateUserProfile") { c ->
        val u = c.user()
        val setters = mapOf("nickname" to setNickname, "signature" to setSignature, "birthday" to setBirthday,
            "avatarUrl" to setAvatar, "gender" to { user: User, v: String -> null.also { user.gender = v } })
        val given = setters.keys.filter { c.form.containsKey(it) }
        val errors = given.mapNotNull { setters.getValue(it)(u, c.field(it)) }
        json(mapOf("success" to errors.isEmpty(), "message" to
            if (errors.isEmpty()) "已更新：${given.joinToString("、").ifEmpty { "无变更" }}" else errors.joinToString("；")))
    }

    // ---- PhoneChangeApi (business errors travel as HTTP 200 with a non-200 code) ----
    fun phoneReply(code: Int, message: String, after: String? = null) = json(mapOf("code" to code, "message" to message, "canChangeAfter" to after))
    fun nextChange(u: User): Long? = (u.phoneChangedAt + 30 * DAY_MS).takeIf { u.phoneChangedAt > 0 && it > System.currentTimeMillis() }
    route("POST api/phone/verifyPassword") { c ->
        val u = c.user()
        if (c.field("password") != u.password) phoneReply(4001, "密码错误")
        else phoneReply(200, "验证成功，请在10分钟内完成更换").also { u.passwordVerifiedUntil = System.currentTimeMillis() + 10 * 60_000 }
    }
    route("POST api/phone/sendVerificationCode") { c ->
        val u = c.user()
        val phone = c.field("newPhone")
        when {
            u.passwordVerifiedUntil < System.currentTimeMillis() -> phoneReply(4002, "请先验证登录密码")
            !PHONE.matches(phone) -> phoneReply(4003, "手机号格式不正确")
            phone == u.phone -> phoneReply(4004, "新手机号不能与当前手机号相同")
            store.byPhone(phone) != null -> phoneReply(4005, "该手机号已被其他账号使用")
            else -> {
                val code = store.sendCode("change:${u.id}:$phone") ?: return@route phoneReply(4029, "发送过于频繁，请60秒后再试")
                println("[stub-backend] sms code for $phone (change): $code")
                phoneReply(200, "验证码已发送至${maskPhone(phone)}（无短信通道，验证码：$code）")
            }
        }
    }
    route("POST api/phone/change") { c ->
        val u = c.user()
        val phone = c.field("newPhone")
        nextChange(u)?.let { return@route phoneReply(4006, "30天内只能更换一次手机号", sqlTime(it)) }
        if (store.byPhone(phone) != null) return@route phoneReply(4005, "该手机号已被其他账号使用")
        if (!store.takeCode("change:${u.id}:$phone", c.field("verificationCode"))) return@route phoneReply(4007, "验证码错误或已过期")
        val old = u.phone
        u.phone = phone
        u.phoneChangedAt = System.currentTimeMillis()
        u.passwordVerifiedUntil = 0
        store.notify(u, "SYSTEM_NOTICE", "手机号已更换", "绑定手机号已由${maskPhone(old)}更换为${maskPhone(phone)}。")
        phoneReply(200, "手机号已更换为${maskPhone(phone)}")
    }
    route("GET api/phone/canChange") { c ->
        val after = nextChange(c.user())
        if (after == null) phoneReply(200, "可以更换手机号") else phoneReply(4006, "30天内只能更换一次手机号", sqlTime(after))
    }

    // ---- VersionApi: the latest build is configurable; by default it equals the app's versionCode 1 ----
    route("GET api/version/check") { c ->
        val latest = System.getProperty("galderen.stub.latestVersionCode")?.toIntOrNull() ?: 1
        val minimum = System.getProperty("galderen.stub.minVersionCode")?.toIntOrNull() ?: 1
        val current = c.query["current_version"]?.toIntOrNull() ?: fail(400, "current_version 参数缺失")
        val apk = Media.apk(latest)
        val name = System.getProperty("galderen.stub.latestVersionName") ?: if (latest == 1) "1.0" else "1.0.$latest"
        ok(mapOf("latestVersion" to name, "versionCode" to latest, "hasUpdate" to (current < latest),
            "forceUpdate" to (current < minimum), "updateType" to if (current < minimum) "force" else "optional",
            "updateUrl" to "${baseUrl}downloads/galderen-$latest.apk", "updateContent" to "版本 $latest（渠道 ${c.query["channel"] ?: "official"}）",
            "fileSize" to "${apk.size} B", "releaseDate" to dayKey(System.currentTimeMillis()), "md5" to Media.md5(apk)))
    }
    route("GET downloads/{file}") { c ->
        val code = Regex("galderen-(\\d+)\\.apk").matchEntire(c.params.getValue("file"))?.groupValues?.get(1)?.toInt() ?: fail(404, "文件不存在")
        Reply(200, Media.apk(code), "application/vnd.android.package-archive")
    }

    // ---- NotificationApi ----
    fun owned(c: Call): Pair<User, Notice> {
        val u = c.user()
        val id = c.params.getValue("id").toLongOrNull() ?: fail(400, "通知ID无效")
        return u to (u.notices.firstOrNull { it.id == id } ?: fail(404, "通知不存在"))
    }
    route("GET api/notifications/recent") { c -> ok(c.user().notices.sortedByDescending { it.id }.take(5).map(::noticeJson)) }
    route("GET api/notifications/unread-count") { c -> ok(mapOf("unreadCount" to c.user().notices.count { it.readAt == null })) }
    route("PUT api/notifications/read-all") { c ->
        val unread = c.user().notices.filter { it.readAt == null }
        unread.forEach { it.readAt = System.currentTimeMillis() }
        ok(mapOf("markedCount" to unread.size), "已将${unread.size}条通知标记为已读")
    }
    route("GET api/notifications/settings") { c -> val u = c.user(); ok(mapOf("userId" to u.id) + u.settings) }
    route("PUT api/notifications/settings") { c ->
        val u = c.user()
        u.settings.keys.forEach { key -> c.json.get(key)?.takeIf { it.isJsonPrimitive }?.let { u.settings[key] = if (it.asInt == 0) 0 else 1 } }
        ok(null, "通知设置已保存：" + u.settings.entries.joinToString("，") { "${it.key}=${it.value}" })
    }
    route("GET api/notifications") { c ->
        val u = c.user()
        val page = (c.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = (c.query["pageSize"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val items = u.notices.sortedByDescending { it.id }.drop((page - 1) * size).take(size)
        ok(mapOf("notifications" to items.map(::noticeJson), "unreadCount" to u.notices.count { it.readAt == null }, "page" to page, "pageSize" to size))
    }
    route("GET api/notifications/{id}") { c -> ok(noticeJson(owned(c).second)) }
    route("PUT api/notifications/{id}/read") { c ->
        val notice = owned(c).second
        if (notice.readAt == null) notice.readAt = System.currentTimeMillis()
        ok(null, "通知${notice.id}已读")
    }
    route("DELETE api/notifications/{id}") { c ->
        val (u, notice) = owned(c)
        u.notices.remove(notice)
        ok(null, "通知${notice.id}已删除")
    }
}

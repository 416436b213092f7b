// Replacement backend (a stand-in for the app's server at Constants.AUTH_BASE_URL): its in-memory state.
package com.galderen.stubs.backend

import com.google.gson.JsonObject
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlin.math.roundToLong

const val DAY_MS = 24L * 3600 * 1000

private val SQL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())
private val ISO_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneId.systemDefault())
private val DAY_KEY = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault())
private val WEEK_KEY = DateTimeFormatter.ofPattern("YYYY-'W'ww").withZone(ZoneId.systemDefault())

fun sqlTime(ms: Long): String = SQL_TIME.format(Instant.ofEpochMilli(ms))
fun isoTime(ms: Long): String = ISO_TIME.format(Instant.ofEpochMilli(ms))
fun dayKey(ms: Long): String = DAY_KEY.format(Instant.ofEpochMilli(ms))
fun weekKey(ms: Long): String = WEEK_KEY.format(Instant.ofEpochMilli(ms))
fun round2(v: Double): Double = (v * 100).roundToLong() / 100.0
fun maskPhone(phone: String): String = if (phone.length >= 7) phone.take(3) + "****" + phone.takeLast(4) else phone

class Session(val token: String, val userId: Int, val expiresAt: Long)
class SentCode(val code: String, val sentAt: Long, val expiresAt: Long)
class Notice(
    val id: Long, val userId: Int, val type: String, val title: String, val content: String,
    val extraData: String?, val createdAt: Long, var readAt: Long? = null
)
class Order(
    val orderId: String, val userId: Int, val orderType: String, val quantity: Int, val amountYuan: Double,
    val vcoinAmount: Int, val payChannel: String, val createdAt: Long, var status: String = "PENDING", var paidAt: Long? = null
)
class TaskRecord(val id: String, val taskId: String, val period: String, val createdAt: Long, var currentCount: Int = 0,
                 var status: String = "PENDING", var claimedAt: Long? = null, var updatedAt: Long = createdAt, val expiresAt: Long? = null)
class ClonedVoice(val voiceId: String, val ownerId: Int, val name: String, val description: String, val shared: Boolean,
                  val audioBytes: Int, val createdAt: Long)
class StoredFile(val name: String, val mime: String, val bytes: ByteArray, val ownerId: Int?)

class User(val id: Int, var phone: String, var password: String, val createdAt: Long) {
    var nickname: String? = null
    var signature: String? = null
    var birthday: String? = null
    var avatarUrl: String? = null
    var gender: String? = null
    var credits = 0.0
    var limitedCredits = 0.0
    var limitedExpiry = 0L
    var totalRechargeYuan = 0.0
    var cardExpiry = 0L
    var pendingReward = 0.0
    var phoneChangedAt = 0L
    var passwordVerifiedUntil = 0L
    val dolls = LinkedHashMap<String, JsonObject>()
    val dollStamps = HashMap<String, Long>()
    val deletedDolls = LinkedHashMap<String, Long>()
    val tasks = LinkedHashMap<String, TaskRecord>()
    val claims = mutableListOf<Pair<Long, Int>>()
    val chatDays = sortedSetOf<String>()
    val notices = mutableListOf<Notice>()
    val settings = linkedMapOf("membershipExpirePush" to 1, "autoRenewFailPush" to 1, "systemNoticePush" to 1, "activityPush" to 1)

    fun activeLimited(now: Long = System.currentTimeMillis()): Double = if (limitedExpiry > now) limitedCredits else 0.0
    fun balance(): Double = round2(credits + activeLimited())

    /** Spends limited (expiring) V-coin first, then the permanent balance; the caller checks balance() first. */
    fun spend(cost: Double) {
        val fromLimited = minOf(activeLimited(), cost)
        limitedCredits = round2(activeLimited() - fromLimited)
        credits = round2(credits - (cost - fromLimited))
    }

    /** Level 1 comes with an active membership card; higher levels follow the total amount recharged. */
    fun level(now: Long = System.currentTimeMillis()): Int {
        val byRecharge = LEVEL_THRESHOLDS_YUAN.indexOfLast { it in 1..totalRechargeYuan.toInt() }.coerceAtLeast(0)
        return if (cardExpiry > now) max(1, byRecharge) else byRecharge
    }

    companion object {
        val LEVEL_THRESHOLDS_YUAN = listOf(0, 30, 100, 300, 800, 2000, 5000)
        val MAX_DOLLS = listOf(1, 3, 5, 8, 12, 16, 20)
    }
}

class Store {
    val users = LinkedHashMap<Int, User>()
    val sessions = HashMap<String, Session>()
    val codes = HashMap<String, SentCode>()
    val captchas = HashMap<String, Long>()
    val orders = LinkedHashMap<String, Order>()
    val voices = LinkedHashMap<String, ClonedVoice>()
    val files = HashMap<String, StoredFile>()
    val spokenText = HashMap<String, String>()
    val npcAvatars = HashMap<String, Pair<String, String>>()
    private val random = SecureRandom()
    private var nextUserId = 10001
    private var nextNoticeId = 1L
    private var lastTick = 0L

    /** A strictly increasing server clock, so sync cursors never miss a change made in the same millisecond. */
    fun tick(): Long = max(System.currentTimeMillis(), lastTick + 1).also { lastTick = it }

    fun randomHex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    fun randomDigits(n: Int): String = (1..n).map { random.nextInt(10) }.joinToString("")
    fun randomOf(alphabet: String, n: Int): String = (1..n).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")

    fun byPhone(phone: String): User? = users.values.firstOrNull { it.phone == phone }

    fun createUser(phone: String, password: String, reward: Double): User {
        val user = User(nextUserId++, phone, password, System.currentTimeMillis())
        user.credits = reward
        user.pendingReward = reward
        users[user.id] = user
        return user
    }

    fun issueToken(user: User, ttlDays: Int = 30): Session =
        Session(randomHex(24), user.id, System.currentTimeMillis() + ttlDays * DAY_MS).also { sessions[it.token] = it }

    fun session(token: String?): Session? {
        val s = sessions[token ?: return null] ?: return null
        if (s.expiresAt < System.currentTimeMillis()) sessions.remove(s.token).also { return null }
        return s
    }

    fun dropSessions(userId: Int, except: String? = null) {
        sessions.values.removeIf { it.userId == userId && it.token != except }
    }

    /** Stores a 6-digit code for key, refusing a second send within 60 s. Returns null when rate-limited. */
    fun sendCode(key: String): String? {
        val now = System.currentTimeMillis()
        codes[key]?.let { if (now - it.sentAt < 60_000) return null }
        return randomDigits(6).also { codes[key] = SentCode(it, now, now + 5 * 60_000) }
    }

    /** Consumes the code stored under key when it matches and has not expired. */
    fun takeCode(key: String, code: String): Boolean {
        val sent = codes[key] ?: return false
        if (sent.expiresAt < System.currentTimeMillis() || sent.code != code.trim()) return false
        codes.remove(key)
        return true
    }

    fun useCaptcha(code: String): Boolean {
        val now = System.currentTimeMillis()
        captchas.values.removeIf { it < now }
        return captchas.remove(code.trim().uppercase()) != null
    }

    fun notify(user: User, type: String, title: String, content: String, extraData: String? = null): Notice =
        Notice(nextNoticeId++, user.id, type, title, content, extraData, System.currentTimeMillis()).also { user.notices += it }
}

// Replacement backend (a stand-in for the app's server at Constants.AUTH_BASE_URL): HTTP server, routing and entry point.
package com.galderen.stubs.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Start with `StubBackend.start()` (port 0 picks a free port) and point the app at it with
 * `System.setProperty("galderen.backend.url", server.baseUrl)`; or run `main` with a port.
 */
object StubBackend {
    fun start(port: Int = 0): Server = Server(port).also { it.start() }

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toIntOrNull() ?: 8765)
        println(server.baseUrl)
        Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
        Thread.currentThread().join()
    }
}

val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

class HttpError(val status: Int, val body: Any) : RuntimeException(body.toString())

class Reply(val status: Int, val bytes: ByteArray, val type: String = "application/json; charset=utf-8",
            val headers: Map<String, String> = emptyMap())

fun json(body: Any?, status: Int = 200, headers: Map<String, String> = emptyMap()) =
    Reply(status, gson.toJson(body).toByteArray(), headers = headers)

/** The `{code, message, data}` envelope the app's ApiResponse and *Response classes read. */
fun ok(data: Any?, message: String = "success") = json(mapOf("code" to 200, "message" to message, "data" to data))

fun fail(status: Int, message: String, code: Int = status): Nothing = throw HttpError(status, mapOf("code" to code, "message" to message))

class Part(val name: String, val fileName: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

class Call(private val ex: HttpExchange, val params: Map<String, String>, val server: Server) {
    val query: Map<String, String> = pairs(ex.requestURI.rawQuery)
    val bytes: ByteArray by lazy { ex.requestBody.readBytes() }
    private val contentType: String = ex.requestHeaders.getFirst("Content-Type").orEmpty()
    val body: JsonElement? by lazy { runCatching { JsonParser.parseString(String(bytes, Charsets.UTF_8)) }.getOrNull() }
    val json: JsonObject get() = body?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
    val form: Map<String, String> by lazy {
        if (contentType.startsWith("application/x-www-form-urlencoded")) pairs(String(bytes, Charsets.UTF_8)) else emptyMap()
    }
    val parts: Map<String, Part> by lazy { multipart() }

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    /** A request field from the JSON body, form body, multipart text part or query string, trimmed; "" when absent. */
    fun field(key: String): String = (json.get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: form[key]
        ?: parts[key]?.takeIf { it.fileName == null }?.text ?: query[key] ?: "").trim()

    /** The user behind the Bearer token; 401 with the message the app's SSO interceptor reacts to otherwise. */
    fun user(token: String? = header("Authorization")?.removePrefix("Bearer ")?.removePrefix("bearer ")?.trim()): User {
        val session = server.store.session(token) ?: fail(401, "登录已失效，请重新登录", 401)
        return server.store.users[session.userId] ?: fail(401, "用户不存在，请重新登录", 401)
    }

    private fun pairs(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

    private fun multipart(): Map<String, Part> {
        val boundary = Regex("boundary=\"?([^\";]+)").find(contentType)?.groupValues?.get(1) ?: return emptyMap()
        // ISO-8859-1 maps bytes 1:1 to chars, so binary parts survive the string split.
        val raw = String(bytes, Charsets.ISO_8859_1)
        return raw.split("--$boundary").mapNotNull { chunk ->
            val headerEnd = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val headers = chunk.substring(0, headerEnd)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            val content = chunk.substring(headerEnd + 4).removeSuffix("\r\n")
            Part(name, fileName, content.toByteArray(Charsets.ISO_8859_1))
        }.associateBy { it.name }
    }
}

class Server(port: Int) {
    private class Route(val method: String, val segments: List<String>, val handler: (Call) -> Reply)

    val store = Store()
    val llm = StandInLlm()
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val executor: ExecutorService = Executors.newFixedThreadPool(8)
    private val routes = mutableListOf<Route>()
    val baseUrl: String = "http://127.0.0.1:${http.address.port}/"

    init {
        System.setProperty("java.awt.headless", "true")
        accountRoutes()
        shopRoutes()
        contentRoutes()
        http.createContext("/") { handle(it) }
        http.executor = executor
    }

    /** Registers a handler for "METHOD path/{param}"; literal routes must be registered before overlapping templates. */
    fun route(spec: String, handler: (Call) -> Reply) {
        val (method, path) = spec.split(' ', limit = 2)
        routes += Route(method, path.trim('/').split('/'), handler)
    }

    fun start() = http.start()

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    private fun match(route: Route, method: String, segments: List<String>): Map<String, String>? {
        if (route.method != method || route.segments.size != segments.size) return null
        val params = HashMap<String, String>()
        route.segments.forEachIndexed { i, s ->
            if (s.startsWith("{")) params[s.trim('{', '}')] = segments[i] else if (s != segments[i]) return null
        }
        return params
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val segments = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
            val (route, params) = routes.firstNotNullOfOrNull { r -> match(r, ex.requestMethod, segments)?.let { r to it } }
                ?: fail(404, "未找到接口: ${ex.requestMethod} ${ex.requestURI.path}")
            synchronized(store) { route.handler(Call(ex, params, this)) }
        } catch (e: HttpError) {
            json(e.body, e.status)
        } catch (e: Exception) {
            json(mapOf("code" to 500, "message" to "服务器内部错误: ${e.message ?: e.javaClass.simpleName}"), 500)
        }
        println("[stub-backend] ${ex.requestMethod} ${ex.requestURI} -> ${reply.status}")
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) ex.responseBody.use { it.write(reply.bytes) } else ex.close()
    }
}

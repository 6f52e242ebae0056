// Stand-in for the login service's host (Tinkoff ID) on 127.0.0.1: it signs users in (issues bearer tokens), answers
// userinfo from the token it is sent and revokes tokens. Runs reach it through LocalRoutes in place of the real host.
package host.login

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import host.net.LocalRoutes
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class LoginServiceHost(host: String = "id.tinkoff.ru") : AutoCloseable {
    private val users = ConcurrentHashMap<String, Map<String, String>>()
    val revoked: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/userinfo/userinfo") { ex ->
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val user = users[token]
            if (ex.requestMethod != "POST" || user == null) answer(ex, 401, """{"error":"invalid_token"}""")
            else answer(ex, 200, JSONObject(user).toString())
        }
        server.createContext("/auth/revoke") { ex ->
            val token = form(ex)["token"]
            if (token != null && users.remove(token) != null) revoked += token
            answer(ex, if (token != null) 200 else 400, "{}")
        }
        server.start()
        LocalRoutes.route(host, server.address.port)
    }

    /** The user signs in: the service issues a new access token for them. */
    fun signIn(sub: String, email: String, familyName: String, givenName: String): String =
        UUID.randomUUID().toString().also {
            users[it] = mapOf("sub" to sub, "email" to email, "family_name" to familyName, "given_name" to givenName)
        }

    private fun form(ex: HttpExchange): Map<String, String> =
        ex.requestBody.readBytes().decodeToString().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun answer(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}

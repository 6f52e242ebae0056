// Stand-in for the Tinkoff ID SDK (not served here): the auth intent, reading the redirect URI, token revocation.
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

enum class AuthStatus { SUCCESS, CANCELLED_BY_USER, FAILED }

class AuthException(message: String) : Exception(message)

class TokenResponse(val accessToken: String)

/** The tokens the login service put in the redirect; reading [response] fails when it holds none. */
class AuthResponse(private val redirect: Uri) {
    val response: TokenResponse
        get() = TokenResponse(
            redirect.getQueryParameter("access_token") ?: throw AuthException("no access token in the redirect"),
        )
}

class TinkoffAuth(context: Context, private val clientId: String, private val redirectUri: String) {
    private var state: String? = null

    /** Opens the login service; it comes back to [redirectUri] with the tokens and the state sent here. */
    fun createAuthIntent(redirectUri: Uri): Intent {
        val state = UUID.randomUUID().toString().also { this.state = it }
        val uri = Uri.parse(AUTH_URL).buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", redirectUri.toString())
            .appendQueryParameter("response_type", "token")
            .appendQueryParameter("state", state)
            .build()
        return Intent(Intent.ACTION_VIEW, uri)
    }

    fun parseResult(uri: Uri): AuthStatus = when {
        uri.getQueryParameter("error") == "access_denied" -> AuthStatus.CANCELLED_BY_USER
        !uri.toString().startsWith(redirectUri) || uri.getQueryParameter("state") != state -> AuthStatus.FAILED
        uri.getQueryParameter("error") != null -> AuthStatus.FAILED
        else -> AuthStatus.SUCCESS
    }

    fun parseResponse(uri: Uri): AuthResponse = AuthResponse(uri)

    /** Blocking: asks the login service to revoke [token]. */
    fun revokeToken(token: String) {
        val connection = URL(REVOKE_URL).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use {
            it.write("token=${URLEncoder.encode(token, "UTF-8")}&client_id=${URLEncoder.encode(clientId, "UTF-8")}".toByteArray())
        }
        if (connection.responseCode != HttpURLConnection.HTTP_OK) throw AuthException("revoke answered ${connection.responseCode}")
    }

    private companion object {
        const val AUTH_URL = "https://id.tinkoff.ru/auth/authorize"
        const val REVOKE_URL = "https://id.tinkoff.ru/auth/revoke"
    }
}

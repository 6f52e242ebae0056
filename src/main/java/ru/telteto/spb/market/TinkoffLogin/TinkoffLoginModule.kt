/*
 * Bridges Tinkoff ID sign-in into React Native and returns a small user profile to JavaScript
 * through a promise. The login method stores the caller's promise in loginPromise, starts the auth
 * activity and registers the module as an activity listener. When the redirect comes back,
 * onNewIntent checks the result and unregisters the listener. On success it starts a background
 * thread that calls getUser, which settles the stored promise. Logout revokes a token on its own
 * thread and reports nothing back.
 */
package ru.telteto.spb.market.TinkoffLogin

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject
import unnamed.AuthResponse
import unnamed.AuthStatus
import unnamed.TinkoffAuth
import unnamed.TinkoffConfig
import unnamed.TinkoffRes

class TinkoffLoginModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {
    private var loginPromise: Promise? = null
    /**
     * Built once with the client id and a redirect URI read from a string resource; each method
     * checks it for null before use.
     */
    private var tIdAuth: TinkoffAuth? = TinkoffAuth(reactContext, TinkoffConfig.clientId, reactContext.getString(TinkoffRes.redirectUriId))
    /**
     * Error code passed with every rejection of loginPromise.
     */
    private var errorKey = "ERROR_TINKOFF_LOGIN"
    @Throws(JSONException::class)
    fun convertJsonToMap(jsonObject: JSONObject): WritableMap {
        val map: WritableMap = WritableNativeMap()
        val iterator = jsonObject.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            when (val value = jsonObject[key]) {
                is JSONObject -> {
                    map.putMap(key, convertJsonToMap(value))
                }
                is Boolean -> {
                    map.putBoolean(key, value)
                }
                is Int -> {
                    map.putInt(key, value)
                }
                is Double -> {
                    map.putDouble(key, value)
                } is String -> {
                map.putString(key, value)
            }
                else -> {
                    map.putString(key, value.toString())
                }
            }
        }
        return map
    }

    override fun getName(): String {
        return "TinkoffLoginModule"
    }

    @Throws(Exception::class)
    fun getUser(token: String) {
        // Blocking network call, so it is reached only from the thread started in onNewIntent; it
        // posts the client id and secret as a form body, with the token in the bearer header.
        val url = URL("https://id.tinkoff.ru/userinfo/userinfo")
        var connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doOutput = true
        val outputStream: OutputStream = connection.getOutputStream()
        val requestParam = "client_id=" + TinkoffConfig.clientId + "&client_secret=" + TinkoffConfig.clientSecret
        outputStream.write(requestParam.toByteArray())
        outputStream.flush()
        outputStream.close()
        // Reading responseCode sends the request and waits for the reply.
        val responseCode = connection.responseCode

        // Only status 200 reads the body; any other status rejects with "error get user".
        if (responseCode == HttpURLConnection.HTTP_OK) {
            val bufferedReader = BufferedReader(InputStreamReader(connection.inputStream))
            val response = StringBuffer()
            var line: String? = ""
            // readLine drops line breaks, so the body is joined into one string before JSON
            // parsing.
            while (bufferedReader.readLine().also { line = it } != null) {
                response.append(line)
            }
            bufferedReader.close()
            val user: ReadableMap = convertJsonToMap(JSONObject(response.toString()))
            val payload: WritableMap = Arguments.createMap()
            // The JSON claims are renamed for JavaScript: sub becomes id, family_name becomes
            // last_name and given_name becomes first_name.
            payload.putString("access_token", token)
            payload.putString("email", user.getString("email"))
            payload.putString("id", user.getString("sub"))
            payload.putString("last_name", user.getString("family_name"))
            payload.putString("first_name", user.getString("given_name"))
            loginPromise?.resolve(payload)
        } else {
            loginPromise?.reject(errorKey, "error get user")
        }
    }

    @ReactMethod
    @Throws(PackageManager.NameNotFoundException::class)
    fun login(promise: Promise) {
        if (tIdAuth == null) {
            return
        }
        loginPromise = promise
        // The redirect URI is read through the current activity, and the !! throws if there is
        // none.
        val redirectUri = Uri.parse(reactApplicationContext.getCurrentActivity()!!.getString(TinkoffRes.redirectUriId))
        val authIntent = tIdAuth!!.createAuthIntent(redirectUri)
        // This flag is required because the activity is started from the application context
        // rather than from an activity.
        authIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        reactApplicationContext.startActivity(authIntent)
        // The listener lets the redirect back into the app reach onNewIntent, which settles the
        // stored promise.
        reactApplicationContext.addActivityEventListener(this)
    }

    @ReactMethod
    fun logout(token: String) {
        // Revocation runs off the calling thread, and any exception is swallowed, so JavaScript
        // never learns the outcome.
        Thread {
            try {
                if (tIdAuth != null) {
                    tIdAuth?.revokeToken(token)
                }
            } catch (e: Exception) {
                return@Thread
            }
        }.start()
    }

    /**
     * Left empty because the auth result arrives as a new intent, not as an activity result.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {}
    override fun onNewIntent(intent: Intent) {
        // An intent with no data, no auth object or no pending login is ignored, and the listener
        // stays registered.
        if (intent.data == null) {
            return
        }
        if (tIdAuth == null) {
            return
        }
        if (loginPromise == null) {
            return
        }
        // This redirect ends the login, so later intents are not taken for it.
        reactApplicationContext.removeActivityEventListener(this)
        var authStatus: AuthStatus? = null
        if (tIdAuth != null) {
            authStatus = tIdAuth?.parseResult(intent.data!!)
        }
        if (authStatus == AuthStatus.SUCCESS) {
            var authResponse: AuthResponse? = null
            if (tIdAuth != null) {
                authResponse = tIdAuth?.parseResponse(intent.data!!)
            }
            if (authResponse != null) {
                val authResp = authResponse
                // Token retrieval and the user request block, so they run off the main thread
                thread {
                    try {
                        // Any failure of the token or the user request rejects the login.
                        getUser(authResp.response.accessToken)
                    } catch (e: Exception) {
                        loginPromise?.reject(errorKey, "get response error")
                    }
                }
                return
            } else {
                loginPromise?.reject(errorKey, "payload is null")
            }
        } else {
            // Every status other than SUCCESS, including a null from parseResult, rejects as a
            // user cancel.
            loginPromise?.reject(errorKey, "cancel by user")
        }
    }
}

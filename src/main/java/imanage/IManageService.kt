package imanage

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import client.AuthConfig
import com.fenvotor.saltim.SettingsStore
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenRequest
import preferences.PreferenceService
import timber.log.Timber

/**
 * Signing in to iManage (secure setting "imanage_host", by default the iManage cloud) with OAuth 2
 * through AppAuth: the sign-in intent, the authorization result it returns, the token request, and
 * fresh access tokens for the API calls. The access token is kept in "imanage_auth_token", where
 * the API client reads it; the whole authorization state in "imanage_auth_state".
 */
class IManageService(private val context: Context, private val preferenceService: PreferenceService) {

    private val host: String
        get() = SettingsStore.getSecureString("imanage_host", "https://cloudimanage.com").trimEnd('/')

    private val configuration: AuthorizationServiceConfiguration
        get() = AuthorizationServiceConfiguration(Uri.parse("$host/auth/oauth2/authorize"), Uri.parse("$host/auth/oauth2/token"))

    private var authState: AuthState
        get() = preferenceService.getString(KEY_AUTH_STATE, null)?.let { AuthState.jsonDeserialize(it) } ?: AuthState(configuration)
        set(value) = preferenceService.setString(KEY_AUTH_STATE, value.jsonSerializeString())

    /** The intent that opens iManage's sign-in page; null when there is no browser to open it in. */
    fun getAuthLoginIntent(): Intent? {
        val request = AuthorizationRequest.Builder(configuration, CLIENT_ID, ResponseTypeValues.CODE, Uri.parse(REDIRECT_URI))
            .setScope("user")
            .build()
        val service = AuthorizationService(context)
        return try {
            service.getAuthorizationRequestIntent(request)
        } catch (e: ActivityNotFoundException) {
            null
        } finally {
            service.dispose()
        }
    }

    /** Why there is no sign-in intent, logged, to be thrown by the caller. */
    fun buildAndNotifySetupException(): IllegalStateException {
        val exception = IllegalStateException("No browser to sign in to iManage with")
        Timber.e(exception)
        return exception
    }

    /**
     * Reads the result of the sign-in page from [data]: the authorization response (to exchange for
     * tokens) or the error.
     */
    fun exchangeToken(data: Intent, callback: (AuthorizationResponse?, AuthorizationException?) -> Unit) {
        val response = AuthorizationResponse.fromIntent(data)
        val exception = AuthorizationException.fromIntent(data)
        if (response != null || exception != null) authState = authState.apply { update(response, exception) }
        callback(response, exception)
    }

    /** Exchanges [request]'s grant for tokens, which are stored; then [onSuccess] or [onFailure]. */
    fun performTokenRequest(request: TokenRequest, onSuccess: () -> Unit, onFailure: () -> Unit) {
        val service = AuthorizationService(context)
        service.performTokenRequest(request, AuthConfig(CLIENT_SECRET)) { response, exception ->
            service.dispose()
            authState = authState.apply { update(response, exception) }
            if (response?.accessToken != null) {
                preferenceService.setString(KEY_TOKEN, response.accessToken)
                onSuccess()
            } else {
                Timber.e("[IMANAGE] Token request failed: $exception")
                onFailure()
            }
        }
    }

    /**
     * Calls [handler] with a fresh access token (refreshed first when it expired), the ID token and
     * null; or with nulls and the error.
     */
    fun registerResultHandler(handler: (String?, String?, AuthorizationException?) -> Unit) {
        val state = authState
        val service = AuthorizationService(context)
        state.performActionWithFreshTokens(service, AuthConfig(CLIENT_SECRET)) { accessToken, idToken, exception ->
            service.dispose()
            authState = state
            if (accessToken != null) preferenceService.setString(KEY_TOKEN, accessToken)
            handler(accessToken, idToken, exception)
        }
    }

    companion object {
        const val CLIENT_ID = "cascade-secure-android"
        /** The client secret the app is registered with at iManage. */
        const val CLIENT_SECRET = "CLIENT_SECRET_PLACEHOLDER"
        const val REDIRECT_URI = "com.cascade.secure:/oauth2redirect"
        private const val KEY_TOKEN = "imanage_auth_token"
        private const val KEY_AUTH_STATE = "imanage_auth_state"
    }
}

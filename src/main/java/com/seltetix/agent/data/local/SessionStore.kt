/*
 * Keeps an access token and a JSON-serialized user in one Preferences DataStore and exposes them
 * as flows that emit again on each stored change. saveAuth and clear write the store first and
 * then update the token held by ApiClient. The first call to getInstance builds a process-wide
 * instance and starts an asynchronous restore of the saved token into ApiClient.
 */
package com.seltetix.agent.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.seltetix.agent.data.remote.ApiClient
import com.seltetix.agent.data.remote.UserInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The one Preferences DataStore file that holds the session. */
private val Context.dataStore by preferencesDataStore(name = "session")

/**
 * Menyimpan token + user info dengan DataStore Preferences.
 * Akses: SessionStore.getInstance(ctx)
 */
class SessionStore private constructor(private val context: Context) {

    private val gson = Gson()
    // Used only for the token restore started in getInstance.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val token: Flow<String?> =
        context.dataStore.data.map { it[Keys.TOKEN] }

    val user: Flow<UserInfo?> =
        context.dataStore.data.map { prefs ->
            prefs[Keys.USER_JSON]?.let {
                // Stored JSON that fails to parse becomes null instead of throwing inside the
                // flow.
                runCatching { gson.fromJson(it, UserInfo::class.java) }.getOrNull()
            }
        }

    // An empty token counts as logged out, the same as a missing one.
    val isLoggedIn: Flow<Boolean> = token.map { !it.isNullOrEmpty() }

    suspend fun saveAuth(token: String, user: UserInfo?) {
        context.dataStore.edit { prefs ->
            prefs[Keys.TOKEN] = token
            // A null user leaves any previously stored user JSON in place.
            if (user != null) prefs[Keys.USER_JSON] = gson.toJson(user)
        }
        ApiClient.setAuthToken(token)
    }

    suspend fun updateUser(user: UserInfo) {
        context.dataStore.edit { prefs ->
            prefs[Keys.USER_JSON] = gson.toJson(user)
        }
    }

    suspend fun clear() {
        context.dataStore.edit { prefs ->
            prefs.remove(Keys.TOKEN)
            prefs.remove(Keys.USER_JSON)
        }
        ApiClient.setAuthToken(null)
    }

    // Takes only the first emitted value, the token currently stored, and then stops collecting.
    suspend fun currentToken(): String? = token.first()

    companion object {
        @Volatile private var instance: SessionStore? = null

        fun getInstance(context: Context): SessionStore =
            instance ?: synchronized(this) {
                // The application context keeps the singleton from holding onto a shorter-lived
                // context.
                instance ?: SessionStore(context.applicationContext).also {
                    instance = it
                    // Restore the saved token into the API client
                    it.scope.launch {
                        it.currentToken()?.let { t -> ApiClient.setAuthToken(t) }
                    }
                }
            }
    }

    private object Keys {
        val TOKEN = stringPreferencesKey("access_token")
        val USER_JSON = stringPreferencesKey("user_json")
    }
}

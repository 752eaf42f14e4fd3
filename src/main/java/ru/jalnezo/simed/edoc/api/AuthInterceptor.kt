/*
 * OkHttp interceptor that adds a token header to requests. The token is read once at construction
 * from DataStore, or a string resource, so a newly saved token applies only after ApiClient builds
 * a new client.
 */
package ru.jalnezo.simed.edoc.api

import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response
import ru.jalnezo.simed.edoc.R
import ru.jalnezo.simed.edoc.settings.SettingsManager
import ru.jalnezo.simed.edoc.settings.dataStore

class AuthInterceptor(context: Context) : Interceptor {

    var token: String

    init {
        token = runBlocking {
            context.dataStore.data.first()[SettingsManager.AUTH_TOKEN] ?: context.getString(R.string.access_token)
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val builder = request.newBuilder()

        // A header of exactly "none" removes Authorization and sends no token.
        if (request.headers["Authorization"] == "none") {
            builder.removeHeader("Authorization")
        } else {
            builder.addHeader("token", token)
        }
        return chain.proceed(builder.build())
    }
}

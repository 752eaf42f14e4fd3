/*
 * Builds and caches the Retrofit ApiService. getService returns the cached service, creating it on
 * first use through updateBaseUrl, which reads the server URL from DataStore (or a string
 * resource) and replaces the cache. getServiceForUrl builds an uncached service for any URL. Each
 * build makes a new OkHttpClient with AuthInterceptor and 30-second timeouts.
 */
package ru.jalnezo.simed.edoc.api

import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.decodeCertificatePem
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.jalnezo.simed.edoc.R
import ru.jalnezo.simed.edoc.settings.SettingsManager
import ru.jalnezo.simed.edoc.settings.dataStore

object ApiClient {

    private fun getBuilder(context: Context): OkHttpClient.Builder {
        // Below API 24 the bundled PEM chain is trusted alongside the platform roots, not instead
        // of them. From API 24 on, the default builder is used.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            val inputStream = context.resources.openRawResource(R.raw.simplex48ruchain)
            val pemContent = inputStream.bufferedReader().use { it.readText() }

            // Splitting on the END marker strips it from each piece, so it is added back before
            // decoding. For example, two certificates and a trailing newline give three pieces;
            // the blank third piece is dropped, leaving two certificates.
            val certificates = pemContent.split("-----END CERTIFICATE-----").filter { it.isNotBlank() }
                .map { (it.trim() + "\r\n-----END CERTIFICATE-----").decodeCertificatePem() }

            val handshakeCertificates = HandshakeCertificates.Builder()
                .apply { certificates.forEach { addTrustedCertificate(it) } }.addPlatformTrustedCertificates().build()
            OkHttpClient.Builder()
                .sslSocketFactory(handshakeCertificates.sslSocketFactory(), handshakeCertificates.trustManager)
        } else {
            OkHttpClient.Builder()
        }
    }

    private fun createClient(context: Context): OkHttpClient {
        return getBuilder(context)
            .addInterceptor(AuthInterceptor(context))
            .readTimeout(30, TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private var client: ApiService? = null

    fun getService(context: Context): ApiService {
        if (client == null) {
            updateBaseUrl(context)
        }
        return client!!
    }

    fun updateBaseUrl(context: Context): ApiService {
        // runBlocking blocks the calling thread until DataStore yields its first snapshot.
        val baseUrl = runBlocking {
            context.dataStore.data.first()[SettingsManager.SERVER_URL]
                ?: ContextCompat.getString(context, R.string.server_url)
        }
        val service = getServiceForUrl(context, baseUrl)
        client = service
        return service
    }

    fun getServiceForUrl(context: Context, baseUrl: String): ApiService {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(createClient(context))
            .build().create(ApiService::class.java)
    }

}

/*
 * Builds the document library HTTP stack in three steps: provideIManageAccessTokenInterceptor
 * wraps PreferenceService in an AuthTokenInterceptor, getClient puts that interceptor on an
 * OkHttpClient, and getRetrofitClient binds the client to a base URL read from secure settings.
 * The @IManage qualifier links these three and keeps them apart from RetrofitModule's @Base set.
 */
package com.fenvotor.saltim.api.di

import com.fenvotor.saltim.SettingsStore as SecureSettingsStore
import com.google.gson.GsonBuilder
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import app.network.AuthTokenInterceptor
import preferences.PreferenceService
import timber.log.Timber
import okhttp3.OkHttpClient

class IManageModule {

    @IManage
    fun getClient(@IManage iManageAccessTokenInterceptor: AuthTokenInterceptor): OkHttpClient {
        return OkHttpClient.Builder().apply {
            interceptors().apply {
                // This is the client's only application interceptor, so every request passes
                // through it.
                add(iManageAccessTokenInterceptor)
            }
        }.build()
    }

    @IManage
    fun getRetrofitClient(@IManage client: OkHttpClient, preferenceService: PreferenceService): Retrofit {
        return Retrofit.Builder().apply {
            baseUrl(getBaseUrl(preferenceService))

            // Unlike the Base mapper, this one drops null fields. NaN and infinities are written,
            // and maps with non-string keys become arrays of key/value pairs.
            val jsonMapper = GsonBuilder().apply {
                serializeSpecialFloatingPointValues()
                enableComplexMapKeySerialization()
            }.create()
            val jsonConverterFactory = GsonConverterFactory.create(jsonMapper)
            addConverterFactory(jsonConverterFactory)

            callFactory(client)
        }.build()
    }

    @IManage
    fun provideIManageAccessTokenInterceptor(preferenceService: PreferenceService): AuthTokenInterceptor {
        return AuthTokenInterceptor(preferenceService)
    }

    private fun getLogger(): HttpLoggingInterceptor {
        val logger = HttpLoggingInterceptor { message ->
            // Skip lines holding undecodable binary content
            if (!message.contains("\uFFFD")) {
                Timber.d(message)
            }
        }
        logger.level = HttpLoggingInterceptor.Level.BODY
        return logger
    }

    private fun getBaseUrl(preferenceService: PreferenceService): String {
        // Uses the built-in host when nothing is stored under imanage_host. The value is read each
        // time a Retrofit is built.
        return SecureSettingsStore.getSecureString("imanage_host", "https://cloudimanage.com")
    }

    /**
     * BINARY retention keeps the qualifier in class files but not at runtime.
     */
    @Retention(AnnotationRetention.BINARY)
    annotation class IManage
}

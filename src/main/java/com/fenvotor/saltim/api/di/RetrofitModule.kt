/*
 * Builds the main API stack: the Hawk and user-agent interceptors are installed on one
 * OkHttpClient, and getRetrofitClient binds that client to the portal's api3/im path with a Gson
 * converter. The @Base qualifier marks this set, and ApiModule uses it for every service except
 * DocumentLibraryApi.
 */
package com.fenvotor.saltim.api.di

import com.fenvotor.saltim.api.interceptors.AddHawkInterceptor
import com.fenvotor.saltim.api.interceptors.UserAgentInterceptor
import config.PortalConfig
import com.google.gson.GsonBuilder
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import okhttp3.OkHttpClient

object RetrofitModule {

    @Base
    fun getClient(@Base addHawkInterceptor: AddHawkInterceptor,
                  @Base userAgentInterceptor: UserAgentInterceptor): OkHttpClient {
        return OkHttpClient.Builder().apply {
            interceptors().apply {
                // Application interceptors run in insertion order, so AddHawkInterceptor sees each
                // request before UserAgentInterceptor; swapping the two changes what each one
                // sees.
                add(addHawkInterceptor)
                add(userAgentInterceptor)
            }
        }.build()
    }

    @Base
    fun getRetrofitClient(@Base client: OkHttpClient): Retrofit {
        return Retrofit.Builder().apply {
            baseUrl(getBaseUrl())

            val jsonMapper = GsonBuilder().apply {
                serializeSpecialFloatingPointValues()
                enableComplexMapKeySerialization()
                // Null fields are sent as JSON null instead of being dropped.
                serializeNulls()
            }.create()
            val jsonConverterFactory = GsonConverterFactory.create(jsonMapper)
            addConverterFactory(jsonConverterFactory)

            callFactory(client)
        }.build()
    }

    @Base
    fun provideHawkHeaderInterceptor(): AddHawkInterceptor {
        return AddHawkInterceptor()
    }

    @Base
    fun provideUserAgentInterceptor(): UserAgentInterceptor {
        return UserAgentInterceptor()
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

    private fun getBaseUrl(): String {
        // The host is read only when the Retrofit is built, so a later host change needs a new
        // instance. The trailing slash lets relative endpoint paths resolve under api3/im instead
        // of replacing its last segment.
        val host = PortalConfig.portalHost
        return "https://$host/api3/im/"
    }

    @Retention(AnnotationRetention.BINARY)
    annotation class Base
}

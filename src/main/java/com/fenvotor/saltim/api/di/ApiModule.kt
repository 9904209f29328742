/*
 * Builds the app's Retrofit service interfaces and an ExoPlayer. Every service except
 * DocumentLibraryApi comes from the @RetrofitModule.Base Retrofit. DocumentLibraryApi uses the
 * @IManageModule.IManage instance, so its calls go to that host through the auth-token
 * interceptor. Each call to any of these builders creates a new object.
 */
package com.fenvotor.saltim.api.di

import android.content.Context
import com.google.android.exoplayer2.ExoPlayer
import com.fenvotor.saltim.api.network.OlmApi
import com.fenvotor.saltim.api.network.RosterApi
import network.api.AvatarApi
import network.api.AvatarUpdateApi
import endpoints.CallApi
import network.api.DocumentLibraryApi
import network.api.LastActiveApi
import retrofit2.Retrofit
import mpop.MPopApi

object ApiModule {

    /**
     * The caller owns the new player and must release it when done.
     */
    fun exoplayer(context: Context): ExoPlayer = ExoPlayer.Builder(context).build()

    fun getAppSettingsApi(@RetrofitModule.Base retrofit: Retrofit) = retrofit.create(AvatarUpdateApi::class.java)

    fun getCallApi(@RetrofitModule.Base retrofit: Retrofit) = retrofit.create(CallApi::class.java)

    fun getIManageApi(@IManageModule.IManage retrofit: Retrofit) = retrofit.create(DocumentLibraryApi::class.java)

    fun getLastActiveAPI(@RetrofitModule.Base retrofit: Retrofit) = retrofit.create(LastActiveApi::class.java)

    fun getMPopApi(@RetrofitModule.Base retrofit: Retrofit) = retrofit.create(MPopApi::class.java)

    fun getOlmApi(@RetrofitModule.Base retrofit: Retrofit) = retrofit.create(OlmApi::class.java)

    fun getProfileApi(@RetrofitModule.Base retrofit: Retrofit) = retrofit.create(AvatarApi::class.java)

    fun getRosterApi(@RetrofitModule.Base retrofit: Retrofit) = retrofit.create(RosterApi::class.java)
}

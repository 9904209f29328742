/*
 * Supplies an AvatarUpdateApi, obtained from ApiModule.INSTANCE.getAppSettingsApi with a Retrofit
 * taken from the stored provider.
 */
package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import javax.inject.Provider;

import retrofit2.Retrofit;

import network.api.AvatarUpdateApi;

public final class ApiModule_GetAppSettingsApiFactory implements Provider<AvatarUpdateApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_GetAppSettingsApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  public static ApiModule_GetAppSettingsApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_GetAppSettingsApiFactory(retrofitProvider);
  }

  /**
   * Callers get an AvatarUpdateApi here, whatever the method name suggests; the value from
   * ApiModule is passed to ViewUtils2.checkNotNull before being returned.
   */
  public static AvatarUpdateApi getAppSettingsApi(Retrofit retrofit) {
    AvatarUpdateApi appSettingsApi = ApiModule.INSTANCE.getAppSettingsApi(retrofit);
    ViewUtils2.checkNotNull(appSettingsApi);
    return appSettingsApi;
  }

  @Override
  public AvatarUpdateApi get() {
    // The Retrofit is resolved on each call, not when the factory is built.
    return getAppSettingsApi(retrofitProvider.get());
  }
}

/*
 * Supplies an AvatarApi, created by ApiModule.INSTANCE.getProfileApi from a Retrofit resolved
 * through the stored provider.
 */
package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import javax.inject.Provider;

import retrofit2.Retrofit;

import network.api.AvatarApi;

public final class ApiModule_GetProfileApiFactory implements Provider<AvatarApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_GetProfileApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  public static ApiModule_GetProfileApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_GetProfileApiFactory(retrofitProvider);
  }

  /**
   * Despite the profile naming, the value produced is an AvatarApi; it is passed to
   * ViewUtils2.checkNotNull before it is returned.
   */
  public static AvatarApi getProfileApi(Retrofit retrofit) {
    AvatarApi profileApi = ApiModule.INSTANCE.getProfileApi(retrofit);
    ViewUtils2.checkNotNull(profileApi);
    return profileApi;
  }

  @Override
  public AvatarApi get() {
    // The provider is queried on every call, not at construction.
    return getProfileApi(retrofitProvider.get());
  }
}

package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import inject.InstanceProvider;

import rest.RestClient;

import network.api.AvatarApi;

/**
 * Supplies AvatarApi from ApiModule. The REST client is resolved on every get(), and the module is
 * asked anew each time.
 */
public final class ApiModule_GetProfileApiFactory implements InstanceProvider<AvatarApi> {
  private final InstanceProvider<RestClient> retrofitProvider;

  public ApiModule_GetProfileApiFactory(InstanceProvider<RestClient> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  public static ApiModule_GetProfileApiFactory create(InstanceProvider<RestClient> retrofitProvider) {
    return new ApiModule_GetProfileApiFactory(retrofitProvider);
  }

  public static AvatarApi getProfileApi(RestClient retrofit) {
    AvatarApi profileApi = ApiModule.INSTANCE.getProfileApi(retrofit);
    ViewUtils2.checkNotNull(profileApi);
    return profileApi;
  }

  @Override
  public AvatarApi get() {
    return getProfileApi(retrofitProvider.get());
  }
}

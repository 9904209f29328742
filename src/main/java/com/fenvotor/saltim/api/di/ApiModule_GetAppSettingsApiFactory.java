package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import inject.InstanceProvider;

import rest.RestClient;

import network.api.AvatarUpdateApi;

/**
 * Supplies AvatarUpdateApi from ApiModule. Each get() resolves the REST client and calls the
 * module again, and nothing is kept here.
 */
public final class ApiModule_GetAppSettingsApiFactory implements InstanceProvider<AvatarUpdateApi> {
  private final InstanceProvider<RestClient> retrofitProvider;

  public ApiModule_GetAppSettingsApiFactory(InstanceProvider<RestClient> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  public static ApiModule_GetAppSettingsApiFactory create(InstanceProvider<RestClient> retrofitProvider) {
    return new ApiModule_GetAppSettingsApiFactory(retrofitProvider);
  }

  public static AvatarUpdateApi getAppSettingsApi(RestClient retrofit) {
    AvatarUpdateApi appSettingsApi = ApiModule.INSTANCE.getAppSettingsApi(retrofit);
    ViewUtils2.checkNotNull(appSettingsApi);
    return appSettingsApi;
  }

  @Override
  public AvatarUpdateApi get() {
    return getAppSettingsApi(retrofitProvider.get());
  }
}

package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import inject.InstanceProvider;

import rest.RestClient;

import network.api.LastActiveApi;

/**
 * Supplies LastActiveApi from ApiModule. The REST client is resolved on every get() and the module
 * is asked again each time.
 */
public final class ApiModule_GetLastActiveAPIFactory implements InstanceProvider<LastActiveApi> {
  private final InstanceProvider<RestClient> retrofitProvider;

  public ApiModule_GetLastActiveAPIFactory(InstanceProvider<RestClient> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  public static ApiModule_GetLastActiveAPIFactory create(InstanceProvider<RestClient> retrofitProvider) {
    return new ApiModule_GetLastActiveAPIFactory(retrofitProvider);
  }

  public static LastActiveApi getLastActiveAPI(RestClient retrofit) {
    LastActiveApi lastActiveAPI = ApiModule.INSTANCE.getLastActiveAPI(retrofit);
    ViewUtils2.checkNotNull(lastActiveAPI);
    return lastActiveAPI;
  }

  @Override
  public LastActiveApi get() {
    return getLastActiveAPI(retrofitProvider.get());
  }
}

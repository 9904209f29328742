package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import inject.InstanceProvider;

import rest.RestClient;

import endpoints.CallApi;

/**
 * Supplies CallApi from ApiModule. Every get() resolves the REST client afresh and asks the module
 * again; nothing is cached.
 */
public final class ApiModule_GetCallApiFactory implements InstanceProvider<CallApi> {
  private final InstanceProvider<RestClient> retrofitProvider;

  public ApiModule_GetCallApiFactory(InstanceProvider<RestClient> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  public static ApiModule_GetCallApiFactory create(InstanceProvider<RestClient> retrofitProvider) {
    return new ApiModule_GetCallApiFactory(retrofitProvider);
  }

  public static CallApi getCallApi(RestClient retrofit) {
    CallApi callApi = ApiModule.INSTANCE.getCallApi(retrofit);
    ViewUtils2.checkNotNull(callApi);
    return callApi;
  }

  @Override
  public CallApi get() {
    return getCallApi(retrofitProvider.get());
  }
}

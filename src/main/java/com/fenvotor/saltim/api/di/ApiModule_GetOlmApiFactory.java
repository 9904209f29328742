package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import com.fenvotor.saltim.api.network.OlmApi;

import inject.InstanceProvider;

import rest.RestClient;

/**
 * Supplies OlmApi from ApiModule. Each get() resolves the REST client afresh and asks the module
 * again; no instance is kept.
 */
public final class ApiModule_GetOlmApiFactory implements InstanceProvider<OlmApi> {
  private final InstanceProvider<RestClient> retrofitProvider;

  public ApiModule_GetOlmApiFactory(InstanceProvider<RestClient> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  public static ApiModule_GetOlmApiFactory create(InstanceProvider<RestClient> retrofitProvider) {
    return new ApiModule_GetOlmApiFactory(retrofitProvider);
  }

  public static OlmApi getOlmApi(RestClient retrofit) {
    OlmApi olmApi = ApiModule.INSTANCE.getOlmApi(retrofit);
    ViewUtils2.checkNotNull(olmApi);
    return olmApi;
  }

  @Override
  public OlmApi get() {
    return getOlmApi(retrofitProvider.get());
  }
}

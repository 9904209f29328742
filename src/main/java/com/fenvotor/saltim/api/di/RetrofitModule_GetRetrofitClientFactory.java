package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import inject.InstanceProvider;

import rest.RestClient;

import http.HttpClient;

/**
 * Builds the REST client from the HTTP client. The HTTP client is resolved afresh on every get(),
 * and nothing is cached here.
 */
public final class RetrofitModule_GetRetrofitClientFactory implements InstanceProvider<RestClient> {
  private final InstanceProvider<HttpClient> clientProvider;

  public RetrofitModule_GetRetrofitClientFactory(InstanceProvider<HttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public RestClient get() {
    return getRetrofitClient(clientProvider.get());
  }

  public static RetrofitModule_GetRetrofitClientFactory create(
      InstanceProvider<HttpClient> clientProvider) {
    return new RetrofitModule_GetRetrofitClientFactory(clientProvider);
  }

  public static RestClient getRetrofitClient(HttpClient client) {
    RestClient retrofitClient = RetrofitModule.INSTANCE.getRetrofitClient(client);
    ViewUtils2.checkNotNull(retrofitClient);
    return retrofitClient;
  }
}

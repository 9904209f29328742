package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import inject.InstanceProvider;

import rest.RestClient;

import preferences.PreferenceService;

import http.HttpClient;

/**
 * Builds the REST client from the held IManageModule. Every get() resolves both the HTTP client
 * and the preference service anew, so this class never reuses a client between calls.
 */
public final class IManageModule_GetRetrofitClientFactory implements InstanceProvider<RestClient> {
  private final IManageModule module;

  private final InstanceProvider<HttpClient> clientProvider;

  private final InstanceProvider<PreferenceService> preferenceServiceProvider;

  public IManageModule_GetRetrofitClientFactory(IManageModule module,
      InstanceProvider<HttpClient> clientProvider,
      InstanceProvider<PreferenceService> preferenceServiceProvider) {
    this.module = module;
    this.clientProvider = clientProvider;
    this.preferenceServiceProvider = preferenceServiceProvider;
  }

  @Override
  public RestClient get() {
    return getRetrofitClient(module, clientProvider.get(), preferenceServiceProvider.get());
  }

  public static IManageModule_GetRetrofitClientFactory create(IManageModule module,
      InstanceProvider<HttpClient> clientProvider,
      InstanceProvider<PreferenceService> preferenceServiceProvider) {
    return new IManageModule_GetRetrofitClientFactory(module, clientProvider, preferenceServiceProvider);
  }

  public static RestClient getRetrofitClient(IManageModule instance, HttpClient client,
      PreferenceService preferenceService) {
    RestClient retrofitClient = instance.getRetrofitClient(client, preferenceService);
    ViewUtils2.checkNotNull(retrofitClient);
    return retrofitClient;
  }
}

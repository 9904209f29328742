package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import mpop.MPopApi;

import inject.InstanceProvider;

import rest.RestClient;

/**
 * Supplies MPopApi from ApiModule. Every get() resolves the REST client and calls the module
 * again; nothing is cached.
 */
public final class ApiModule_GetMPopApiFactory implements InstanceProvider<MPopApi> {
  private final InstanceProvider<RestClient> retrofitProvider;

  public ApiModule_GetMPopApiFactory(InstanceProvider<RestClient> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  public static ApiModule_GetMPopApiFactory create(InstanceProvider<RestClient> retrofitProvider) {
    return new ApiModule_GetMPopApiFactory(retrofitProvider);
  }

  public static MPopApi getMPopApi(RestClient retrofit) {
    MPopApi mPopApi = ApiModule.INSTANCE.getMPopApi(retrofit);
    ViewUtils2.checkNotNull(mPopApi);
    return mPopApi;
  }

  @Override
  public MPopApi get() {
    return getMPopApi(retrofitProvider.get());
  }
}

package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import inject.InstanceProvider;

import rest.RestClient;

import network.api.DocumentLibraryApi;

/**
 * Supplies DocumentLibraryApi from ApiModule. Each get() resolves the REST client and calls the
 * module anew, and no instance is kept.
 */
public final class ApiModule_GetIManageApiFactory implements InstanceProvider<DocumentLibraryApi> {
  private final InstanceProvider<RestClient> retrofitProvider;

  public ApiModule_GetIManageApiFactory(InstanceProvider<RestClient> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  public static ApiModule_GetIManageApiFactory create(InstanceProvider<RestClient> retrofitProvider) {
    return new ApiModule_GetIManageApiFactory(retrofitProvider);
  }

  public static DocumentLibraryApi getIManageApi(RestClient retrofit) {
    DocumentLibraryApi iManageApi = ApiModule.INSTANCE.getIManageApi(retrofit);
    ViewUtils2.checkNotNull(iManageApi);
    return iManageApi;
  }

  @Override
  public DocumentLibraryApi get() {
    return getIManageApi(retrofitProvider.get());
  }
}

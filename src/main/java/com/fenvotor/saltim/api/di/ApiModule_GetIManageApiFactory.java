/*
 * Supplies a DocumentLibraryApi: get resolves a Retrofit from the stored provider and passes it to
 * ApiModule.INSTANCE.getIManageApi.
 */
package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import javax.inject.Provider;

import retrofit2.Retrofit;

import network.api.DocumentLibraryApi;

public final class ApiModule_GetIManageApiFactory implements Provider<DocumentLibraryApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_GetIManageApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  public static ApiModule_GetIManageApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_GetIManageApiFactory(retrofitProvider);
  }

  /**
   * Static form that lets callers already holding a Retrofit skip the provider; the value from
   * ApiModule passes through ViewUtils2.checkNotNull before it is returned.
   */
  public static DocumentLibraryApi getIManageApi(Retrofit retrofit) {
    DocumentLibraryApi iManageApi = ApiModule.INSTANCE.getIManageApi(retrofit);
    ViewUtils2.checkNotNull(iManageApi);
    return iManageApi;
  }

  @Override
  public DocumentLibraryApi get() {
    // The provider is queried on every call, not at construction.
    return getIManageApi(retrofitProvider.get());
  }
}

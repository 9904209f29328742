/*
 * Supplies an MPopApi, created by ApiModule.INSTANCE.getMPopApi from a Retrofit resolved through
 * the stored provider.
 */
package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import mpop.MPopApi;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_GetMPopApiFactory implements Provider<MPopApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_GetMPopApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  public static ApiModule_GetMPopApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_GetMPopApiFactory(retrofitProvider);
  }

  /**
   * Static form for callers already holding a Retrofit; the result goes through
   * ViewUtils2.checkNotNull before return.
   */
  public static MPopApi getMPopApi(Retrofit retrofit) {
    MPopApi mPopApi = ApiModule.INSTANCE.getMPopApi(retrofit);
    ViewUtils2.checkNotNull(mPopApi);
    return mPopApi;
  }

  @Override
  public MPopApi get() {
    // The provider is consulted on every call.
    return getMPopApi(retrofitProvider.get());
  }
}

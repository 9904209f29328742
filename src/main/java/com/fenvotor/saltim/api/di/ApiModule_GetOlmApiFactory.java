/*
 * Supplies an OlmApi by passing a Retrofit, taken from the stored provider, to
 * ApiModule.INSTANCE.getOlmApi.
 */
package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import com.fenvotor.saltim.api.network.OlmApi;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_GetOlmApiFactory implements Provider<OlmApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_GetOlmApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  public static ApiModule_GetOlmApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_GetOlmApiFactory(retrofitProvider);
  }

  /**
   * Static form that needs no factory instance; the OlmApi returned by ApiModule is passed through
   * ViewUtils2.checkNotNull first.
   */
  public static OlmApi getOlmApi(Retrofit retrofit) {
    OlmApi olmApi = ApiModule.INSTANCE.getOlmApi(retrofit);
    ViewUtils2.checkNotNull(olmApi);
    return olmApi;
  }

  @Override
  public OlmApi get() {
    // The Retrofit is resolved on each call rather than cached.
    return getOlmApi(retrofitProvider.get());
  }
}

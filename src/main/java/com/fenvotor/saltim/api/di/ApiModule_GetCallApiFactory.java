/*
 * Supplies a CallApi by taking a Retrofit from its provider and passing it to
 * ApiModule.INSTANCE.getCallApi.
 */
package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import javax.inject.Provider;

import retrofit2.Retrofit;

import endpoints.CallApi;

public final class ApiModule_GetCallApiFactory implements Provider<CallApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_GetCallApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  public static ApiModule_GetCallApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_GetCallApiFactory(retrofitProvider);
  }

  /**
   * Static form that callers holding a Retrofit can use directly; the API from ApiModule is handed
   * to ViewUtils2.checkNotNull before it is returned.
   */
  public static CallApi getCallApi(Retrofit retrofit) {
    CallApi callApi = ApiModule.INSTANCE.getCallApi(retrofit);
    ViewUtils2.checkNotNull(callApi);
    return callApi;
  }

  @Override
  public CallApi get() {
    return getCallApi(retrofitProvider.get());
  }
}

/*
 * Supplies a LastActiveApi by resolving a Retrofit from the stored provider and handing it to
 * ApiModule.INSTANCE.getLastActiveAPI.
 */
package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import javax.inject.Provider;

import retrofit2.Retrofit;

import network.api.LastActiveApi;

public final class ApiModule_GetLastActiveAPIFactory implements Provider<LastActiveApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_GetLastActiveAPIFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  public static ApiModule_GetLastActiveAPIFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_GetLastActiveAPIFactory(retrofitProvider);
  }

  /**
   * Static form usable without a factory instance; the API object from ApiModule is handed to
   * ViewUtils2.checkNotNull before being returned.
   */
  public static LastActiveApi getLastActiveAPI(Retrofit retrofit) {
    LastActiveApi lastActiveAPI = ApiModule.INSTANCE.getLastActiveAPI(retrofit);
    ViewUtils2.checkNotNull(lastActiveAPI);
    return lastActiveAPI;
  }

  @Override
  public LastActiveApi get() {
    // The Retrofit is fetched from the provider at each call, not once at construction.
    return getLastActiveAPI(retrofitProvider.get());
  }
}

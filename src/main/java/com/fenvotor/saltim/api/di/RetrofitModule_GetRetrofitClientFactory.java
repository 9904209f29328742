/*
 * Supplies a Retrofit built by RetrofitModule.INSTANCE.getRetrofitClient from an OkHttpClient
 * resolved through the stored provider.
 */
package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import javax.inject.Provider;

import retrofit2.Retrofit;

import okhttp3.OkHttpClient;

public final class RetrofitModule_GetRetrofitClientFactory implements Provider<Retrofit> {
  private final Provider<OkHttpClient> clientProvider;

  public RetrofitModule_GetRetrofitClientFactory(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public Retrofit get() {
    // The client is resolved on each call, not when the factory is created.
    return getRetrofitClient(clientProvider.get());
  }

  public static RetrofitModule_GetRetrofitClientFactory create(
      Provider<OkHttpClient> clientProvider) {
    return new RetrofitModule_GetRetrofitClientFactory(clientProvider);
  }

  /**
   * Static form for callers that already hold a client; the Retrofit from the module goes through
   * ViewUtils2.checkNotNull before return.
   */
  public static Retrofit getRetrofitClient(OkHttpClient client) {
    Retrofit retrofitClient = RetrofitModule.INSTANCE.getRetrofitClient(client);
    ViewUtils2.checkNotNull(retrofitClient);
    return retrofitClient;
  }
}

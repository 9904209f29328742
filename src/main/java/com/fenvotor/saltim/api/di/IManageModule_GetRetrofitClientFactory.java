/*
 * Supplies a Retrofit from IManageModule.getRetrofitClient, which receives an OkHttpClient and a
 * PreferenceService resolved from providers at each get call. Its OkHttpClient input has the type
 * IManageModule_GetClientFactory produces, and that factory takes the AuthTokenInterceptor type
 * made by IManageModule_ProvideIManageAccessTokenInterceptorFactory. This lets interceptor, client
 * and Retrofit be chained in that order.
 */
package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import javax.inject.Provider;

import retrofit2.Retrofit;

import preferences.PreferenceService;

import okhttp3.OkHttpClient;

public final class IManageModule_GetRetrofitClientFactory implements Provider<Retrofit> {
  private final IManageModule module;

  private final Provider<OkHttpClient> clientProvider;

  private final Provider<PreferenceService> preferenceServiceProvider;

  public IManageModule_GetRetrofitClientFactory(IManageModule module,
      Provider<OkHttpClient> clientProvider,
      Provider<PreferenceService> preferenceServiceProvider) {
    this.module = module;
    this.clientProvider = clientProvider;
    this.preferenceServiceProvider = preferenceServiceProvider;
  }

  @Override
  public Retrofit get() {
    // Both providers are queried each time, the client first and then the preference service,
    // following Java's left-to-right argument evaluation, before the module method runs.
    return getRetrofitClient(module, clientProvider.get(), preferenceServiceProvider.get());
  }

  public static IManageModule_GetRetrofitClientFactory create(IManageModule module,
      Provider<OkHttpClient> clientProvider,
      Provider<PreferenceService> preferenceServiceProvider) {
    return new IManageModule_GetRetrofitClientFactory(module, clientProvider, preferenceServiceProvider);
  }

  public static Retrofit getRetrofitClient(IManageModule instance, OkHttpClient client,
      PreferenceService preferenceService) {
    // The Retrofit from the module goes through ViewUtils2.checkNotNull before being returned.
    Retrofit retrofitClient = instance.getRetrofitClient(client, preferenceService);
    ViewUtils2.checkNotNull(retrofitClient);
    return retrofitClient;
  }
}

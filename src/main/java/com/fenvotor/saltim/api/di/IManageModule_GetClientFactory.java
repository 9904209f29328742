/*
 * Supplies the OkHttpClient built by an IManageModule held by the factory, passing it an
 * AuthTokenInterceptor resolved from a provider. Unlike the ApiModule and RetrofitModule
 * factories, it calls the module object it was given rather than a shared INSTANCE.
 */
package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import app.network.AuthTokenInterceptor;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class IManageModule_GetClientFactory implements Provider<OkHttpClient> {
  /**
   * The module object whose getClient builds the client; the caller of create supplies it, and it
   * is never resolved per call.
   */
  private final IManageModule module;

  private final Provider<AuthTokenInterceptor> iManageAccessTokenInterceptorProvider;

  public IManageModule_GetClientFactory(IManageModule module,
      Provider<AuthTokenInterceptor> iManageAccessTokenInterceptorProvider) {
    this.module = module;
    this.iManageAccessTokenInterceptorProvider = iManageAccessTokenInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // The interceptor is resolved on each call; the module stays fixed.
    return getClient(module, iManageAccessTokenInterceptorProvider.get());
  }

  public static IManageModule_GetClientFactory create(IManageModule module,
      Provider<AuthTokenInterceptor> iManageAccessTokenInterceptorProvider) {
    return new IManageModule_GetClientFactory(module, iManageAccessTokenInterceptorProvider);
  }

  public static OkHttpClient getClient(IManageModule instance,
      AuthTokenInterceptor iManageAccessTokenInterceptor) {
    // The client from the module passes through ViewUtils2.checkNotNull before it is returned.
    OkHttpClient client = instance.getClient(iManageAccessTokenInterceptor);
    ViewUtils2.checkNotNull(client);
    return client;
  }
}

package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import app.network.AuthTokenInterceptor;

import inject.InstanceProvider;

import http.HttpClient;

/**
 * Unlike the ApiModule factories, this one delegates to an IManageModule instance it holds rather
 * than to a shared singleton. The interceptor is resolved from its provider on every get().
 */
public final class IManageModule_GetClientFactory implements InstanceProvider<HttpClient> {
  private final IManageModule module;

  private final InstanceProvider<AuthTokenInterceptor> iManageAccessTokenInterceptorProvider;

  public IManageModule_GetClientFactory(IManageModule module,
      InstanceProvider<AuthTokenInterceptor> iManageAccessTokenInterceptorProvider) {
    this.module = module;
    this.iManageAccessTokenInterceptorProvider = iManageAccessTokenInterceptorProvider;
  }

  @Override
  public HttpClient get() {
    return getClient(module, iManageAccessTokenInterceptorProvider.get());
  }

  public static IManageModule_GetClientFactory create(IManageModule module,
      InstanceProvider<AuthTokenInterceptor> iManageAccessTokenInterceptorProvider) {
    return new IManageModule_GetClientFactory(module, iManageAccessTokenInterceptorProvider);
  }

  public static HttpClient getClient(IManageModule instance,
      AuthTokenInterceptor iManageAccessTokenInterceptor) {
    HttpClient client = instance.getClient(iManageAccessTokenInterceptor);
    ViewUtils2.checkNotNull(client);
    return client;
  }
}

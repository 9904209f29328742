package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import com.fenvotor.saltim.api.interceptors.AddHawkInterceptor;
import com.fenvotor.saltim.api.interceptors.UserAgentInterceptor;

import inject.InstanceProvider;

import http.HttpClient;

/**
 * Builds the HTTP client from the two interceptors, resolving each from its provider on every
 * get(). The arguments are passed in the order of RetrofitModule.getClient's parameters.
 */
public final class RetrofitModule_GetClientFactory implements InstanceProvider<HttpClient> {
  private final InstanceProvider<AddHawkInterceptor> addHawkInterceptorProvider;

  private final InstanceProvider<UserAgentInterceptor> userAgentInterceptorProvider;

  public RetrofitModule_GetClientFactory(
      InstanceProvider<AddHawkInterceptor> addHawkInterceptorProvider,
      InstanceProvider<UserAgentInterceptor> userAgentInterceptorProvider) {
    this.addHawkInterceptorProvider = addHawkInterceptorProvider;
    this.userAgentInterceptorProvider = userAgentInterceptorProvider;
  }

  @Override
  public HttpClient get() {
    return getClient(addHawkInterceptorProvider.get(), userAgentInterceptorProvider.get());
  }

  public static RetrofitModule_GetClientFactory create(
      InstanceProvider<AddHawkInterceptor> addHawkInterceptorProvider,
      InstanceProvider<UserAgentInterceptor> userAgentInterceptorProvider) {
    return new RetrofitModule_GetClientFactory(addHawkInterceptorProvider, userAgentInterceptorProvider);
  }

  public static HttpClient getClient(AddHawkInterceptor addHawkInterceptor,
      UserAgentInterceptor userAgentInterceptor) {
    HttpClient client = RetrofitModule.INSTANCE.getClient(addHawkInterceptor, userAgentInterceptor);
    ViewUtils2.checkNotNull(client);
    return client;
  }
}

/*
 * Supplies the OkHttpClient from RetrofitModule.INSTANCE.getClient, giving it an
 * AddHawkInterceptor and a UserAgentInterceptor resolved from providers. Those two interceptor
 * types are the ones produced by RetrofitModule_ProvideHawkHeaderInterceptorFactory and
 * RetrofitModule_ProvideUserAgentInterceptorFactory. The client type is what
 * RetrofitModule_GetRetrofitClientFactory takes in, so these factories can be chained.
 */
package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import com.fenvotor.saltim.api.interceptors.AddHawkInterceptor;
import com.fenvotor.saltim.api.interceptors.UserAgentInterceptor;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class RetrofitModule_GetClientFactory implements Provider<OkHttpClient> {
  private final Provider<AddHawkInterceptor> addHawkInterceptorProvider;

  private final Provider<UserAgentInterceptor> userAgentInterceptorProvider;

  public RetrofitModule_GetClientFactory(
      Provider<AddHawkInterceptor> addHawkInterceptorProvider,
      Provider<UserAgentInterceptor> userAgentInterceptorProvider) {
    this.addHawkInterceptorProvider = addHawkInterceptorProvider;
    this.userAgentInterceptorProvider = userAgentInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // The Hawk interceptor provider is queried before the user agent one, following Java's
    // left-to-right argument evaluation; both are resolved on every call.
    return getClient(addHawkInterceptorProvider.get(), userAgentInterceptorProvider.get());
  }

  public static RetrofitModule_GetClientFactory create(
      Provider<AddHawkInterceptor> addHawkInterceptorProvider,
      Provider<UserAgentInterceptor> userAgentInterceptorProvider) {
    return new RetrofitModule_GetClientFactory(addHawkInterceptorProvider, userAgentInterceptorProvider);
  }

  public static OkHttpClient getClient(AddHawkInterceptor addHawkInterceptor,
      UserAgentInterceptor userAgentInterceptor) {
    // The client built by the module passes through ViewUtils2.checkNotNull before return.
    OkHttpClient client = RetrofitModule.INSTANCE.getClient(addHawkInterceptor, userAgentInterceptor);
    ViewUtils2.checkNotNull(client);
    return client;
  }
}

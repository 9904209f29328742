/*
 * Supplies an AuthTokenInterceptor by calling provideIManageAccessTokenInterceptor on the
 * IManageModule held by the factory, with a PreferenceService taken from the provider. The
 * interceptor type matches the input of IManageModule_GetClientFactory.
 */
package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import app.network.AuthTokenInterceptor;

import javax.inject.Provider;

import preferences.PreferenceService;

public final class IManageModule_ProvideIManageAccessTokenInterceptorFactory implements Provider<AuthTokenInterceptor> {
  private final IManageModule module;

  private final Provider<PreferenceService> preferenceServiceProvider;

  public IManageModule_ProvideIManageAccessTokenInterceptorFactory(IManageModule module,
      Provider<PreferenceService> preferenceServiceProvider) {
    this.module = module;
    this.preferenceServiceProvider = preferenceServiceProvider;
  }

  @Override
  public AuthTokenInterceptor get() {
    // The PreferenceService is resolved on each call, so the module receives whatever the provider
    // returns at that moment rather than a value fixed at construction.
    return provideIManageAccessTokenInterceptor(module, preferenceServiceProvider.get());
  }

  public static IManageModule_ProvideIManageAccessTokenInterceptorFactory create(
      IManageModule module,
      Provider<PreferenceService> preferenceServiceProvider) {
    return new IManageModule_ProvideIManageAccessTokenInterceptorFactory(module, preferenceServiceProvider);
  }

  public static AuthTokenInterceptor provideIManageAccessTokenInterceptor(IManageModule instance,
      PreferenceService preferenceService) {
    // The interceptor from the module is passed to ViewUtils2.checkNotNull before it is returned.
    AuthTokenInterceptor interceptor = instance.provideIManageAccessTokenInterceptor(preferenceService);
    ViewUtils2.checkNotNull(interceptor);
    return interceptor;
  }
}

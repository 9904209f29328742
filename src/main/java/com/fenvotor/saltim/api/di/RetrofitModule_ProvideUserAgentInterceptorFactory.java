/*
 * Supplies a UserAgentInterceptor from RetrofitModule.INSTANCE.provideUserAgentInterceptor. With
 * no inputs and no fields, one factory object serves all callers, and create returns it.
 */
package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import com.fenvotor.saltim.api.interceptors.UserAgentInterceptor;

import javax.inject.Provider;

public final class RetrofitModule_ProvideUserAgentInterceptorFactory implements Provider<UserAgentInterceptor> {
  @Override
  public UserAgentInterceptor get() {
    return provideUserAgentInterceptor();
  }

  public static RetrofitModule_ProvideUserAgentInterceptorFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * The module's interceptor goes through ViewUtils2.checkNotNull before being returned.
   */
  public static UserAgentInterceptor provideUserAgentInterceptor() {
    UserAgentInterceptor interceptor = RetrofitModule.INSTANCE.provideUserAgentInterceptor();
    ViewUtils2.checkNotNull(interceptor);
    return interceptor;
  }

  /**
   * This holder class is initialised by the JVM on first access, so INSTANCE is built lazily the
   * first time create runs.
   */
  public static final class InstanceHolder {
    public static final RetrofitModule_ProvideUserAgentInterceptorFactory INSTANCE = new RetrofitModule_ProvideUserAgentInterceptorFactory();
  }
}

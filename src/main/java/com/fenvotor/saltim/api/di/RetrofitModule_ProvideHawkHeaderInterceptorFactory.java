/*
 * Supplies an AddHawkInterceptor from RetrofitModule.INSTANCE.provideHawkHeaderInterceptor. The
 * factory takes no dependencies and holds no state, so create hands every caller the same shared
 * instance.
 */
package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import com.fenvotor.saltim.api.interceptors.AddHawkInterceptor;

import javax.inject.Provider;

public final class RetrofitModule_ProvideHawkHeaderInterceptorFactory implements Provider<AddHawkInterceptor> {
  @Override
  public AddHawkInterceptor get() {
    return provideHawkHeaderInterceptor();
  }

  public static RetrofitModule_ProvideHawkHeaderInterceptorFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * The interceptor is passed to ViewUtils2.checkNotNull before it is returned.
   */
  public static AddHawkInterceptor provideHawkHeaderInterceptor() {
    AddHawkInterceptor interceptor = RetrofitModule.INSTANCE.provideHawkHeaderInterceptor();
    ViewUtils2.checkNotNull(interceptor);
    return interceptor;
  }

  /**
   * The JVM initialises this holder, and so INSTANCE, only when it is first accessed, which
   * happens through create.
   */
  public static final class InstanceHolder {
    public static final RetrofitModule_ProvideHawkHeaderInterceptorFactory INSTANCE = new RetrofitModule_ProvideHawkHeaderInterceptorFactory();
  }
}

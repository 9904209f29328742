/*
 * Supplies a RosterApi by handing a Retrofit from the stored provider to
 * ApiModule.INSTANCE.getRosterApi; RemoteDataSource_Factory takes a RosterApi provider of this
 * type.
 */
package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import com.fenvotor.saltim.api.network.RosterApi;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_GetRosterApiFactory implements Provider<RosterApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_GetRosterApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  public static ApiModule_GetRosterApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_GetRosterApiFactory(retrofitProvider);
  }

  /**
   * Static form for callers with a Retrofit in hand; the result goes through
   * ViewUtils2.checkNotNull before return.
   */
  public static RosterApi getRosterApi(Retrofit retrofit) {
    RosterApi rosterApi = ApiModule.INSTANCE.getRosterApi(retrofit);
    ViewUtils2.checkNotNull(rosterApi);
    return rosterApi;
  }

  @Override
  public RosterApi get() {
    // The Retrofit is resolved at each call.
    return getRosterApi(retrofitProvider.get());
  }
}

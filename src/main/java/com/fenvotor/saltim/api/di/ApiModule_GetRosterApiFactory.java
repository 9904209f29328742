package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import com.fenvotor.saltim.api.network.RosterApi;

import inject.InstanceProvider;

import rest.RestClient;

/**
 * Supplies RosterApi from ApiModule. Every get() resolves the REST client and calls the module
 * again, and nothing is kept here.
 */
public final class ApiModule_GetRosterApiFactory implements InstanceProvider<RosterApi> {
  private final InstanceProvider<RestClient> retrofitProvider;

  public ApiModule_GetRosterApiFactory(InstanceProvider<RestClient> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  public static ApiModule_GetRosterApiFactory create(InstanceProvider<RestClient> retrofitProvider) {
    return new ApiModule_GetRosterApiFactory(retrofitProvider);
  }

  public static RosterApi getRosterApi(RestClient retrofit) {
    RosterApi rosterApi = ApiModule.INSTANCE.getRosterApi(retrofit);
    ViewUtils2.checkNotNull(rosterApi);
    return rosterApi;
  }

  @Override
  public RosterApi get() {
    return getRosterApi(retrofitProvider.get());
  }
}

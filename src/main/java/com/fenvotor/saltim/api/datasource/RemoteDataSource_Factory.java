/*
 * Builds RemoteDataSource objects from three providers, for RosterApi, DeviceService and
 * PreferenceService. The constructor and create only store the providers and resolve nothing. When
 * get is called, it pulls one value from each provider and passes them to newInstance, which calls
 * the RemoteDataSource constructor directly.
 */
package com.fenvotor.saltim.api.datasource;

import com.fenvotor.saltim.api.network.RosterApi;

import javax.inject.Provider;

import services.DeviceService;
import preferences.PreferenceService;

public final class RemoteDataSource_Factory implements Provider<RemoteDataSource> {
  private final Provider<RosterApi> rosterApiProvider;

  private final Provider<DeviceService> deviceServiceProvider;

  private final Provider<PreferenceService> preferenceServiceProvider;

  public RemoteDataSource_Factory(Provider<RosterApi> rosterApiProvider,
      Provider<DeviceService> deviceServiceProvider,
      Provider<PreferenceService> preferenceServiceProvider) {
    this.rosterApiProvider = rosterApiProvider;
    this.deviceServiceProvider = deviceServiceProvider;
    this.preferenceServiceProvider = preferenceServiceProvider;
  }

  public static RemoteDataSource_Factory create(Provider<RosterApi> rosterApiProvider,
      Provider<DeviceService> deviceServiceProvider,
      Provider<PreferenceService> preferenceServiceProvider) {
    return new RemoteDataSource_Factory(rosterApiProvider, deviceServiceProvider, preferenceServiceProvider);
  }

  /**
   * Static form for callers that already hold the three dependencies; it skips the providers.
   */
  public static RemoteDataSource newInstance(RosterApi rosterApi, DeviceService deviceService,
      PreferenceService preferenceService) {
    return new RemoteDataSource(rosterApi, deviceService, preferenceService);
  }

  @Override
  public RemoteDataSource get() {
    // Each call resolves all three providers again and constructs a new RemoteDataSource, so
    // whether the dependencies are shared depends on what those providers return.
    return newInstance(rosterApiProvider.get(), deviceServiceProvider.get(), preferenceServiceProvider.get());
  }
}

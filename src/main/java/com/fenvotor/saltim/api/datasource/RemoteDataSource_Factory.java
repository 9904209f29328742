package com.fenvotor.saltim.api.datasource;

import com.fenvotor.saltim.api.network.RosterApi;

import inject.InstanceProvider;

import services.DeviceService;
import preferences.PreferenceService;

/**
 * Builds a new RemoteDataSource on every get(). The roster API, device service and preference
 * service are each resolved from their providers at that moment.
 */
public final class RemoteDataSource_Factory implements InstanceProvider<RemoteDataSource> {
  private final InstanceProvider<RosterApi> rosterApiProvider;

  private final InstanceProvider<DeviceService> deviceServiceProvider;

  private final InstanceProvider<PreferenceService> preferenceServiceProvider;

  public RemoteDataSource_Factory(InstanceProvider<RosterApi> rosterApiProvider,
      InstanceProvider<DeviceService> deviceServiceProvider,
      InstanceProvider<PreferenceService> preferenceServiceProvider) {
    this.rosterApiProvider = rosterApiProvider;
    this.deviceServiceProvider = deviceServiceProvider;
    this.preferenceServiceProvider = preferenceServiceProvider;
  }

  public static RemoteDataSource_Factory create(InstanceProvider<RosterApi> rosterApiProvider,
      InstanceProvider<DeviceService> deviceServiceProvider,
      InstanceProvider<PreferenceService> preferenceServiceProvider) {
    return new RemoteDataSource_Factory(rosterApiProvider, deviceServiceProvider, preferenceServiceProvider);
  }

  /**
   * Builds from dependencies the caller has already resolved, without going through any provider.
   */
  public static RemoteDataSource newInstance(RosterApi rosterApi, DeviceService deviceService,
      PreferenceService preferenceService) {
    return new RemoteDataSource(rosterApi, deviceService, preferenceService);
  }

  @Override
  public RemoteDataSource get() {
    return newInstance(rosterApiProvider.get(), deviceServiceProvider.get(), preferenceServiceProvider.get());
  }
}

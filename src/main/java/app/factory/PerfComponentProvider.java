/*
 * Supplies FirebasePerformance instances to a javax.inject graph by combining seven module
 * factories. The constructor keeps each factory as a final provider field. get() then resolves
 * every one of them in turn and hands the results, in order, to the FirebasePerformance
 * constructor. Only those provider references are kept between calls, so the class holds no
 * mutable state of its own.
 */
package app.factory;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesConfigResolverFactory;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesFirebaseAppFactory;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesFirebaseInstallationsFactory;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesRemoteConfigComponentFactory;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesRemoteConfigManagerFactory;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesSessionManagerFactory;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule_ProvidesTransportFactoryProviderFactory;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import javax.inject.Provider;

/**
 * Each get() builds a new FirebasePerformance from all seven providers; the result is not cached here.
 */
public final class PerfComponentProvider implements Provider {
    /**
     * Source of the FirebaseApp, which is the first constructor argument and the first provider
     * asked in get().
     */
    public final Provider<FirebaseApp> appProvider;
    /**
     * Whatever the field names say, this holds providers of RemoteConfigComponent, the next a
     * FirebaseInstallationsApi, then TransportFactory providers.
     */
    public final Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> loggerProvider;
    public final Provider<FirebaseInstallationsApi> featureProvider;
    /**
     * Yields a Firebase deferred provider rather than the TransportFactory itself, so the
     * transport factory is only obtained when that inner provider's get() is called.
     */
    public final Provider<com.google.firebase.inject.Provider<TransportFactory>> configProvider;
    public final Provider<RemoteConfigManager> remoteConfigProvider;
    /**
     * Supplies the ConfigResolver, despite the session wording in its name.
     */
    public final Provider<ConfigResolver> sessionConfigProvider;
    /**
     * Supplies the SessionManager, which is the last argument and the last provider asked.
     */
    public final Provider<SessionManager> sessionManagerProvider;

    /**
     * Each factory goes into the field in the same position; keep that order matched to
     * FirebasePerformance's constructor parameters.
     */
    public PerfComponentProvider(FirebasePerformanceModule_ProvidesFirebaseAppFactory appFactory, FirebasePerformanceModule_ProvidesRemoteConfigComponentFactory remoteConfigHolderFactory, FirebasePerformanceModule_ProvidesFirebaseInstallationsFactory installationIdSourceFactory, FirebasePerformanceModule_ProvidesTransportFactoryProviderFactory transportSourceFactory, FirebasePerformanceModule_ProvidesRemoteConfigManagerFactory remoteConfigManagerFactory, FirebasePerformanceModule_ProvidesConfigResolverFactory sessionConfigFactory, FirebasePerformanceModule_ProvidesSessionManagerFactory sessionManagerFactory) {
        // Each module factory is assignable to a javax.inject Provider of its type, so it is
        // stored as it is, with no wrapping.
        this.appProvider = appFactory;
        this.loggerProvider = remoteConfigHolderFactory;
        this.featureProvider = installationIdSourceFactory;
        this.configProvider = transportSourceFactory;
        this.remoteConfigProvider = remoteConfigManagerFactory;
        this.sessionConfigProvider = sessionConfigFactory;
        this.sessionManagerProvider = sessionManagerFactory;
    }

    /**
     * Implements the raw Provider type, so the return type is Object and callers must cast the
     * result to FirebasePerformance.
     */
    @Override
    public final Object get() {
        // Providers are asked in field order; if one throws, later providers are not asked and no
        // FirebasePerformance is built.
        FirebaseApp appComponent = this.appProvider.get();
        // The remote-config component stays behind its Firebase provider; only that wrapper is
        // handed on, not a resolved component.
        com.google.firebase.inject.Provider<RemoteConfigComponent> loggerComponent = this.loggerProvider.get();
        FirebaseInstallationsApi featureComponent = this.featureProvider.get();
        com.google.firebase.inject.Provider<TransportFactory> configComponent = this.configProvider.get();
        RemoteConfigManager remoteConfigComponent = this.remoteConfigProvider.get();
        ConfigResolver sessionConfigComponent = this.sessionConfigProvider.get();
        SessionManager sessionManagerComponent = this.sessionManagerProvider.get();
        // Arguments follow the field order: app, remote-config provider, installations, transport
        // provider, config manager, resolver, session manager.
        FirebasePerformance perfComponent = new FirebasePerformance(appComponent, loggerComponent, featureComponent, configComponent, remoteConfigComponent, sessionConfigComponent, sessionManagerComponent);
        return perfComponent;
    }
}

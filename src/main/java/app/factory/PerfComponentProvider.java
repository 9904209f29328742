package app.factory;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

import appcore.CoreApp;

import components.ComponentProvider;

import installations.InstallationIdSource;

import perfmodule.AppFactory;
import perfmodule.InstallationIdSourceFactory;
import perfmodule.RemoteConfigHolderFactory;
import perfmodule.RemoteConfigManagerFactory;
import perfmodule.SessionConfigFactory;
import perfmodule.SessionManagerFactory;
import perfmodule.TransportSourceFactory;

import providers.InstanceProvider;

import remoteconfig.RemoteConfigHolder;

import sessionconfig.SessionConfig;

import transport.TransportSource;

/**
 * Each get() builds a new PerfComponent from all seven providers; the result is not cached here.
 */
public final class PerfComponentProvider implements InstanceProvider {
    public final InstanceProvider<CoreApp> appProvider;
    /**
     * Whatever the field names say, this holds providers of RemoteConfigHolder, the next an
     * InstallationIdSource, then TransportSource providers.
     */
    public final InstanceProvider<ComponentProvider<RemoteConfigHolder>> loggerProvider;
    public final InstanceProvider<InstallationIdSource> featureProvider;
    public final InstanceProvider<ComponentProvider<TransportSource>> configProvider;
    public final InstanceProvider<RemoteConfigManager> remoteConfigProvider;
    public final InstanceProvider<SessionConfig> sessionConfigProvider;
    public final InstanceProvider<SessionManager> sessionManagerProvider;

    /**
     * Each factory goes into the field in the same position; keep that order matched to
     * PerfComponent's constructor parameters.
     */
    public PerfComponentProvider(AppFactory appFactory, RemoteConfigHolderFactory remoteConfigHolderFactory, InstallationIdSourceFactory installationIdSourceFactory, TransportSourceFactory transportSourceFactory, RemoteConfigManagerFactory remoteConfigManagerFactory, SessionConfigFactory sessionConfigFactory, SessionManagerFactory sessionManagerFactory) {
        this.appProvider = appFactory;
        this.loggerProvider = remoteConfigHolderFactory;
        this.featureProvider = installationIdSourceFactory;
        this.configProvider = transportSourceFactory;
        this.remoteConfigProvider = remoteConfigManagerFactory;
        this.sessionConfigProvider = sessionConfigFactory;
        this.sessionManagerProvider = sessionManagerFactory;
    }

    @Override
    public final Object get() {
        // Providers are asked in field order; if one throws, later providers are not asked and no
        // PerfComponent is built.
        CoreApp appComponent = this.appProvider.get();
        ComponentProvider<RemoteConfigHolder> loggerComponent = this.loggerProvider.get();
        InstallationIdSource featureComponent = this.featureProvider.get();
        ComponentProvider<TransportSource> configComponent = this.configProvider.get();
        RemoteConfigManager remoteConfigComponent = this.remoteConfigProvider.get();
        SessionConfig sessionConfigComponent = this.sessionConfigProvider.get();
        SessionManager sessionManagerComponent = this.sessionManagerProvider.get();
        PerfComponent perfComponent = new PerfComponent(appComponent, loggerComponent, featureComponent, configComponent, remoteConfigComponent, sessionConfigComponent, sessionManagerComponent);
        return perfComponent;
    }
}

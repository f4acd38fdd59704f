/*
 * Builds the Xray feature handlers from one XrayConfig and hands each out through a matching
 * XrayClient accessor. Two XrayHttpClientImpl instances share one token provider and differ only
 * in the boolean flag passed to them. The event handler is the only handler given both. The
 * heartbeat and supported-types handler are created early and passed into several later handlers,
 * so the order of construction follows those dependencies. Config reloads, cache resets and close
 * each reach a fixed subset of the handlers, plus the clients and the token provider.
 */
package org.jalrenor.xray.client;

import org.jalrenor.client.util.ServicelistLoader;
import org.jalrenor.xray.client.audit.XrayNpmAuditHandler;
import org.jalrenor.xray.client.audit.XrayNpmAuditHandlerImpl;
import org.jalrenor.xray.client.block.XrayDownloadStatusHandler;
import org.jalrenor.xray.client.block.XrayDownloadStatusHandlerImpl;
import org.jalrenor.xray.client.curation.CurationHandler;
import org.jalrenor.xray.client.curation.CurationHandlerImpl;
import org.jalrenor.xray.client.events.XrayClientEventHandler;
import org.jalrenor.xray.client.events.XrayClientEventHandlerImpl;
import org.jalrenor.xray.client.heartbeat.XrayHeartbeat;
import org.jalrenor.xray.client.heartbeat.XrayHeartbeatImpl;
import org.jalrenor.xray.client.http.XrayHttpClientImpl;
import org.jalrenor.xray.client.http.auth.XrayTokenClient;
import org.jalrenor.xray.client.http.auth.XrayTokenProvider;
import org.jalrenor.xray.client.metadata.XrayArtifactMetadataHandler;
import org.jalrenor.xray.client.metadata.XrayArtifactMetadataHandlerImpl;
import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.releasebundle.v1.XrayReleaseBundleHandler;
import org.jalrenor.xray.client.releasebundle.v1.XrayReleaseBundleHandlerImpl;
import org.jalrenor.xray.client.releasebundle.v2.XrayReleaseBundleV2Handler;
import org.jalrenor.xray.client.releasebundle.v2.XrayReleaseBundleV2HandlerImpl;
import org.jalrenor.xray.client.repositories.events.RepositoriesEventsHandler;
import org.jalrenor.xray.client.repositories.events.RepositoriesEventsHandlerImpl;
import org.jalrenor.xray.client.repositories.policies.XrayRepositoriesPoliciesHandler;
import org.jalrenor.xray.client.repositories.policies.XrayRepositoriesPoliciesHandlerImpl;
import org.jalrenor.xray.client.support.XraySupportedTypesHandler;
import org.jalrenor.xray.client.support.XraySupportedTypesHandlerImpl;

/**
 * Default implementation of {@link XrayClient}
 */
public class XrayClientImpl implements XrayClient {
    // We have 2 httpclients , one for most of the apis and one for the build apis
    private final XrayHttpClientImpl apiClient;
    /**
     * The two-argument reloadConfig reloads both HTTP clients in place, so the handlers use the new
     * connections.
     */
    private final XrayHttpClientImpl buildClient;
    /**
     * Shared by both HTTP clients, including the ones built on a two-argument reload, and closed
     * last in close.
     */
    private final XrayTokenProvider tokenClient;
    private final XrayArtifactMetadataHandler xrayArtifactMetadataHandler;
    private final XrayNpmAuditHandler xrayNpmAuditHandler;
    private final XrayClientEventHandler eventHandler;
    private final XrayReleaseBundleHandler releaseBundleHandler;
    private final XrayReleaseBundleV2Handler releaseBundleV2Handler;
    private final XrayDownloadStatusHandler downloadStatusHandler;
    private final XraySupportedTypesHandler supportedTypesHandler;
    private final XrayRepositoriesPoliciesHandler repositoriesPoliciesHandler;
    private final XrayHeartbeat heartbeat;
    /**
     * Typed as the implementation class, but getRepositoriesEvents hands it out as the
     * RepositoriesEventsHandler interface.
     */
    private final RepositoriesEventsHandlerImpl repositoriesEventsHandler;
    private final CurationHandler curationHandler;

    public XrayClientImpl(XrayConfig xrayConfig) {
        // Without an explicit provider, a new XrayTokenClient is built from the same config.
        this(xrayConfig, new XrayTokenClient(xrayConfig));
    }

    public XrayClientImpl(XrayConfig xrayConfig, XrayTokenProvider xrayTokenProvider) {
        // Passes a null ServicelistLoader straight to both HTTP clients.
        this(xrayConfig, xrayTokenProvider, null);
    }

    public XrayClientImpl(XrayConfig xrayConfig, XrayTokenProvider xrayTokenProvider, ServicelistLoader servicelistLoader) {
        // Assigned first because both HTTP clients below are built with it.
        tokenClient = xrayTokenProvider;
        // The flag is false here and true for buildClient; apart from it, both clients get the
        // same config, token provider and loader.
        apiClient = new XrayHttpClientImpl(xrayConfig, tokenClient, false, servicelistLoader);
        buildClient = new XrayHttpClientImpl(xrayConfig, tokenClient, true, servicelistLoader);
        supportedTypesHandler = new XraySupportedTypesHandlerImpl(apiClient, xrayConfig.getSupportedTypesConfig());
        // Requires supportedTypesHandler to exist already; every later handler that takes
        // heartbeat likewise depends on this line running first.
        heartbeat = new XrayHeartbeatImpl(apiClient, supportedTypesHandler, xrayConfig.getHeartbeatConfig(), xrayConfig.getUpgradeNeededSupplier());
        repositoriesPoliciesHandler = new XrayRepositoriesPoliciesHandlerImpl(apiClient, heartbeat, xrayConfig.getRepositoriesPoliciesConfig(), xrayConfig.getArtifactoryId());
        // The only handler given buildClient as well as apiClient.
        eventHandler = new XrayClientEventHandlerImpl(apiClient, buildClient, heartbeat);
        releaseBundleHandler = new XrayReleaseBundleHandlerImpl(apiClient, xrayConfig.getReleaseBundleConfig());
        downloadStatusHandler = new XrayDownloadStatusHandlerImpl(apiClient, supportedTypesHandler, heartbeat, xrayConfig.getArtifactDownloadConfig());
        // Built after downloadStatusHandler because it receives that handler.
        xrayArtifactMetadataHandler = new XrayArtifactMetadataHandlerImpl(apiClient, downloadStatusHandler, heartbeat);
        xrayNpmAuditHandler = new XrayNpmAuditHandlerImpl(apiClient, heartbeat);
        repositoriesEventsHandler = new RepositoriesEventsHandlerImpl(apiClient, heartbeat);
        curationHandler = new CurationHandlerImpl(apiClient, xrayConfig.getCurationConfig());
        releaseBundleV2Handler = new XrayReleaseBundleV2HandlerImpl(apiClient);
    }

    @Override
    public XrayClientEventHandler events() {
        // Each accessor returns the single instance made in the constructor, so all callers share
        // its state.
        return eventHandler;
    }

    @Override
    public XrayReleaseBundleHandler releaseBundles() {
        return releaseBundleHandler;
    }

    @Override
    public XrayReleaseBundleV2Handler releaseBundlesV2() {
        return releaseBundleV2Handler;
    }

    @Override
    public XrayArtifactMetadataHandler artifactMetadata() {
        return xrayArtifactMetadataHandler;
    }

    @Override
    public XrayNpmAuditHandler npmAudit() {
        return xrayNpmAuditHandler;
    }

    @Override
    public XraySupportedTypesHandler supportedTypes() {
        return supportedTypesHandler;
    }

    @Override
    public XrayDownloadStatusHandler downloadStatus() {
        return downloadStatusHandler;
    }

    @Override
    public XrayHeartbeat heartbeat() {
        return heartbeat;
    }

    @Override
    public XrayRepositoriesPoliciesHandler repositoriesPolicies() {
        return repositoriesPoliciesHandler;
    }

    @Override
    public RepositoriesEventsHandler getRepositoriesEvents() {
        return repositoriesEventsHandler;
    }

    @Override
    public CurationHandler curation() {
        return curationHandler;
    }

    @Override
    public void reloadConfig(XrayConfig xrayConfig) {
        // Reloads the token provider and the download-status, heartbeat, supported-types and
        // repositories-policies handlers. The release bundle, event, metadata, npm audit,
        // repositories events and curation handlers and both HTTP clients are left as they were.
        tokenClient.reloadConfig(xrayConfig);
        downloadStatusHandler.reloadConfig(xrayConfig.getArtifactDownloadConfig());
        heartbeat.reloadConfig(xrayConfig.getHeartbeatConfig());
        supportedTypesHandler.reloadConfig(xrayConfig.getSupportedTypesConfig());
        // This handler also receives the whole config beside its own section.
        repositoriesPoliciesHandler.reloadConfig(xrayConfig.getRepositoriesPoliciesConfig(), xrayConfig);
    }

    @Override
    public void reloadConfig(XrayConfig xrayConfig, ServicelistLoader servicelistLoader) {
        reloadConfig(xrayConfig);
        // The single-argument reload runs first, so the token provider already holds the new
        // config when the new clients are built with it. The clients the handlers hold take them
        // over and close their old connections.
        apiClient.reload(new XrayHttpClientImpl(xrayConfig, tokenClient, false, servicelistLoader));
        buildClient.reload(new XrayHttpClientImpl(xrayConfig, tokenClient, true, servicelistLoader));
    }

    @Override
    public void resetAllCaches() {
        downloadStatusHandler.reset();
        // The supported-types reset is given the heartbeat's liveness as read at the moment of the
        // reset.
        supportedTypesHandler.reset(heartbeat.isAlive());
        repositoriesPoliciesHandler.reset();
    }

    @Override
    public void close() {
        // The heartbeat and the policies handler, both built on apiClient, are stopped before
        // apiClient is closed.
        heartbeat.stop();
        repositoriesPoliciesHandler.stop();
        if (apiClient != null) {
            apiClient.close();
        }
        if (buildClient != null) {
            buildClient.close();
        }
        if (tokenClient != null) {
            // The token provider is closed after both clients that use it.
            tokenClient.close();
        }
    }
}

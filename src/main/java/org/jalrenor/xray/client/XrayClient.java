/*
 * Declares the library's client surface: each accessor returns the handler interface for one
 * service area. The areas are events, release bundles v1 and v2, metadata, npm audit, supported
 * types, download status, heartbeat, repository policies and events, and curation. The remaining
 * methods cover config reload, cache reset and close. The example starts the heartbeat through
 * heartbeat() before asking anything, and ends with close().
 */
package org.jalrenor.xray.client;

import org.jalrenor.client.util.ServicelistLoader;
import org.jalrenor.xray.client.audit.XrayNpmAuditHandler;
import org.jalrenor.xray.client.block.XrayDownloadStatusHandler;
import org.jalrenor.xray.client.curation.CurationHandler;
import org.jalrenor.xray.client.events.XrayClientEventHandler;
import org.jalrenor.xray.client.heartbeat.XrayHeartbeat;
import org.jalrenor.xray.client.metadata.XrayArtifactMetadataHandler;
import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.releasebundle.v1.XrayReleaseBundleHandler;
import org.jalrenor.xray.client.releasebundle.v2.XrayReleaseBundleV2Handler;
import org.jalrenor.xray.client.repositories.events.RepositoriesEventsHandler;
import org.jalrenor.xray.client.repositories.policies.XrayRepositoriesPoliciesHandler;
import org.jalrenor.xray.client.support.XraySupportedTypesHandler;

/**
 * The entry point of the library: hands out one handler per Xray service.
 */
public interface XrayClient {
    XrayClientEventHandler events();

    XrayReleaseBundleHandler releaseBundles();

    XrayReleaseBundleV2Handler releaseBundlesV2();

    XrayArtifactMetadataHandler artifactMetadata();

    XrayNpmAuditHandler npmAudit();

    XraySupportedTypesHandler supportedTypes();

    XrayDownloadStatusHandler downloadStatus();

    XrayHeartbeat heartbeat();

    XrayRepositoriesPoliciesHandler repositoriesPolicies();

    RepositoriesEventsHandler getRepositoriesEvents();

    CurationHandler curation();

    void reloadConfig(XrayConfig xrayConfig);

    /**
     * Overload that also takes a ServicelistLoader; CurationTest builds one from a map of service
     * names, xray and curation, to URLs.
     */
    void reloadConfig(XrayConfig xrayConfig, ServicelistLoader servicelistLoader);

    void resetAllCaches();

    void close();
}

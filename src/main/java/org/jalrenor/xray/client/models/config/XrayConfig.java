/*
 * Gathers every client setting in one Lombok data object. It holds credentials and the Artifactory
 * id, pool and timeout values, proxy, token and version-request flags, HTTP interceptor hooks,
 * trace and upgrade suppliers, a latency callback, and one nested config per service. The nested
 * configs start filled with their own defaults, so a caller can change a single value in place, as
 * CurationTest does through getCurationConfig().setPackageStatusMaxRetries.
 */
package org.jalrenor.xray.client.models.config;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import lombok.Data;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpProcessor;
import org.jalrenor.client.http.ProxyConfig;

/**
 * Only the user name, password and Artifactory id have no default. Timeouts are in milliseconds.
 */
@Data
public class XrayConfig {
    private String userName;
    private String password;
    private String artifactoryId;
    private int maxConnections = 50;
    private int connectionTimeout = 5000;
    private int connectionRequestTimeout = 5000;
    private int socketTimeout = 30000;
    /**
     * Five minutes, ten times the 30 second socketTimeout.
     */
    private int buildsSocketTimeout = 300000;
    private ProxyConfig proxyConfig;
    /**
     * AuthenticationTest sets this so that a token near its end is renewed before it is sent.
     */
    private boolean performTokenExpiryValidation;
    private boolean authenticateVersionRequest;
    private Supplier<String> traceIdSupplier;
    private Supplier<Boolean> upgradeNeededSupplier = () -> false;
    private List<HttpRequestInterceptor> requestInterceptors;
    private List<HttpResponseInterceptor> responseInterceptors;
    private HttpProcessor httpProcessor;
    /**
     * Told the target service and the elapsed milliseconds of each call that fails with an exception.
     */
    private BiConsumer<String, Long> externalLatencyRecorder;
    private XrayHeartbeatConfig heartbeatConfig = new XrayHeartbeatConfig();
    private XraySupportedTypesConfig supportedTypesConfig = new XraySupportedTypesConfig();
    private XrayArtifactDownloadConfig artifactDownloadConfig = new XrayArtifactDownloadConfig();
    private XrayReleaseBundleConfig releaseBundleConfig = new XrayReleaseBundleConfig();
    private XrayRepositoriesPoliciesConfig repositoriesPoliciesConfig = new XrayRepositoriesPoliciesConfig();
    private CurationConfig curationConfig = new CurationConfig();
}

/*
 * Sends curation requests through XrayHttpClient for four jobs: listing supported packages,
 * checking a package's status, sending events, and filtering blocked versions out of a repo index.
 * A serialization failure gives null, while an IOException from the client becomes a response with
 * requestSuccess false. The supported-packages response is cached under one fixed key. Package
 * status checks go through executeWithRetry. Each request that gets a valid answer is cached by
 * repo key and package URL, so getPackageStatusFromCache can resend it later with the current
 * caller's details; when no request is cached, the package is permitted.
 */
package org.jalrenor.xray.client.curation;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.jalrenor.xray.client.http.CurationHttpRequest;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.models.config.CurationConfig;
import org.jalrenor.xray.client.models.curation.CurationPackageStatusRequest;
import org.jalrenor.xray.client.models.curation.CurationPackageStatusResponse;
import org.jalrenor.xray.client.models.curation.CurationSupportedPackagesResponse;
import org.jalrenor.xray.client.models.curation.event.CurationEventRequest;
import org.jalrenor.xray.client.models.curation.event.CurationEventResponse;
import org.jalrenor.xray.client.models.curation.repoindex.CurationRepoIndexRequest;
import org.jalrenor.xray.client.models.curation.repoindex.CurationRepoIndexResponse;
import org.jalrenor.xray.client.utils.XrayClientConstants;
import org.jalrenor.xray.client.utils.XrayJsonUtil;

@Slf4j
public class CurationHandlerImpl implements CurationHandler {

    /**
     * The supported-packages response is held under this one fixed key, so that cache never has
     * more than one entry.
     */
    private static final String SUPPORTED_PACKAGES_CACHE_KEY = "supportedPackages";
    private final XrayHttpClient xrayHttpClient;
    private final Cache<String, CurationSupportedPackagesResponse> supportedPackagesCache;
    /**
     * Holds the package status requests, not their responses, so a later cached check can send the
     * same request to Curation again.
     */
    private final Cache<String, CurationPackageStatusRequest> packageStatusCache;
    private final int packageStatusMaxRetries;
    /**
     * A status message that starts with one of these texts is invalid; details may follow them.
     */
    private static final Set<String> INVALID_STATUSES = Set.of(
            "Got server error response from Xray: ",
            "Got invalid response from Xray",
            "Xray server is unreachable : ");

    public CurationHandlerImpl(XrayHttpClient xrayHttpClient, CurationConfig curationConfig) {
        this.xrayHttpClient = xrayHttpClient;
        this.packageStatusMaxRetries = curationConfig.getPackageStatusMaxRetries();
        // Once the configured period passes, the next getSupportedPackages call fetches the list
        // from Curation again.
        this.supportedPackagesCache = CacheBuilder.newBuilder()
                .expireAfterWrite(curationConfig.getSupportedPackagesCachePeriodSeconds(), TimeUnit.SECONDS)
                .maximumSize(1L)
                .build();
        // This cache has no size limit, only expiry after write; invalidatePackageStatusCache
        // empties it.
        this.packageStatusCache = CacheBuilder.newBuilder()
                .expireAfterWrite(curationConfig.getPackageStatusCachePeriodSeconds(), TimeUnit.SECONDS)
                .build();
    }

    @Nonnull
    public CurationSupportedPackagesResponse getSupportedPackages() {
        CurationSupportedPackagesResponse supportedPackagesResponse = supportedPackagesCache.getIfPresent(SUPPORTED_PACKAGES_CACHE_KEY);
        if (Objects.nonNull(supportedPackagesResponse)) {
            log.debug("Found cached supported packages response: {}", supportedPackagesResponse);
            return supportedPackagesResponse;
        }

        XrayHttpRequest xrayHttpRequest = new CurationHttpRequest.CurationRequestBuilder(XrayClientConstants.ENDPOINT_CURATION_SUPPORTED_PACKAGES)
                .responseType(CurationSupportedPackagesResponse.class)
                .build();
        log.debug("Sending supported packages request to Curation: {}", xrayHttpRequest);
        return handleSupportedPackagesRequest(xrayHttpRequest);
    }

    @Nonnull
    private CurationSupportedPackagesResponse handleSupportedPackagesRequest(XrayHttpRequest xrayHttpRequest) {
        CurationSupportedPackagesResponse supportedPackagesResponse;
        try {
            supportedPackagesResponse = xrayHttpClient.get(xrayHttpRequest);
            // Only a response with a non-null package list is cached, so a failed call is tried
            // again on the next getSupportedPackages instead of being kept for the whole period.
            if (shouldCacheSupportedPackages(supportedPackagesResponse)) {
                supportedPackagesCache.put(SUPPORTED_PACKAGES_CACHE_KEY, supportedPackagesResponse);
            }
        } catch (IOException e) {
            log.error("Error getting Curation supported packages response.", e);
            supportedPackagesResponse = new CurationSupportedPackagesResponse();
            supportedPackagesResponse.setRequestSuccess(false);
        }
        return supportedPackagesResponse;
    }

    private boolean shouldCacheSupportedPackages(CurationSupportedPackagesResponse supportedPackagesResponse) {
        return supportedPackagesResponse.getSupportedPackages() != null;
    }

    /**
     * Returns null only when the request cannot be serialized; a network failure comes back as a
     * response with requestSuccess false.
     */
    public CurationPackageStatusResponse getPackageStatus(CurationPackageStatusRequest packageStatusRequest) {
        String payload;
        try {
            payload = XrayJsonUtil.jsonToString(packageStatusRequest);
        } catch (IOException e) {
            log.error("Error parsing {} to string.", packageStatusRequest, e);
            return null;
        }

        // The caller's request headers are forwarded along with the JSON body.
        XrayHttpRequest xrayHttpRequest = new CurationHttpRequest.CurationRequestBuilder(XrayClientConstants.ENDPOINT_CURATION_PACKAGE_STATUS)
                .forwardedHeaders(packageStatusRequest.getRequestHeaders())
                .addContentTypeHeader("application/json")
                .responseType(CurationPackageStatusResponse.class)
                .payload(payload)
                .build();
        log.debug("Sending package status request to Curation: {}", xrayHttpRequest);
        return handlePackageStatusRequest(packageStatusRequest, xrayHttpRequest);
    }

    @Nonnull
    private CurationPackageStatusResponse handlePackageStatusRequest(CurationPackageStatusRequest packageStatusRequest, XrayHttpRequest xrayHttpRequest) {
        try {
            CurationPackageStatusResponse response = executeWithRetry(xrayHttpRequest, packageStatusRequest);
            // The request is cached only after a valid status came back; a repeat for the same
            // key, including a resend from getPackageStatusFromCache, replaces the entry and
            // restarts its expiry.
            packageStatusCache.put(getPackageStatusCacheKey(packageStatusRequest), packageStatusRequest);
            return response;
        } catch (IOException e) {
            // Covers both a non-timeout IOException and running out of retries; the exception
            // message is passed on in the response.
            log.error("Error getting Curation package status response.", e);
            CurationPackageStatusResponse packageStatusResponse = new CurationPackageStatusResponse();
            packageStatusResponse.setRequestSuccess(false);
            packageStatusResponse.setMessage(e.getMessage());
            return packageStatusResponse;
        }
    }

    public CurationPackageStatusResponse getPackageStatusFromCache(CurationPackageStatusRequest packageStatusRequest) {
        // The cached request object itself is updated with the current caller's user, email,
        // pass-through flag, waiver, polling retry and headers, so these values stay in the cache
        // for later lookups too.
        CurationPackageStatusRequest cachedRequest = packageStatusCache.getIfPresent(getPackageStatusCacheKey(packageStatusRequest));
        if (Objects.nonNull(cachedRequest)) {
            log.debug("Found cached package status request: {}, need to send it to Curation", cachedRequest);
            cachedRequest.setUser(packageStatusRequest.getUser());
            cachedRequest.setEmail(packageStatusRequest.getEmail());
            cachedRequest.setPassThrough(packageStatusRequest.isPassThrough());
            cachedRequest.setWaiverRequest(packageStatusRequest.getWaiverRequest());
            cachedRequest.setPollingRetry(packageStatusRequest.getPollingRetry());
            cachedRequest.setRequestHeaders(packageStatusRequest.getRequestHeaders());
            return getPackageStatus(cachedRequest);
        }
        log.debug("Cached package status request was not found");
        // A cache miss is answered as a successful, permitted status without contacting Curation.
        CurationPackageStatusResponse packageStatusResponse = new CurationPackageStatusResponse();
        packageStatusResponse.setSuccessStatus();
        packageStatusResponse.setPermitted(true);
        packageStatusResponse.setMessage("Permitted because cached package status request was not found");
        return packageStatusResponse;
    }

    private String getPackageStatusCacheKey(CurationPackageStatusRequest packageStatusRequest) {
        String packageUrl = packageStatusRequest.getPackageUrl();
        // For URLs ending in manifest.json the file name is dropped, e.g. repo "repo1" and URL
        // "a/b/manifest.json" give the key "repo1:a/b/"; other URLs are kept whole, e.g.
        // "repo1:a/b/c.tgz". The URL must not be null.
        if (shouldTrimFilename(packageUrl)) {
            packageUrl = FilenameUtils.getPath(packageUrl);
        }
        return packageStatusRequest.getRepoKey() + ":" + packageUrl;
    }

    private boolean shouldTrimFilename(String packageUrl) {
        return packageUrl.endsWith("manifest.json");
    }

    public void invalidatePackageStatusCache() {
        log.debug("Invalidating package status cache");
        packageStatusCache.invalidateAll();
    }

    @Nullable
    public CurationEventResponse sendEvent(CurationEventRequest repoEventRequest) {
        String payload;
        try {
            payload = XrayJsonUtil.jsonToString(repoEventRequest);
        } catch (IOException e) {
            log.error("Error parsing {} to string.", repoEventRequest, e);
            return null;
        }

        // The endpoint comes from the event request itself, not from a fixed constant.
        XrayHttpRequest request = new CurationHttpRequest.CurationRequestBuilder(repoEventRequest.getEndpoint())
                .addContentTypeHeader("application/json")
                .responseType(CurationEventResponse.class)
                .payload(payload)
                .build();
        log.debug("Sending event to Curation: {}", request);
        return handleEventRequest(request);
    }

    @Nonnull
    private CurationEventResponse handleEventRequest(XrayHttpRequest request) {
        CurationEventResponse response;
        try {
            // Events are posted once, with no retry.
            response = xrayHttpClient.post(request);
        } catch (IOException e) {
            log.error("Error sending Curation event.", e);
            response = new CurationEventResponse();
            response.setRequestSuccess(false);
        }
        return response;
    }

    @Nullable
    public CurationRepoIndexResponse filterBlockedVersions(@Nonnull CurationRepoIndexRequest curationRequest) {
        // Serializes curationRequest to a JSON string
        String payload;
        try {
            payload = XrayJsonUtil.jsonToString(curationRequest);
        } catch (IOException e) {
            log.error("Error parsing {} to string.", curationRequest, e);
            return null;
        }
        // Constructs headers for the XrayHttpRequest including the ETag header
        Map<String, String> headers = new HashMap<>();
        // The ETag is the hex SHA-256 of the JSON payload, so identical requests carry identical
        // ETags.
        headers.put("ETag", DigestUtils.sha256Hex(payload));
        XrayHttpRequest xrayHttpRequest = new CurationHttpRequest.CurationRequestBuilder(XrayClientConstants.ENDPOINT_CURATION_REPO_INDEX)
                .headers(headers)
                .addContentTypeHeader("application/json")
                .responseType(CurationRepoIndexResponse.class)
                .payload(payload)
                .build();

        try {
            // A failed post yields a response with requestSuccess false instead of null; null is
            // returned only for a serialization error.
            return xrayHttpClient.post(xrayHttpRequest);
        } catch (IOException e) {
            log.warn("Error getting curated index", e);
            CurationRepoIndexResponse response = new CurationRepoIndexResponse();
            response.setRequestSuccess(false);
            return response;
        }
    }

    /**
     * Makes 1 + packageStatusMaxRetries posts with no pause between them, e.g. 2 retries give 3
     * posts. A timeout, or a status message that is null, empty or starts with one of
     * INVALID_STATUSES, leads to another try. Other IOExceptions propagate right away. A negative
     * retry count gives no attempts.
     */
    private CurationPackageStatusResponse executeWithRetry(XrayHttpRequest xrayHttpRequest, CurationPackageStatusRequest packageStatusRequest) throws IOException {
        int maxAttempts = 1 + packageStatusMaxRetries; // initial attempt + retries
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            try {
                // The same request object is posted on every attempt; a response with an invalid
                // status message is dropped and the loop goes on.
                CurationPackageStatusResponse packageStatusResponse = xrayHttpClient.post(xrayHttpRequest);
                String msg = packageStatusResponse.statusMessage();
                if (msg != null && !msg.isEmpty() && INVALID_STATUSES.stream().noneMatch(msg::startsWith)) {
                    return packageStatusResponse;
                }
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                log.error("Timeout while trying to connect to Curation API.", e);
            }
        }
        throw new IOException("Timeout occurred while connecting to Curation API after multiple retries.");
    }
}

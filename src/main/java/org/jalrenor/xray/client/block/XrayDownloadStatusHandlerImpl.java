/*
 * Decides whether an artifact download is blocked by posting the request to Xray and keeping
 * successful answers in an ArtifactStatusCache keyed by repo, path and sha256. Folder requests
 * always go straight to Xray. File requests are served from the cache unless forceUpdate is set,
 * and when the heartbeat reports Xray reachable, types Xray does not support get an unblocked
 * success status without any call. On any failure handleError sets the block decision from the
 * request's not-available mode or the configured blockOnError. unblockArtifact posts to Xray and
 * drops the cached status on success, and reloadConfig updates blockOnError and rebuilds the cache
 * with the new limits.
 */
package org.jalrenor.xray.client.block;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.xray.client.exception.XrayUnavailableException;
import org.jalrenor.xray.client.heartbeat.XrayHeartbeat;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.models.config.XrayArtifactDownloadConfig;
import org.jalrenor.xray.client.models.metadata.ArtifactMetadataRequest;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatus;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatusRequest;
import org.jalrenor.xray.client.models.status.UnblockArtifactResponse;
import org.jalrenor.xray.client.models.status.XrayNotAvailableMode;
import org.jalrenor.xray.client.support.XraySupportedTypesHandler;
import org.jalrenor.xray.client.utils.XrayClientConstants;
import org.jalrenor.xray.client.utils.XrayJsonUtil;

@Slf4j
public class XrayDownloadStatusHandlerImpl implements XrayDownloadStatusHandler {

    private final XrayHttpClient xrayHttpClient;
    private final XraySupportedTypesHandler supportedTypes;
    private final XrayHeartbeat heartbeat;
    private final ArtifactStatusCache cache;
    // block decision used on errors when the request's mode defers to the system setting
    private boolean blockOnError;

    public XrayDownloadStatusHandlerImpl(XrayHttpClient xrayHttpClient,
                                         XraySupportedTypesHandler supportedTypes,
                                         XrayHeartbeat heartbeat,
                                         XrayArtifactDownloadConfig config) {
        this.xrayHttpClient = xrayHttpClient;
        this.heartbeat = heartbeat;
        this.supportedTypes = supportedTypes;
        this.blockOnError = config.getBlockOnError();
        this.cache = new ArtifactStatusCache(config);
    }

    @Override
    public void reloadConfig(XrayArtifactDownloadConfig config) {
        this.blockOnError = config.getBlockOnError();
        cache.reload(config);
    }

    @Override
    public void setDownloadStatus(ArtifactMetadataRequest request, ArtifactDownloadStatus status) {
        // Failed statuses are not cached, because their blocked flag is the error fallback from
        // handleError rather than Xray's answer; statuses for types Xray does not support are
        // skipped as well.
        if (!status.requestSucceeded() ||
                !supportedTypes.isArtifactSupportedByXray(request.getRepoType(), request.getPath())) {
            return;
        }
        // The key has the same format as on the lookup path, so a status set here is what
        // getArtifactDownloadStatus finds later.
        String cacheKey = cacheKey(request);
        log.trace("Caching download status for artifact '{}': {}", cacheKey, status.getDownloadBlocked());
        cache.put(cacheKey, status);
    }

    public ArtifactDownloadStatus getDownloadStatus(ArtifactDownloadStatusRequest artifactDownloadStatusRequest, boolean forceUpdate) {
        // Folder requests skip the supported-type check and the cache, and always go to Xray;
        // their result is not stored.
        if (artifactDownloadStatusRequest.getIsFolder()) {
            return getBlockDownloadStatusFromXray(artifactDownloadStatusRequest);
        }
        return getArtifactDownloadStatus(artifactDownloadStatusRequest, forceUpdate);
    }

    private ArtifactDownloadStatus getArtifactDownloadStatus(ArtifactDownloadStatusRequest statusRequest, boolean forceUpdate) {
        // The unsupported-type shortcut needs the heartbeat to report Xray reachable; when it does
        // not, the request falls through to the cache and then to getBlockDownloadStatusFromXray,
        // which fails and returns the offline fallback.
        if (heartbeat.canExecute() &&
                !supportedTypes.isArtifactSupportedByXray(statusRequest.getRepoType(), statusRequest.getPath())) {
            log.debug("Download block status for {} was not retrieved from Xray as the artifact at is not a type " +
                            "supported by Xray. Downloads of this path will not be blocked", fullPath(statusRequest));
            ArtifactDownloadStatus artifactStatus = new ArtifactDownloadStatus(false, XrayClientConstants.ARTIFACT_BLOCKED_UNSUPPORTED_TYPE);
            artifactStatus.setSuccessStatus();
            return artifactStatus;
        }
        String cacheKey = cacheKey(statusRequest);
        var downloadStatus = cache.get(cacheKey);
        // With forceUpdate the cached status is ignored; a successful refresh replaces it, while a
        // failed one returns the fallback and leaves the old cached entry untouched.
        if (downloadStatus == null || forceUpdate) {
            downloadStatus = getBlockDownloadStatusFromXray(statusRequest);
            if (downloadStatus.requestSucceeded()) {
                log.trace("Retrieved download status from Xray, inserting to cache {}",
                        downloadStatus.getDownloadBlocked());
                cache.put(cacheKey, downloadStatus);
            }
        } else {
            log.trace("Download status available in cache for {}: {}",
                    fullPath(statusRequest), downloadStatus.getDownloadBlocked());
        }
        return downloadStatus;
    }

    @Override
    public void reset() {
        cache.reset();
    }

    public UnblockArtifactResponse unblockArtifact(ArtifactDownloadStatusRequest statusRequest) {
        log.debug("Unblocking artifact '{}'", statusRequest.getPath());
        log.debug("Getting download status from Xray '{}'", fullPath(statusRequest));
        UnblockArtifactResponse response;
        try {
            // Unavailability is raised as an IOException so it shares the failure path below,
            // giving a response with requestSuccess false and leaving the cache alone.
            if (!heartbeat.canExecute()) {
                throw new IOException("Xray is not available");
            }
            XrayHttpRequest unblockRequest = new XrayHttpRequest.XrayRequestBuilder(XrayClientConstants.ENDPOINT_UNBLOCK_ARTIFACT)
                    .responseType(UnblockArtifactResponse.class)
                    .addContentTypeHeader("application/json")
                    .payload(XrayJsonUtil.jsonToString(statusRequest))
                    .build();
            response = xrayHttpClient.post(unblockRequest);
        } catch (IOException e) {
            log.error("Failed to execute unblock artifact request for path '{}' : {}", fullPath(statusRequest), e.getMessage(), e);
            response = new UnblockArtifactResponse();
            response.setRequestSuccess(false);
        }
        // Both caches are cleared for this key, so the next get asks Xray again.
        if (response.requestSucceeded()) {
            cache.invalidateKey(cacheKey(statusRequest));
        }
        return response;
    }

    /**
     * Both failure paths leave a response that reports no success, so handleError then sets its
     * blocked flag and block reason; the unavailable path also records the exception message as
     * the error.
     */
    ArtifactDownloadStatus getBlockDownloadStatusFromXray(ArtifactDownloadStatusRequest statusRequest) {
        log.debug("Getting download status from Xray '{}'", fullPath(statusRequest));
        // "requestSuccess" value in response object indicated if any error occurred
        ArtifactDownloadStatus response;
        try {
            if (!heartbeat.canExecute()) {
                throw new XrayUnavailableException();
            }
            XrayHttpRequest blockDownloadRequest = new XrayHttpRequest.XrayRequestBuilder(XrayClientConstants.ENDPOINT_BLOCK_DOWNLOAD)
                    .responseType(ArtifactDownloadStatus.class)
                    .addContentTypeHeader("application/json")
                    .payload(XrayJsonUtil.jsonToString(statusRequest))
                    .build();
            response = xrayHttpClient.post(blockDownloadRequest);
        } catch (XrayUnavailableException e) {
            String errorMsg = String.format("Failed to get download status for path '%s' : %s. Xray is not available.", fullPath(statusRequest), e.getMessage());
            log.warn(errorMsg, e);
            response = new ArtifactDownloadStatus();
            response.setErrorStatus(e.getMessage());
        } catch (IOException e) {
            log.error("Failed to get download status for path '{}' : {}", fullPath(statusRequest), e.getMessage(), e);
            response = new ArtifactDownloadStatus();
            response.setRequestSuccess(false);
        }

        if (!response.requestSucceeded()) {
            handleError(statusRequest, response);
        }
        return response;
    }

    private void handleError(ArtifactDownloadStatusRequest artifactDownloadStatusRequest, ArtifactDownloadStatus response) {
        log.debug("Failed to retrieve Xray artifact block status, fallback to offline/error settings");
        // USE_SYSTEM_PROPERTY falls back to the configured "block on error" value
        XrayNotAvailableMode xrayNotAvailableMode = artifactDownloadStatusRequest.getXrayNotAvailableMode();
        // E.g. mode USE_SYSTEM_PROPERTY with blockOnError true blocks the download; any other mode
        // uses its own getBlock value and ignores the configured setting.
        boolean shouldBlock = xrayNotAvailableMode == XrayNotAvailableMode.USE_SYSTEM_PROPERTY ?
                blockOnError :
                xrayNotAvailableMode.getBlock();
        if (shouldBlock) {
            log.debug(xrayNotAvailableMode.getLogMessage(), fullPath(artifactDownloadStatusRequest));
        }
        response.setBlocked(shouldBlock);
        // The block reason is set to the unspecified error even when the artifact ends up not
        // blocked.
        response.setBlockReason(XrayClientConstants.ARTIFACT_BLOCKED_UNSPECIFIED_ERR);
    }

    private String cacheKey(ArtifactMetadataRequest request) {
        return cacheKey(request.getRepo(), request.getPath(), request.getSha256());
    }

    private String cacheKey(ArtifactDownloadStatusRequest request) {
        return cacheKey(request.getRepo(), request.getPath(), request.getSha256());
    }

    /**
     * Both request types build keys the same way, e.g. repo "libs", path "a/b.jar" and sha256
     * "abc" give "libs/a/b.jar:abc"; a null part becomes the text "null".
     */
    private String cacheKey(String repoKey, String path, String sha256) {
        return repoKey + "/" + path + ":" + sha256;
    }

    private String fullPath(ArtifactDownloadStatusRequest request) {
        return request.getRepo() + "/" + request.getPath();
    }
}

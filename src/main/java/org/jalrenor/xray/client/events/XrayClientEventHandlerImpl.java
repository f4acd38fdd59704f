/*
 * Sends index, repository-index and build-scan requests to Xray over HTTP and turns I/O failures
 * into return values instead of thrown exceptions. Index and repository events go through the
 * general client and come back as an IndexEventResponse whose request-success flag is false on
 * failure. Build scans use a separate client, run only when the heartbeat reports Xray alive with
 * a valid version, and hand back the raw HTTP response so the caller can stream its body.
 */
package org.jalrenor.xray.client.events;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.jalrenor.xray.client.heartbeat.XrayHeartbeat;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.models.build.ScanBuildRequest;
import org.jalrenor.xray.client.models.event.IndexEventRequest;
import org.jalrenor.xray.client.models.event.IndexEventResponse;
import org.jalrenor.xray.client.models.event.IndexRepoRequest;
import org.jalrenor.xray.client.utils.XrayClientConstants;
import org.jalrenor.xray.client.utils.XrayJsonUtil;

@Slf4j
public class XrayClientEventHandlerImpl implements XrayClientEventHandler {
    /**
     * Client for the index and repository-index endpoints.
     */
    private final XrayHttpClient xrayHttpClient;
    /**
     * Separate client used only for build scans, through its direct-response call.
     */
    private final XrayHttpClient scanBuildHttpClient;
    /**
     * Consulted only by scanBuildEvent, to skip the request while Xray is offline or its version
     * is incompatible.
     */
    private final XrayHeartbeat heartbeat;

    public XrayClientEventHandlerImpl(XrayHttpClient xrayHttpClient, XrayHttpClient scanBuildHttpClient, XrayHeartbeat heartbeat) {
        this.xrayHttpClient = xrayHttpClient;
        this.scanBuildHttpClient = scanBuildHttpClient;
        this.heartbeat = heartbeat;
    }

    /**
     * Sends an index event to Xray, adding the event time to the payload.
     */
    @Override
    public IndexEventResponse sendIndexEvent(IndexEventRequest indexEvent, long created) {
        log.debug("Sending index event type '{}' for repository '{}' and path '{}' to Xray", indexEvent.getEventType(),
                indexEvent.getRepoKey(), indexEvent.getPath());
        IndexEventResponse response;
        try {
            String eventJson = XrayJsonUtil.jsonToString(indexEvent);
            // The event time is not part of the serialized request; it is appended to the JSON as
            // a long "eventTime" attribute before sending.
            eventJson = XrayJsonUtil.appendLongAttribute(eventJson, "eventTime", created);
            XrayHttpRequest indexRequest = new XrayHttpRequest.XrayRequestBuilder(
                    XrayClientConstants.ENDPOINT_INDEX_EVENTS)
                    .responseType(IndexEventResponse.class)
                    .addContentTypeHeader(ContentType.APPLICATION_JSON.getMimeType())
                    .payload(eventJson)
                    .build();
            response = xrayHttpClient.post(indexRequest);
        } catch (IOException e) {
            // Any IOException from serializing or posting lands here, so the caller never sees it.
            log.error("Failed to send index event for path '{}' : {}", indexEvent.getDownloadUrl(), e.getMessage(), e);
            // Callers detect failure through the request-success flag on this empty response
            // rather than through an exception.
            response = new IndexEventResponse();
            response.setRequestSuccess(false);
        }
        return response;
    }

    /**
     * Sends an Index Repository event to Xray.
     */
    @Override
    public IndexEventResponse sendRepoEvent(IndexRepoRequest indexRepoRequest) {
        IndexEventResponse response;
        log.debug("Sending repo event type for repository '{}' to Xray", indexRepoRequest.getRepoKey());
        try {
        // The repository key is appended directly to the endpoint path, and the request carries no
        // payload.
        XrayHttpRequest indexRequest = new XrayHttpRequest.XrayRequestBuilder(
                XrayClientConstants.ENDPOINT_INDEX_REPO_EVENTS + indexRepoRequest.getRepoKey())
                .responseType(IndexEventResponse.class)
                .addContentTypeHeader(ContentType.APPLICATION_JSON.getMimeType())
                .build();
            response = xrayHttpClient.post(indexRequest);
        } catch (IOException e) {
            log.error("Failed to send repo event for repoKey '{}' : {}", indexRepoRequest.getRepoKey(), e.getMessage(),
                    e);
            response = new IndexEventResponse();
            response.setRequestSuccess(false);
        }
        return response;
    }

    /**
     * Sends a request to execute scan build from Xray.
     * Important This is a streaming response! closing at the top of the stack will void this
     */
    @Override
    @SuppressWarnings("squid:S2095")
    public CloseableHttpResponse scanBuildEvent(ScanBuildRequest request) {
        // Stays null when the heartbeat refuses the request or when an IOException is thrown
        // before the post returns.
        CloseableHttpResponse response = null;
        try {
            // canExecute requires both a live heartbeat and a valid Xray version.
            if (heartbeat.canExecute()) {
                XrayHttpRequest xrayRequest = new XrayHttpRequest.XrayRequestBuilder(
                        XrayClientConstants.ENDPOINT_SCAN_BUILD)
                        .payload(XrayJsonUtil.jsonToString(request))
                        .addContentTypeHeader(ContentType.APPLICATION_JSON.getMimeType())
                        .build();
                response = scanBuildHttpClient.postWithDirectResponse(xrayRequest);
                // The checks short-circuit in this order so getEntity and getStatusLine are never
                // called on a null response.
                if (response == null || response.getEntity() == null ||
                        response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    IOUtils.closeQuietly(response);
                }
            }
        } catch (IOException e) {
            // The exception is logged and not rethrown; the caller receives whatever response was
            // assigned before it.
            log.error("Failed to send scan build request for build name '{}' number '{}'." +
                            " Check connectivity to Xray", request.getBuildName(), request.getBuildNumber(), e);
        }
        return response;
    }
}

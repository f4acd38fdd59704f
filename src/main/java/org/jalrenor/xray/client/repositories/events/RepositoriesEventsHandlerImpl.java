/*
 * Pushes a repositories diff report to Xray's indexed-repositories endpoint as a JSON POST, but
 * only when the heartbeat allows execution. updateIndexedRepositories reports the outcome as a
 * boolean. It returns false when Xray is unavailable, when serialization or the request throws
 * IOException, or when the reply says the request failed.
 */
package org.jalrenor.xray.client.repositories.events;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.entity.ContentType;
import org.jalrenor.xray.client.heartbeat.XrayHeartbeat;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.models.response.XrayResponseBase;
import org.jalrenor.xray.client.models.status.EmptyResponse;
import org.jalrenor.xray.client.repositories.dto.ReposDiffReport;
import org.jalrenor.xray.client.utils.XrayClientConstants;
import org.jalrenor.xray.client.utils.XrayJsonUtil;

@Slf4j
public class RepositoriesEventsHandlerImpl implements RepositoriesEventsHandler {

    private final XrayHttpClient xrayHttpClient;
    private final XrayHeartbeat heartbeat;

    public RepositoriesEventsHandlerImpl(XrayHttpClient xrayHttpClient, XrayHeartbeat heartbeat) {
        this.xrayHttpClient = xrayHttpClient;
        this.heartbeat = heartbeat;
    }

    @Override
    public boolean updateIndexedRepositories(ReposDiffReport diff) {
        try {
            // Checking the heartbeat first means that while Xray is reported unavailable, the diff
            // is never serialized and no network call is made.
            if (!heartbeat.canExecute()) {
                log.error("Xray is not available");
                return false;
            }
            XrayHttpRequest indexRequest = new XrayHttpRequest.XrayRequestBuilder(XrayClientConstants.ENDPOINT_INDEXED_REPOSITORIES)
                    .addContentTypeHeader(ContentType.APPLICATION_JSON.getMimeType())
                    .payload(XrayJsonUtil.jsonToString(diff))
                    .responseType(EmptyResponse.class)
                    .build();
            XrayResponseBase responseBase = xrayHttpClient.post(indexRequest);
            return responseBase.requestSucceeded();
        } catch (IOException e) {
            // An IOException is logged and mapped to false, so callers see the same result as an
            // unavailable Xray or a failed request.
            log.error("Failed to update indexed repos: {}", e.getMessage(), e);
            return false;
        }
    }

}

/*
 * Sends release bundle v2 index events and status queries to Xray as JSON POST requests through
 * the injected XrayHttpClient, its only shared state. The index method serializes the request and
 * appends an eventTime attribute before posting. If an IOException occurs, index returns a
 * response flagged as unsuccessful. The status method posts the serialized request unchanged and
 * turns an IOException into an HttpResponseException.
 */
package org.jalrenor.xray.client.releasebundle.v2;

import java.io.IOException;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.models.releasebundle.v2.ReleaseBundleV2IndexRequest;
import org.jalrenor.xray.client.models.releasebundle.v2.ReleaseBundleV2IndexResponse;
import org.jalrenor.xray.client.models.releasebundle.v2.ReleaseBundleV2StatusRequest;
import org.jalrenor.xray.client.models.releasebundle.v2.ReleaseBundleV2StatusResponse;
import org.jalrenor.xray.client.utils.XrayClientConstants;
import org.jalrenor.xray.client.utils.XrayJsonUtil;

@RequiredArgsConstructor
@Slf4j
public class XrayReleaseBundleV2HandlerImpl implements XrayReleaseBundleV2Handler {

    private final XrayHttpClient xrayHttpClient;

    @Override
    @NonNull
    public ReleaseBundleV2IndexResponse index(@NonNull ReleaseBundleV2IndexRequest request) {
        log.info("Sending index event for release bundle v2 name:'{}' version:'{}' to Xray", request.getReleaseBundleV2Name(), request.getReleaseBundleV2Version());
        try {
            String eventJson = XrayJsonUtil.jsonToString(request);
            // The send time in epoch milliseconds is added to the serialized JSON text, not to the
            // request model, so every index event carries the moment it was sent.
            eventJson = XrayJsonUtil.appendLongAttribute(eventJson, "eventTime", System.currentTimeMillis());

            // The response type given to the builder is what lets the client's post return a
            // ReleaseBundleV2IndexResponse directly.
            XrayHttpRequest indexRequest = new XrayHttpRequest.XrayRequestBuilder(XrayClientConstants.ENDPOINT_INDEX_EVENTS)
                .responseType(ReleaseBundleV2IndexResponse.class)
                .addContentTypeHeader(ContentType.APPLICATION_JSON.getMimeType())
                .payload(eventJson)
                .build();

            return xrayHttpClient.post(indexRequest);
        } catch (IOException e) {
            log.error("Failed to send index event for release bundle v2 name:{} version:{} to Xray", request.getReleaseBundleV2Name(), request.getReleaseBundleV2Version(), e);
            // A serialization or transport failure still yields a non-null result, keeping the
            // @NonNull contract, with requestSuccess set to false instead of throwing.
            ReleaseBundleV2IndexResponse response = new ReleaseBundleV2IndexResponse();
            response.setRequestSuccess(false);
            return response;
        }
    }

    @Override
    @NonNull
    public ReleaseBundleV2StatusResponse status(@NonNull ReleaseBundleV2StatusRequest request) throws HttpResponseException {
        try {
            XrayHttpRequest releaseBundleV2Request = new XrayHttpRequest.XrayRequestBuilder(XrayClientConstants.ENDPOINT_RELEASE_BUNDLE_V2_STATUS)
                .responseType(ReleaseBundleV2StatusResponse.class)
                .addContentTypeHeader(ContentType.APPLICATION_JSON.getMimeType())
                .payload(XrayJsonUtil.jsonToString(request))
                .build();
            return xrayHttpClient.post(releaseBundleV2Request);
        } catch (IOException e) {
            log.error("Xray Release Bundle V2 status check failed", e);
            // Unlike index, a failure here reaches the caller: the IOException message is wrapped
            // with status 500 so callers deal with the single exception type the method declares.
            throw new HttpResponseException(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }
}

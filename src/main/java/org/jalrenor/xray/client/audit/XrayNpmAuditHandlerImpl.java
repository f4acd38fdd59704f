/*
 * Posts an npm audit request to Xray as JSON and hands the raw HTTP response back to the caller.
 * It sends nothing while the heartbeat reports that Xray cannot execute requests.
 */
package org.jalrenor.xray.client.audit;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.jalrenor.xray.client.heartbeat.XrayHeartbeat;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.models.audit.XrayNpmAuditRequest;
import org.jalrenor.xray.client.utils.XrayClientConstants;
import org.jalrenor.xray.client.utils.XrayJsonUtil;

@Slf4j
public class XrayNpmAuditHandlerImpl implements XrayNpmAuditHandler {
    private final XrayHttpClient client;
    private final XrayHeartbeat heartbeat;

    public XrayNpmAuditHandlerImpl(XrayHttpClient client, XrayHeartbeat heartbeat) {
        this.client = client;
        this.heartbeat = heartbeat;
    }

    @Override
    public CloseableHttpResponse audit(XrayNpmAuditRequest auditRequest) {
        // Delegates with bulk false, so ENDPOINT_NPM_AUDIT is used.
        return audit(auditRequest, false);
    }

    @Override
    public CloseableHttpResponse audit(XrayNpmAuditRequest auditRequest, boolean bulk) {
        // In the log label, bulk takes precedence; otherwise the request's quick flag picks quick
        // or full.
        log.debug("fetching npm {} audit report from Xray", bulk ? "bulk" : auditRequest.isQuick() ? "quick" : "full");
        CloseableHttpResponse response = null;
        try {
            // The IOException is caught below, so a blocked heartbeat makes the method return null
            // without sending a request.
            if (!heartbeat.canExecute()) {
                throw new IOException("Xray is not available");
            }
            XrayHttpRequest xrayRequest = new XrayHttpRequest.XrayRequestBuilder(bulk ? XrayClientConstants.ENDPOINT_NPM_AUDIT_BULK : XrayClientConstants.ENDPOINT_NPM_AUDIT)
                    .payload(XrayJsonUtil.jsonToString(auditRequest)).addContentTypeHeader("application/json").build();

            response = client.postWithDirectResponse(xrayRequest);
            // A missing, empty or non-200 response is only logged and is still returned, so the
            // caller must check its status and close it.
            if (response == null || response.getEntity() == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                log.error("Npm Audit report is not available. Check Xray logs for further info");
            }
        } catch (IOException e) {
            log.error("Failed to retrieve npm audit from Xray : {}", e.getMessage(), e);
        }
        // Null when the heartbeat blocked the call or the post threw an IOException.
        return response;
    }
}

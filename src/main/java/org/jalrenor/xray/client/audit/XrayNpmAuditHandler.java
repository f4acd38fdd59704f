package org.jalrenor.xray.client.audit;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.jalrenor.xray.client.models.audit.XrayNpmAuditRequest;

/**
 * The responses are returned open; the caller reads and closes them.
 */
public interface XrayNpmAuditHandler {
    CloseableHttpResponse audit(XrayNpmAuditRequest auditRequest);

    CloseableHttpResponse audit(XrayNpmAuditRequest auditRequest, boolean bulk);
}

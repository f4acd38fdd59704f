package org.jalrenor.xray.client.models.audit;

import java.util.Map;

import lombok.Data;

/**
 * Dependencies map each npm package name to its version.
 */
@Data
public class XrayNpmAuditRequest {
    private boolean quick;
    private Map<String, String> dependencies;
}

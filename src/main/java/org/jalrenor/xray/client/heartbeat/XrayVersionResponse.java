/*
 * Jackson model for the version endpoint reply, mapping the snake_case JSON fields xray_version
 * and xray_revision onto Java properties; success and status message come from the base response.
 */
package org.jalrenor.xray.client.heartbeat;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

public class XrayVersionResponse extends XrayResponseBase {

    @JsonProperty(value = "xray_version")
    private String xrayVersion;

    @JsonProperty(value = "xray_revision")
    private String xrayRevision;

    public String getXrayVersion() {
        return xrayVersion;
    }

    public String getXrayRevision() {
        return xrayRevision;
    }

    public void setXrayVersion(String xrayVersion) {
        this.xrayVersion = xrayVersion;
    }

    public void setXrayRevision(String xrayRevision) {
        this.xrayRevision = xrayRevision;
    }
}

/*
 * Download verdict for one artifact: a blocked flag and reason, mapped from the JSON keys blocked
 * and blockReason, with the base request status alongside. Reads go through getDownloadBlocked and
 * getDownloadBlockReason.
 */
package org.jalrenor.xray.client.models.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.NoArgsConstructor;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

@NoArgsConstructor
public class ArtifactDownloadStatus extends XrayResponseBase {
    @JsonProperty("blocked")
    private boolean blocked;
    @JsonProperty("blockReason")
    private String blockReason;

    /**
     * Builds a verdict directly; the base flag stays false, since nothing here marks success.
     */
    public ArtifactDownloadStatus(boolean blocked, String blockReason) {
        this.blocked = blocked;
        this.blockReason = blockReason;
    }

    public boolean getDownloadBlocked() {
        return blocked;
    }

    public String getDownloadBlockReason() {
        return blockReason;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setBlockReason(String blockReason) {
        this.blockReason = blockReason;
    }
}

package org.jalrenor.xray.client.models.status;

import lombok.Data;

@Data
public class ArtifactDownloadStatusRequest {
    private String repo;
    private String path;
    private String sha256;
    private String repoType;
    private Boolean isFolder = false;
    /**
     * What to answer when Xray can't be asked.
     */
    private XrayNotAvailableMode xrayNotAvailableMode = XrayNotAvailableMode.USE_SYSTEM_PROPERTY;
}

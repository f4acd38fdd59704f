/*
 * Metadata answer holding the artifact's download status, which is itself a response with its own
 * success flag.
 */
package org.jalrenor.xray.client.models.metadata;

import org.jalrenor.xray.client.models.status.ArtifactDownloadStatus;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

@Getter
@Setter
public class ArtifactMetadataResponse extends XrayResponseBase {
    private ArtifactDownloadStatus artifactDownloadStatus;
}

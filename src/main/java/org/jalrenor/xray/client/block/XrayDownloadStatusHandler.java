/*
 * Declares the artifact download-block service. It reads an artifact's status with a forceUpdate
 * flag, records a status against a metadata request, unblocks an artifact and resets. It also
 * reloads XrayArtifactDownloadConfig, whose defaults give the cache size and expiry times.
 */
package org.jalrenor.xray.client.block;

import org.jalrenor.xray.client.models.config.XrayArtifactDownloadConfig;
import org.jalrenor.xray.client.models.metadata.ArtifactMetadataRequest;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatus;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatusRequest;
import org.jalrenor.xray.client.models.status.UnblockArtifactResponse;

public interface XrayDownloadStatusHandler {
    void reloadConfig(XrayArtifactDownloadConfig config);

    void setDownloadStatus(ArtifactMetadataRequest request, ArtifactDownloadStatus status);

    ArtifactDownloadStatus getDownloadStatus(ArtifactDownloadStatusRequest artifactDownloadStatusRequest, boolean forceUpdate);

    void reset();

    UnblockArtifactResponse unblockArtifact(ArtifactDownloadStatusRequest statusRequest);
}

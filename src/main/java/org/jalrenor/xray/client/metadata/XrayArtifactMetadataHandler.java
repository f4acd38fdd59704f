/*
 * Declares two lookups: one artifact's metadata, whose response carries its download status, and a
 * violations summary for a list of repository paths.
 */
package org.jalrenor.xray.client.metadata;

import org.jalrenor.xray.client.models.metadata.ArtifactMetadataRequest;
import org.jalrenor.xray.client.models.metadata.ArtifactMetadataResponse;
import org.jalrenor.xray.client.models.metadata.ArtifactSummaryRequest;
import org.jalrenor.xray.client.models.metadata.ArtifactSummaryResponse;

public interface XrayArtifactMetadataHandler {
    ArtifactMetadataResponse getArtifactMetadata(ArtifactMetadataRequest payload);

    ArtifactSummaryResponse getArtifactSummary(ArtifactSummaryRequest payload);
}

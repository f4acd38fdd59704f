/*
 * An artifact identified by repository, path, sha256 and repository type.
 */
package org.jalrenor.xray.client.models.metadata;

import lombok.Data;

@Data
public class ArtifactMetadataRequest {
    private String repo;
    private String path;
    private String sha256;
    private String repoType;
}

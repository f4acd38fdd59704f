/*
 * A repository type and the paths whose summaries are wanted.
 */
package org.jalrenor.xray.client.models.metadata;

import java.util.List;

import lombok.Data;

/**
 * Paths are "repoKey/path".
 */
@Data
public class ArtifactSummaryRequest {
    private String repoType;
    private List<String> paths;
}

/*
 * One indexing event: its type, repository key, path and download URL.
 */
package org.jalrenor.xray.client.models.event;

import lombok.Data;

@Data
public class IndexEventRequest {
    private String eventType;
    private String repoKey;
    private String path;
    private String downloadUrl;
}

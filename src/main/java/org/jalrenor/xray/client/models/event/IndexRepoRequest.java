/*
 * The repository key for a repository index event.
 */
package org.jalrenor.xray.client.models.event;

import lombok.Data;

@Data
public class IndexRepoRequest {
    private String repoKey;
}

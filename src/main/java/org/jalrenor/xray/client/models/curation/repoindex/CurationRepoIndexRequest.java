/*
 * A package name and the versions to check against curation.
 */
package org.jalrenor.xray.client.models.curation.repoindex;

import java.util.List;

import lombok.Data;

@Data
public class CurationRepoIndexRequest {
    private String packageName;
    private List<String> versions;
}

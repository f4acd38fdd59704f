/*
 * Result of version filtering: in CurationTest, lodash 4.17.19, 4.17.20 and 4.17.21 come back as
 * 4.17.19 and 4.17.21.
 */
package org.jalrenor.xray.client.models.curation.repoindex;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

/**
 * The versions that curation lets through.
 */
@Getter
@Setter
public class CurationRepoIndexResponse extends XrayResponseBase {
    private List<String> versions;
}

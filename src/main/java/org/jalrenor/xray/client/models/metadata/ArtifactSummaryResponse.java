/*
 * Summary answer: a map from each path to its list of violation strings, plus the base success
 * status.
 */
package org.jalrenor.xray.client.models.metadata;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

/**
 * The violations of each path asked about.
 */
@Getter
@Setter
public class ArtifactSummaryResponse extends XrayResponseBase {
    private Map<String, List<String>> violations;
}

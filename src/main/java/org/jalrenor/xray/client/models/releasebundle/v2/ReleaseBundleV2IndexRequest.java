/*
 * Name and version of a v2 release bundle to index.
 */
package org.jalrenor.xray.client.models.releasebundle.v2;

import lombok.Data;

@Data
public class ReleaseBundleV2IndexRequest {
    private String releaseBundleV2Name;
    private String releaseBundleV2Version;
}

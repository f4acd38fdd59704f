package org.jalrenor.xray.client.models.releasebundle.v1;

import lombok.Data;

/**
 * Equal requests are one cache key.
 */
@Data
public class ReleaseBundleStatusRequest {
    private String name;
    private String version;
}

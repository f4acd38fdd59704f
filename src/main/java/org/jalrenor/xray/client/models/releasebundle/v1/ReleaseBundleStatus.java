/*
 * The status string of one v1 release bundle.
 */
package org.jalrenor.xray.client.models.releasebundle.v1;

import lombok.Data;

@Data
public class ReleaseBundleStatus {
    private String status;
}

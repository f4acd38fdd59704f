/*
 * A v2 release bundle's status string, with the base success flag and message.
 */
package org.jalrenor.xray.client.models.releasebundle.v2;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

@Getter
@Setter
public class ReleaseBundleV2StatusResponse extends XrayResponseBase {
    private String status;
}

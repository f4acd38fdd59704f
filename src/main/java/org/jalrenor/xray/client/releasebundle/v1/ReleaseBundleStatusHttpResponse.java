/*
 * Wraps a v1 ReleaseBundleStatus with the base success flag and message, which the plain status
 * object lacks.
 */
package org.jalrenor.xray.client.releasebundle.v1;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.xray.client.models.releasebundle.v1.ReleaseBundleStatus;
import org.jalrenor.xray.client.models.response.XrayResponseBase;

@Getter
@Setter
public class ReleaseBundleStatusHttpResponse extends XrayResponseBase {
    private ReleaseBundleStatus status;
}

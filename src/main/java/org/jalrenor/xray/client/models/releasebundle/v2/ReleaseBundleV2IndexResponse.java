/*
 * Result of a v2 release bundle index call; it holds only the base status.
 */
package org.jalrenor.xray.client.models.releasebundle.v2;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

public class ReleaseBundleV2IndexResponse extends XrayResponseBase {
}

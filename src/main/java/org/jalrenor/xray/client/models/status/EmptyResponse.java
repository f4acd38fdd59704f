/*
 * A response with no fields of its own; only the base status counts.
 */
package org.jalrenor.xray.client.models.status;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

public class EmptyResponse extends XrayResponseBase {
}

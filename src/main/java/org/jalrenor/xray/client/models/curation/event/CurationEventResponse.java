/*
 * Result of posting a curation event; it holds only the base status.
 */
package org.jalrenor.xray.client.models.curation.event;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

public class CurationEventResponse extends XrayResponseBase {
}

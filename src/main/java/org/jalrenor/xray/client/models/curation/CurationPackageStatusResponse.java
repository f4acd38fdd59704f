/*
 * Curation verdict on one package: whether it is permitted, with the reason given when it is
 * blocked.
 */
package org.jalrenor.xray.client.models.curation;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

@Getter
@Setter
public class CurationPackageStatusResponse extends XrayResponseBase {
    private boolean permitted;
    private String reason;
}

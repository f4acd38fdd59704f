/*
 * Package types curation supports (npm, maven and pypi in CurationTest); null after a failed
 * request.
 */
package org.jalrenor.xray.client.models.curation;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

@Getter
@Setter
public class CurationSupportedPackagesResponse extends XrayResponseBase {
    private List<String> supportedPackages;
}

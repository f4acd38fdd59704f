package org.jalrenor.xray.client.models.support;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

/**
 * Not final: a failed request is answered with an anonymous subclass.
 */
@Getter
@Setter
public class SupportedTypesResponse extends XrayResponseBase {
    private List<XraySupportedType> supportedPackageTypes;
}

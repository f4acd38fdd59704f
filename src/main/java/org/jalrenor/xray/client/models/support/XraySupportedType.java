/*
 * One package type and its list of supported extension entries.
 */
package org.jalrenor.xray.client.models.support;

import java.util.List;

import lombok.Data;

@Data
public class XraySupportedType {
    private String type;
    private List<XraySupportedPackage> extensions;
}

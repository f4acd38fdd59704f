/*
 * Identifies the build to scan by its name and number.
 */
package org.jalrenor.xray.client.models.build;

import lombok.Data;

@Data
public class ScanBuildRequest {
    private String buildName;
    private String buildNumber;
}

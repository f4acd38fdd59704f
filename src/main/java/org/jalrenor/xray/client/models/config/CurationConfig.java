/*
 * Curation tuning: the package status retry count, where 2 gives three requests, and two cache
 * periods in seconds.
 */
package org.jalrenor.xray.client.models.config;

import lombok.Data;

@Data
public class CurationConfig {
    private int packageStatusMaxRetries = 2;
    private long supportedPackagesCachePeriodSeconds = 3600;
    private long packageStatusCachePeriodSeconds = 3600;
}

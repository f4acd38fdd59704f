/*
 * Download-block settings: block on error, the cache size limit, and expiry seconds for cached and
 * unscanned entries.
 */
package org.jalrenor.xray.client.models.config;

import lombok.Data;

@Data
public class XrayArtifactDownloadConfig {
    private Boolean blockOnError = false;
    private long cacheMaxSize = 10000;
    private long cacheExpirationTimeSecs = 300;
    private long unscannedArtifactsCacheExpirationTimeSecs = 60;
}
